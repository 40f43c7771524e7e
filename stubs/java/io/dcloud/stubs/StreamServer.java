/*
 * Serves HTTP on a loopback port that the system picks, and routes each request path in answer().
 * The routes cover per-app file lists (stream.json), details, a .wgt zip of the app folder, icons
 * and single www files, plus batch details for a form-posted JSON array of appids. There is also
 * the launcher update check, which gives status 0 only when the query's vc is at least
 * launcher.json's version_code, along with launcher files and a statistics log. An IOException,
 * JSONException or runtime error, including an unknown path or an appid without manifest.json,
 * becomes a 404 with the message in a JSON body. File lists are recursive and sorted.
 */
package io.dcloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the stream server, which can't be had here: serves on localhost, from a data folder, what the
 * launcher asks of it. Each app is a folder {@code <appid>/} with its manifest.json (id, name, description,
 * version) and its files; {@code launcher/launcher.json} (version, version_code, desc, file) describes the newest
 * launcher, whose file lies beside it.
 */
public class StreamServer {
	/** the setting that names the data folder */
	public static final String DATA_SETTING = "streamapp.data";
	private static final Pattern APP = Pattern.compile("/apps/([^/]+)/(stream\\.json|detail|app\\.wgt|icon|www/(.+))");

	private final File mData;
	private final HttpServer mServer;

	public StreamServer(File data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** the server's base URL, ending in "/" */
	public String url() {
		return "http://localhost:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("stream server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		int code = 200;
		byte[] body;
		try {
			body = answer(path, query == null ? "" : query, exchange.getRequestBody().readAllBytes());
		} catch (IOException | JSONException | RuntimeException e) {
			code = 404;
			body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private byte[] answer(String path, String query, byte[] request) throws IOException, JSONException {
		Matcher app = APP.matcher(path);
		if (app.matches()) {
			File folder = appFolder(app.group(1));
			switch (app.group(2)) {
			case "stream.json":
				JSONArray files = new JSONArray();
				for (String file : files(folder, "")) {
					files.put(file);
				}
				return json(new JSONObject().put("files", files));
			case "detail":
				return json(detail(folder));
			case "app.wgt":
				return wgt(folder);
			case "icon":
				return Files.readAllBytes(new File(folder, "icon.png").toPath());
			default:
				return Files.readAllBytes(new File(folder, app.group(3)).toPath());
			}
		} else if (path.equals("/v2/apps/detail")) {
			String form = URLDecoder.decode(new String(request, StandardCharsets.UTF_8), "UTF-8");
			JSONArray appids = new JSONArray(form.substring(form.indexOf('=') + 1));
			JSONArray list = new JSONArray();
			for (int i = 0; i < appids.length(); i++) {
				list.put(detail(appFolder(appids.getString(i))));
			}
			return json(new JSONObject().put("list", list));
		} else if (path.equals("/update/check")) {
			JSONObject launcher = new JSONObject(read(new File(mData, "launcher/launcher.json")));
			Matcher vc = Pattern.compile("(^|&)vc=(\\d+)").matcher(query);
			if (vc.find() && Integer.parseInt(vc.group(2)) >= launcher.getInt("version_code")) {
				return json(new JSONObject().put("status", 0));
			}
			return json(new JSONObject().put("status", 1).put("url", url() + "launcher/" + launcher.getString("file"))
					.put("desc", launcher.getString("desc")).put("version", launcher.getString("version"))
					.put("version_code", launcher.getInt("version_code")));
		} else if (path.startsWith("/launcher/")) {
			return Files.readAllBytes(new File(mData, path.substring(1)).toPath());
		} else if (path.equals("/stat")) {
			System.out.println("stream server: statistics record " + query);
			return json(new JSONObject().put("status", 1));
		}
		throw new IOException("no such request: " + path);
	}

	/** the folder of an app that the data folder holds; an unknown appid is an error */
	private File appFolder(String appid) throws IOException {
		File folder = new File(mData, appid);
		if (!new File(folder, "manifest.json").isFile()) {
			throw new IOException("no such app: " + appid);
		}
		return folder;
	}

	private JSONObject detail(File folder) throws IOException, JSONException {
		JSONObject manifest = new JSONObject(read(new File(folder, "manifest.json")));
		long size = 0;
		for (String file : files(folder, "")) {
			size += new File(folder, file).length();
		}
		return new JSONObject().put("appid", manifest.getString("id")).put("name", manifest.getString("name"))
				.put("summary", manifest.optString("description")).put("version", manifest.optString("version"))
				.put("size", size);
	}

	/** the app's folder as a .wgt: a zip of its files */
	private byte[] wgt(File folder) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(data);
		for (String file : files(folder, "")) {
			zip.putNextEntry(new ZipEntry(file));
			zip.write(Files.readAllBytes(new File(folder, file).toPath()));
			zip.closeEntry();
		}
		zip.close();
		return data.toByteArray();
	}

	/** the paths of the files under folder, sorted */
	private static List<String> files(File folder, String prefix) {
		List<String> files = new ArrayList<>();
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				files.addAll(files(child, prefix + child.getName() + "/"));
			} else {
				files.add(prefix + child.getName());
			}
		}
		return files;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] json(JSONObject json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}
}
