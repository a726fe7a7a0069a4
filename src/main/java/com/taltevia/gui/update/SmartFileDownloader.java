package com.taltevia.gui.update;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over a single HTTP connection to savePath (a file path). The constructor
 * connects and reads the size; download then writes the body and reports the bytes written so far.
 */
public class SmartFileDownloader {
	private final HttpURLConnection conn;
	private final String savePath;
	private final int fileSize;
	private volatile boolean cancelled;

	/**
	 * @param threadCount kept for callers; the file is always fetched over one connection
	 * @throws IOException when the server cannot be reached, does not answer 200 or gives no size
	 */
	public SmartFileDownloader(String url, String savePath, int threadCount) throws IOException {
		this.savePath = savePath;
		// The connection is opened here and consumed by download, so one instance serves exactly
		// one download.
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(30 * 1000);
		// getResponseCode sends the request; any status other than 200, including 206, is refused.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		}
		fileSize = conn.getContentLength();
		// getContentLength is -1 when the length is unknown or exceeds Integer.MAX_VALUE, so both
		// cases are refused.
		if (fileSize <= 0) {
			conn.disconnect();
			throw new IOException("unknown size for " + url);
		}
	}

	/** Size in bytes announced by the server. */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Writes the file, calling listener.onDownloadSize with the total written after each chunk;
	 * the last call reports getFileSize() unless cancelDownload stopped it first.
	 */
	public void download(SmartDownloadProgressListener listener) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(savePath);
			byte[] buffer = new byte[8192];
			int done = 0;
			int n;
			// cancelled is checked before each read; a cancel leaves the partial file at savePath,
			// and nothing here deletes it.
			while (!cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// An int is enough because the announced size is itself an int.
				done += n;
				if (listener != null) {
					listener.onDownloadSize(done);
				}
			}
		} finally {
			// Runs after success, failure and cancel alike.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}

	/** Makes a running download stop after its current chunk. */
	public void cancelDownload() {
		cancelled = true;
	}
}
