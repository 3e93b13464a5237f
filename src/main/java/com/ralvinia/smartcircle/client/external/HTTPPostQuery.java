package com.ralvinia.smartcircle.client.external;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Posts a JSON body to the back-end and returns the whole reply body as text. Any failure,
 * an HTTP error status included, is thrown to the caller.
 */
public class HTTPPostQuery {

	public static String post(String strurl, byte[] body) throws Exception {
		URL url = new URL(strurl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			if (url.getProtocol().equals("https")) {
				// Use the default trust managers
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(new CustomSSLSocketFactory(sc.getSocketFactory()));
			}
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			OutputStream out = urlConnection.getOutputStream();
			out.write(body);
			out.close();

			// getInputStream throws on an HTTP error status
			InputStream in = urlConnection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[10240];
			int n;
			while ((n = in.read(buffer)) > 0) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new String(reply.toByteArray(), "UTF-8");
		} finally {
			urlConnection.disconnect();
		}
	}
}
