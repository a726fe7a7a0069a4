/* Stand-in for the Easemob chat SDK (com.easemob): the content of a picture message. */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	private final String fileName;

	public ImageMessageBody(File file) {
		fileName = file.getName();
	}

	public String getFileName() {
		return fileName;
	}
}
