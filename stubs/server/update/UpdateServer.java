/*
 * Stand-in for the maker's update server, for trying the app's update check and download on this machine.
 * Run: java stubs/server/update/UpdateServer.java PORT FOLDER
 * GET /check answers the offer for the .apk in FOLDER as JSON: its name, size and MD5 computed from
 * the file, its download location, and version, expv and the function, bugfix and others lists
 * (items separated by '|') from FOLDER/offer.properties. GET /NAME.apk serves the file, from the
 * offset of a "Range: bytes=N-" header (206), refusing an offset past its end (416).
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Update server on port " + args[0] + ", offering " + findApk(new File(args[1])));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException, NoSuchAlgorithmException {
		File apk = findApk(folder);
		String path = exchange.getRequestURI().getPath();
		if (apk == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (path.equals("/check")) {
			Properties offer = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(new File(folder, "offer.properties")),
					StandardCharsets.UTF_8)) {
				offer.load(reader);
			}
			String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName();
			String json = "{" + field("name", apk.getName()) + "," + field("size", String.valueOf(apk.length()))
					+ "," + field("md5", md5(apk)) + "," + field("location", location) + ","
					+ field("version", offer.getProperty("version")) + ",\"expv\":"
					+ Integer.parseInt(offer.getProperty("expv", "0")) + "," + list(offer, "function") + ","
					+ list(offer, "bugfix") + "," + list(offer, "others") + "}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} else if (path.equals("/" + apk.getName())) {
			long length = apk.length();
			String range = exchange.getRequestHeaders().getFirst("Range");
			long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from >= length && range != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
			try (InputStream in = new FileInputStream(apk); OutputStream out = exchange.getResponseBody()) {
				in.skipNBytes(from);
				in.transferTo(out);
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private static File findApk(File folder) {
		File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
		return apks == null || apks.length == 0 ? null : apks[0];
	}

	private static String md5(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			digest.update(in.readAllBytes());
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String field(String name, String value) {
		return quote(name) + ":" + quote(value);
	}

	private static String list(Properties offer, String name) {
		StringBuilder items = new StringBuilder();
		for (String item : offer.getProperty(name, "").split("\\|")) {
			if (!item.isEmpty()) {
				items.append(items.length() == 0 ? "" : ",").append(quote(item));
			}
		}
		return quote(name) + ":[" + items + "]";
	}
}
