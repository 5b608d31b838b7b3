/*
 * Keeps a balance in a properties file named per SDK id, encrypted with a secret stored in the
 * same file. The key entry holds an 8-character random prefix followed by the secret, Base64
 * encoded, and each load rewraps it with a new prefix. loadProperties must run before getBalance,
 * since only it creates the properties object. getBalance decrypts the value entry and returns its
 * balance only if the stored id matches the current SDK id; otherwise it wipes the file down to a
 * new key. Any failure returns 0.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

public class BalanceStore {
	private static BalanceStore instance = null;

	private final static String keyName = Base64Util.encode("key".getBytes());

	private Properties properties;

	private final static String valueName = Base64Util.encode("value".getBytes());

	private final String lock = "LOCK";

	private BalanceStore() {
	}

	public static synchronized BalanceStore getInstance() {
		if (null == instance) {
			instance = new BalanceStore();
		}
		return instance;
	}

	public synchronized long getBalance(Context context) {
		long balance = 0;
		String secretKey = "";
		// A missing value entry reads as an empty string; any exception from decoding, decrypting
		// or parsing is caught below and the balance stays 0.
		String property = properties.getProperty(valueName, "");
		byte[] valueBytes = Base64Util.decode(property);
		secretKey = new String(getSecretBytes());
		try {
			String value = new String(CryptoUtils.decrypt(valueBytes, secretKey.getBytes()));
			JSONObject json = new JSONObject(value);
			int id = json.optInt("id", 0);
			if (id == ServiceLocator.getSdkCore().getId(context)) {
				balance = json.optLong("balance", 0);
			} else {
				// stored data belongs to another id: start over with a fresh key
				secretKey = CryptoUtils.generateKey();
				String newKey = encodeValue(secretKey);
				// Clearing also drops the value entry, so the old balance is discarded along with
				// the old key.
				properties.clear();
				properties.setProperty(keyName, newKey);
				saveProperties(context);
			}
		} catch (Exception e) {
		}
		return balance;
	}

	private boolean saveProperties(Context context) {
		// Writes every property over the file's previous contents and reports false if writing
		// fails.
		File file = new File(getFilePath(context));
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			FileOutputStream appFile = new FileOutputStream(file);
			properties.store(appFile, null);
			appFile.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Properties getProperties() {
		return properties;
	}

	public void loadProperties(Context context) {
		File file = new File(getFilePath(context));
		// Each call replaces the properties object, discarding anything not yet saved.
		properties = new Properties();
		if (!file.exists()) {
			try {
				// A new file has no key yet, so one is generated and saved right away.
				file.createNewFile();
				FileInputStream appFile = new FileInputStream(file);
				properties.load(appFile);
				String secret = CryptoUtils.generateKey();
				String newKey = encodeValue(secret);
				properties.setProperty(keyName, newKey);
				saveProperties(context);
				appFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				FileInputStream appFile = new FileInputStream(file);
				properties.load(appFile);
				appFile.close();
				// An existing secret is kept but saved again under a new random prefix.
				String secret = new String(getSecretBytes());
				String newKey = encodeValue(secret);
				properties.setProperty(keyName, newKey);
				saveProperties(context);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getFilePath(Context context) {
		// The file name is the MD5 of the id in decimal text plus ".properties", so each id gets
		// its own file.
		return StorageUtils.getPropertiesDir(context) + Md5Util.md5(String.valueOf(ServiceLocator.getSdkCore().getId(context)).getBytes())
				+ ".properties";
	}

	// the stored key value carries an 8-character random prefix
	private byte[] getSecretBytes() {
		String secret = new String(Base64Util.decode(properties.getProperty(keyName, "")));
		// The first 8 characters are the random prefix; a decoded value of 8 characters or fewer
		// yields an empty array.
		if (secret.length() > 8) {
			secret = secret.substring(8);
		} else {
			secret = "";
		}
		return secret.getBytes();
	}

	private String encodeValue(String value) {
		// The prefix makes the stored text differ on every save, even for the same secret.
		String randomStr = CryptoUtils.randomString(8);
		String newKey = randomStr + value;
		return Base64Util.encode(newKey.getBytes());
	}
}
