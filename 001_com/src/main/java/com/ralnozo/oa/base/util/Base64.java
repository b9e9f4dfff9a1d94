/*
 * Encodes bytes as standard padded Base64 text through java.util.Base64.
 */
package com.ralnozo.oa.base.util;

/**
 * Base64编码（密码摘要的存储格式）
 */
public class Base64 {

	public static String toBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
