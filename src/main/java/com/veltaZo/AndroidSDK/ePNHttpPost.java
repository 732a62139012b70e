package com.veltaZo.AndroidSDK;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One form post to the gateway. post() blocks, so callers run it off the main thread. When the
 * system property gateway.url is set, the post goes there instead of to the URL given.
 */
public class ePNHttpPost {

	private final String url;
	private final List<NameValuePair> params = new ArrayList<>();

	public ePNHttpPost(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Sends the parameters form-encoded and returns the reply body; "" when the gateway could not
	 * be reached. A null value is sent empty.
	 */
	public String post() {
		StringBuilder body = new StringBuilder();
		for (NameValuePair param : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			String value = param.getValue() == null ? "" : param.getValue();
			body.append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("gateway.url", url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					stream.transferTo(reply);
				}
			}
			conn.disconnect();
			return reply.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e("ePNMobileSDK", "post failed: " + e);
			return "";
		}
	}
}
