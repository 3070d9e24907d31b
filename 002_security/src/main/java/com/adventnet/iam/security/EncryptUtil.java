package com.adventnet.iam.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encryption: the payload with a fresh AES-GCM key (output: Base64 of IV and cipher text), the key with the
 * peer's RSA public key (RSA-OAEP, Base64 of X.509 / PKCS#8 keys).
 */
public class EncryptUtil {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int KEY_LENGTH = 32;
	private static final int IV_LENGTH = 12;
	private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	public static byte[] generateEncryptionKey() {
		byte[] key = new byte[KEY_LENGTH];
		RANDOM.nextBytes(key);
		return key;
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, KEY_LENGTH, "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(data);
		return Base64.getEncoder().encode(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String data, byte[] key) throws Exception {
		byte[] bytes = Base64.getDecoder().decode(data);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, KEY_LENGTH, "AES"), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
		return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/** The key followed by the time it was made (8 bytes, milliseconds), so that the client can expire it. */
	public static byte[] appendTimeToEncryptionKey(byte[] key) {
		return ByteBuffer.allocate(key.length + Long.BYTES).put(key).putLong(System.currentTimeMillis()).array();
	}

	public static String encryptEncryptionKey(byte[] key, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(key));
	}

	static byte[] decryptEncryptionKey(String encryptedKey, String privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
		return Arrays.copyOf(cipher.doFinal(Base64.getDecoder().decode(encryptedKey)), KEY_LENGTH);
	}
}
