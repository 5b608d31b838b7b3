/*
 * Encrypts and decrypts with Triple DES in CBC mode. The 24-byte key is the caller's key padded
 * with zeros, and the IV is taken from that same padded key, so encrypt and decrypt only need the
 * same key bytes to round-trip. The class also makes random hex strings: a 24-character key from a
 * generated DESede key, and strings of any length drawn with SecureRandom.
 */
package com.norvania.dianjinweb.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 数据加解密工具, 使用DESede/CBC/PKCS7Padding
 */
public class CryptoUtils {

    /**
     * Maps a 4-bit value from 0 to 15 to its lowercase hex character; it is also the alphabet that
     * randomString draws from.
     */
    private static char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 加密数据明文
     *
     * @param inputBytes 数据明文, 二进制数据
     * @param key        加密key, 不足24字节时补0
     * @return 加密后的数据
     */
    public static byte[] encrypt(byte[] inputBytes, byte[] key)
            throws NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException,
            NoSuchAlgorithmException {
        // The cipher, key factory and IV are rebuilt on every call, so no state is held between
        // calls.
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        // DESedeKeySpec reads only the first 24 bytes, so the extra bytes of a longer key are
        // ignored; shorter keys are padded first.
        DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(padKey(key));
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey secretKey = skf.generateSecret(deSedeKeySpec);
        c.init(Cipher.ENCRYPT_MODE, secretKey, buildIv(key));
        return c.doFinal(inputBytes);
    }

    /**
     * 解密数据
     *
     * @param inputBytes 密文数据, 二进制数据
     * @param key        解密key
     * @return 解密后的原始数据
     */
    public static byte[] decrypt(byte[] inputBytes, byte[] key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidKeySpecException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(padKey(key));
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey secretKey = skf.generateSecret(deSedeKeySpec);
        c.init(Cipher.DECRYPT_MODE, secretKey, buildIv(key));
        return c.doFinal(inputBytes);
    }

    /**
     * 扩充Key到24字节
     *
     * @param key 传入的key, 如果小于24字节
     * @return 扩充到24字节后的Key
     */
    private static byte[] padKey(byte[] key) {
        byte[] bt = key;
        // Keys of 24 bytes or more are returned as the same array; a 16-byte key gets 8 zero bytes
        // appended to reach 24.
        if (key.length < 24) {
            bt = new byte[24];
            byte[] padding = new byte[24 - key.length];
            for (int i = 0; i < 24 - key.length; i++) {
                padding[i] = 0;
            }
            System.arraycopy(key, 0, bt, 0, key.length);
            System.arraycopy(padding, 0, bt, key.length, 24 - key.length);
        }
        return bt;
    }

    /**
     * 用Key的前8个字节生成用于CBC模式的IvParameterSpec
     *
     * @param key 传入的key
     * @return 生成后的IvParameterSpec
     */
    private static IvParameterSpec buildIv(byte[] key) {
        byte[] bt = new byte[8];
        // Copies from the padded key, so a 5-byte key gives an IV of those 5 bytes followed by 3
        // zero bytes.
        System.arraycopy(padKey(key), 0, bt, 0, 8);
        return new IvParameterSpec(bt);
    }

    /**
     * 获得随机的key, 并以hex形式表示
     *
     * @return 随机获得的key
     */
    public static String generateKey() {
        String keyHex = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
            SecretKey key = keyGen.generateKey();
            byte[] keyByte = key.getEncoded();

            // Only the first 12 bytes of the generated key are converted, two hex characters each,
            // giving 24 characters; for example, byte 0x3C becomes "3c".
            int keyCharLen = 24;
            StringBuilder sb = new StringBuilder(keyCharLen);
            for (int j = 0; j < keyCharLen / 2; j++) {
                // Masking with 0xf0 before the shift keeps a negative byte from sign-extending
                // into an index above 15.
                sb.append(HEX_DIGITS[(keyByte[j] & 0xf0) >>> 4]);
                sb.append(HEX_DIGITS[keyByte[j] & 0xf]);
            }
            keyHex = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If DESede is unavailable, the method returns null instead of throwing.
            e.printStackTrace();
        }
        return keyHex;
    }

    /**
     * 获得指定长度的随机的字符串
     *
     * @param length 字符串的长度
     * @return 生成的随机字符串
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Each character is one of the 16 hex digits, chosen uniformly; a length of 0 or less
            // gives an empty string.
            sb.append(HEX_DIGITS[random.nextInt(HEX_DIGITS.length)]);
        }
        return sb.toString();
    }
}
