package com.taltevia.gui.global;

import android.os.Environment;

/**
 * App-wide settings: the backend address and the folders on external storage.
 */
public class GlobalData {
	/** Backend base address, without a trailing slash; relative request paths are appended. */
	public static final String SERVER_URL = "http://127.0.0.1:18088";

	/** App folder (image cache, downloaded apk, crash check); ends with "/". */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory()
			+ "/taltevia/";

	/** Crash log folder; ends with "/". */
	public static final String TRACK_ERROR = FILE_PATH + "crash/";

	/** How long cached state/country lists stay valid, in milliseconds (one day). */
	public static final long cacheAvailableTime = 24 * 60 * 60 * 1000L;
}
