/*
 * Turns a password into the Base64 text of its SHA-1 digest, taking the password's bytes in the
 * platform default charset.
 */
package com.ralnozo.oa.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encry {

	//SHA-1摘要后Base64编码，算法不可用时原样返回
	public static String encryPassword(String pwd) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(pwd.getBytes());
			byte[] digesta = md.digest();
			String encry = Base64.toBase64(digesta);
			return encry;
		} catch (NoSuchAlgorithmException ex) {
			return pwd;
		}
	}
	
}
