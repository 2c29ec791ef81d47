/*
 * Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex digits. The %032x format keeps the
 * leading zeros that BigInteger would otherwise drop.
 */
package com.selbevo.ykphone;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	//32位小写的MD5
	public String ecodeByMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
