/*
 * Static network helpers for the update code. openStream opens an HTTP GET that can resume from a
 * byte offset. computeMd5 and toHexString check a downloaded package, and isNetworkAvailable tells
 * whether any network is connected.
 */
package com.netease.protecteyes.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpDownloader {

	/**
	 * The app's folder on external storage; packages are saved in its "download" folder.
	 */
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/protecteyes";
	/**
	 * Error code for a resumed range that the server refused: download again from byte 0.
	 */
	public static final int RANGE_REFUSED = 222;
	/**
	 * Serves as both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * @return the data of the url from fromByte on, or null with the HTTP status, or
	 * RANGE_REFUSED, appended to errorCode
	 * @throws IOException when the server can't be reached or times out
	 */
	public static BufferedInputStream openStream(String url, long fromByte, Context context,
			StringBuilder errorCode) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// A resume asks for the rest of the file: after 1000 saved bytes the header is
		// "bytes=1000-".
		if (fromByte > 0) {
			connection.setRequestProperty("Range", "bytes=" + fromByte + "-");
		}
		int code = connection.getResponseCode();
		// A 206 is always accepted. A 200 is accepted only for a fresh download, because on a
		// resume it means the server ignored the range and sent the file from byte 0.
		if (code == HttpURLConnection.HTTP_PARTIAL
				|| (code == HttpURLConnection.HTTP_OK && fromByte == 0)) {
			return new BufferedInputStream(connection.getInputStream());
		}
		// A 416 means the range lies outside the file and maps to RANGE_REFUSED. Any other status
		// is appended as its number, for example "404", and the connection is closed.
		errorCode.append(code == 416 ? RANGE_REFUSED : code);
		connection.disconnect();
		return null;
	}

	/**
	 * @return the MD5 digest of the stream's data, empty when it can't be read
	 */
	public static byte[] computeMd5(InputStream in) {
		try {
			// Reads the stream to its end without closing it; closing stays with the caller.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
			}
			return digest.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			return new byte[0];
		}
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two lowercase digits per byte, negative bytes included: 0x0a gives "0a" and -1 gives
			// "ff", so a 16-byte MD5 gives 32 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
