/*
 * Only uri[0] is fetched, and no progress is published.
 */
package com.cysaro.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** GETs the URL and returns the body, or null when the request fails. */
public class RequestTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... uri) {
		try {
			// getInputStream throws IOException on an HTTP error status, which also ends in null.
			InputStream in = new URL(uri[0]).openConnection().getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoded once from the whole body, so multibyte characters split between 4096-byte
			// reads come out whole.
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
