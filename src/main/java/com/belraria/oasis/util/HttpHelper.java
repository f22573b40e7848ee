package com.belraria.oasis.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	/**
	 * Opens an HttpURLConnection on the given URL.
	 */
	public static HttpURLConnection getConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}
}
