/*
 * Sends a request and reads the whole reply as UTF-8 text. It returns {status code as text, body}
 * instead of throwing on HTTP error codes, so only transport failures escape as IOException. Each
 * call opens and disconnects its own connection.
 */
package com.rallelin.wiroc.Util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helper for the JSON API. Every request returns {HTTP status code, response body}.
 */
public class JSONParser {

	/**
	 * In milliseconds: 15 s to connect and 30 s allowed between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * POSTs a JSON body to the url.
	 */
	public String[] postJson(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			// A null body is sent as an empty one. Encoding first gives the exact byte count, for
			// example 2 bytes for "{}", for a fixed-length stream that sends Content-Length
			// instead of buffering the body.
			byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				// Closing ends the upload before the response is read.
				out.close();
			}
			return readResponse(connection);
		} finally {
			// Runs after success and after exceptions alike, so the connection is always released.
			connection.disconnect();
		}
	}

	/**
	 * GETs the url.
	 */
	public String[] getJson(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/json");
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String[] readResponse(HttpURLConnection connection) throws IOException {
		int statusCode = connection.getResponseCode();
		// Bodies of non-2xx replies come from the error stream, which can be null; the body is
		// then "", giving for example {"404", ""}.
		InputStream in = statusCode >= 200 && statusCode < 300
				? connection.getInputStream() : connection.getErrorStream();
		StringBuilder body = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					body.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
		}
		return new String[]{String.valueOf(statusCode), body.toString()};
	}
}
