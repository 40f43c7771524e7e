/*
 * Blocking HTTP over HttpURLConnection with 15-second connect and read timeouts. It offers a GET
 * that throws on failure, a POST that returns null on failure, and a stream reader that
 * DownloadService's unzip also uses.
 */
package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetTool {
	private static final int TIMEOUT = 15000;

	public static byte[] httpGetThrows(String url) throws IOException {
		// No body means a plain GET.
		return request(url, null, null);
	}

	/** the answer, or null when the request fails */
	public static byte[] httpPost(String url, String body, HashMap<String, String> headers) {
		try {
			return request(url, body, headers);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] request(String url, String body, HashMap<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15000 ms each, so an unreachable server fails after about 15 s to connect, and each
		// stalled read fails after another 15 s.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try {
			if (body != null) {
				// setDoOutput turns the request into a POST, and the body is sent as UTF-8 before
				// the response code is read.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 throws, even another 2xx such as 204; the message
				// carries the code and the URL.
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			byte[] data = readAll(in);
			in.close();
			return data;
		} finally {
			// Disconnects on success and on every thrown path.
			conn.disconnect();
		}
	}

	/** all that is left in the stream, which stays open */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks and stops when read returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0; ) {
			data.write(buffer, 0, n);
		}
		return data.toByteArray();
	}
}
