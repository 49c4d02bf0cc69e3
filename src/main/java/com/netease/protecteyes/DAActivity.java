/*
 * Passes a start from outside the app on to MainActivity. launch adds FLAG_ACTIVITY_NEW_TASK,
 * which a context that is not an activity needs, and onCreate opens MainActivity and finishes at
 * once, so this activity never shows.
 */
package com.netease.protecteyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the main screen for a start from outside the app.
 */
public class DAActivity extends Activity {

	public static void launch(Context context) {
		Intent intent = new Intent(context, DAActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(MainActivity.createIntent(this));
		finish();
	}
}
