package com.belmerix.onappdroid.auth;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A simple util class for "encrypting" OnAppAccount's password fields.
 * The device's ANDROID_ID is used as the salt, so a DB file taken from one
 * device does not decrypt with the same parameters on another.
 */
public class  OnAppKeychain {
	/**
	 * Predefined passphrase the PBE key is derived from
	 */
	private static final String SEKRIT = "YOUR_ENCRYPTION_KEY";
	
	/**
	 * UTF8 Constant
	 */
	protected static final String UTF8 = "utf-8";

	/**
	 * Encrypt a password, returning it Base64 encoded
	 */
	public static String encrypt(String property, Context context) {
		try {
			// A null password is encrypted as an empty string, so it decrypts back to "" rather
			// than null.
			byte[] encryptedData = (property != null) ? property.getBytes(UTF8) : new byte[]{};			
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT.toCharArray()));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The salt is this device's ANDROID_ID with 20 iterations; decrypt must use the same
			// values, so the data only decrypts on the same device.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key,new PBEParameterSpec(android_id.getBytes(UTF8), 20));
			
			// NO_WRAP keeps the Base64 text on one line; decoding with DEFAULT accepts it.
			return new String(Base64.encode(pbeCipher.doFinal(encryptedData), Base64.NO_WRAP), UTF8);
		} catch (Exception e) {
			// Every failure becomes unchecked, so it propagates out of addAccount.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypt a Base64 encoded password
	 */
	public static String decrypt(String property, Context context) {
		try {
			byte[] encryptedData = (property != null) ? Base64.decode(property, Base64.DEFAULT) : new byte[]{};
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT.toCharArray()));
		    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(android_id.getBytes(UTF8), 20));
		    // A wrong salt or passphrase usually fails on padding and ends up as the
		    // RuntimeException below.
		    return new String(pbeCipher.doFinal(encryptedData),UTF8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
