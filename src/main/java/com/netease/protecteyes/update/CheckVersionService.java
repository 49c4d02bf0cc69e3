/*
 * Version check run as an IntentService: start queues an intent, onHandleIntent runs it on the
 * service's worker thread, and the service stops itself once its queue is empty. fetchOffer
 * downloads the offer and parses it into a Bundle. The offered version is saved in
 * BootStartSettings and compared with the installed one by BrowserLauncher.isNewVersion, and a
 * newer one opens PRISActivityUpdate with the Bundle. The manual flag only decides whether a
 * failure or an up-to-date result shows a toast.
 */
package com.netease.protecteyes.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.abcehse.protefgsdeh.R;
import com.netease.log.Logger;
import com.netease.protecteyes.PRISActivityUpdate;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.protecteyes.util.BrowserLauncher;
import com.netease.protecteyes.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Asks the update server for its offer, off the main thread, saves the offered version and opens
 * the update screen when it is newer than the installed app.
 */
public class CheckVersionService extends IntentService {

	private static final String TAG = "CheckVersionService";
	private static final String EXTRA_MANUAL = "force_update";

	public CheckVersionService() {
		super(TAG);
	}

	/**
	 * @param manual also tell the user when no newer version is offered or the check failed
	 */
	public static void start(Context context, boolean manual) {
		Intent intent = new Intent(context, CheckVersionService.class);
		intent.putExtra(EXTRA_MANUAL, manual);
		context.startService(intent);
	}

	/**
	 * The check that the user asks for.
	 */
	public static void checkVersion(Context context, boolean manual) {
		start(context, manual);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra counts as a silent check.
		boolean manual = intent.getBooleanExtra(EXTRA_MANUAL, false);
		Bundle offer = null;
		// An unreachable server, a refused status and a missing required key all end as a null
		// offer and are treated alike.
		try {
			offer = fetchOffer();
		} catch (IOException | JSONException e) {
			Logger.error(TAG, "version check failed: " + e);
		}
		if (offer == null) {
			if (manual) {
				toast(R.string.check_version_failed);
			}
			return;
		}
		String version = offer.getString("version");
		int expv = offer.getInt("expv");
		// Saved before the comparison, so the stored offer is kept even when no update screen
		// opens.
		BootStartSettings.setNewVersionInfo(this, version, expv);
		if (BrowserLauncher.isNewVersion(version, expv)) {
			PRISActivityUpdate.start(this, offer);
		} else if (manual) {
			toast(R.string.already_newest_version);
		}
	}

	/**
	 * @return the extras of the update screen, or null when the server refused
	 */
	private Bundle fetchOffer() throws IOException, JSONException {
		// fromByte 0 sends no Range header and accepts only a 200; the status written into the
		// builder is not read here.
		InputStream in = HttpDownloader.openStream(getString(R.string.update_check_url), 0, this,
				new StringBuilder());
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		try {
			// Reads to the end of the stream; the finally closes it even when reading fails.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		Bundle offer = new Bundle();
		// Required fields: getString throws JSONException when one is missing, which fails the
		// check.
		for (String key : new String[] { "location", "size", "name", "md5", "version" }) {
			offer.putString(key, json.getString(key));
		}
		offer.putInt("expv", json.getInt("expv"));
		for (String key : new String[] { "function", "bugfix", "others" }) {
			ArrayList<String> items = new ArrayList<String>();
			// Optional lists: a missing array gives an empty list, so the extra is always present.
			JSONArray array = json.optJSONArray(key);
			for (int i = 0; array != null && i < array.length(); i++) {
				items.add(array.getString(i));
			}
			offer.putStringArrayList(key, items);
		}
		return offer;
	}

	private void toast(final int resId) {
		// onHandleIntent runs off the main thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(getApplicationContext(), resId, Toast.LENGTH_LONG);
			}
		});
	}
}
