/*
 * Guesses an image MIME type from the first bytes of a file, falling back to JPEG.
 */
package com.ralnozo.oa.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片类型识别（图片以随机名保存，没有扩展名，按文件头判断）
 */
public class ImageUtil000 {

	public static String getMimeType000(File file) throws IOException {
		byte[] head = new byte[4];
		InputStream in = new FileInputStream(file);
		try {
			// A file shorter than four bytes leaves the remaining bytes at 0, so it matches no
			// signature and is reported as JPEG.
			in.read(head);
		} finally {
			in.close();
		}
		if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
			return "image/gif";
		} else if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return "image/png";
		} else if (head[0] == 'B' && head[1] == 'M') {
			return "image/bmp";
		}
		return "image/jpeg";
	}
}
