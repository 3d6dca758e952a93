/*
 * Static helpers that fetch a URL. readPage reads the whole response into a string, while
 * openRemoterStream hands back a buffered open stream that the caller must read and close.
 */
package com.sybeto.InternetPolyglot.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpManager {
	public static String readPage(String httpUrl) throws IOException {
		URL myURL = new URL(httpUrl);
		URLConnection ucon = myURL.openConnection();
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);

		// collect all bytes first so multi-byte characters are not split between chunks
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int bytesRead = 0;
		byte[] contents = new byte[1024];
		try {
			while ((bytesRead = bis.read(contents)) != -1) {
				buffer.write(contents, 0, bytesRead);
			}
		} finally {
			// the buffered stream wraps this one
			is.close();
		}

		// Decoding uses the platform default charset, not any charset the server declares.
		return new String(buffer.toByteArray());
	}

	public static InputStream openRemoterStream(String httpUrl) throws IOException {
		URL myURL = new URL(httpUrl);
		URLConnection ucon = myURL.openConnection();

		// The connection is opened here, but no body data is read until the caller reads from the
		// stream.
		return new BufferedInputStream(ucon.getInputStream());
	}

}
