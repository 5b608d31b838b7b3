/*
 * Encrypts a byte array with an RSA public key given as a hex modulus string, using a fixed public
 * exponent and PKCS#1 v1.5 padding.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {
	public static byte[] rsaEncrypt(Context context, byte[] clearData, String publicKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		BigInteger publicExponent = new BigInteger("010001", 16);
		// The key string is parsed as base 16; non-hex characters throw NumberFormatException,
		// which is not among the declared exceptions.
		BigInteger publicKeyInt = new BigInteger(publicKey, 16);
		RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(publicKeyInt, publicExponent);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		PublicKey pubKey = keyFactory.generatePublic(rsaKeySpec);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		rsa.init(Cipher.ENCRYPT_MODE, pubKey);

		// PKCS#1 padding caps the input at the modulus size in bytes minus 11, so a 1024-bit key
		// takes at most 117 bytes; longer input throws IllegalBlockSizeException.
		byte[] data = rsa.doFinal(clearData);

		return data;
	}
}
