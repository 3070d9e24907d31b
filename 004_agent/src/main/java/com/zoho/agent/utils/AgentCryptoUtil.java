package com.zoho.agent.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets the agent keeps at rest (client id and secret, refresh tokens,
 * conf/config.txt) and of the AUTHTOKEN of conf/install.txt.
 * AES-GCM; the text form is Base64 of the 12-byte IV followed by the cipher text.
 * The key (Base64 of 16 or 32 bytes) is the system property agent.crypto.key, else the key file
 * conf/agent.key of the agent home, which is made with a random key on first use.
 */
public class AgentCryptoUtil {

    private static final Logger LOGGER = Logger.getLogger(AgentCryptoUtil.class.getName());
    public static final String KEY_PROP = "agent.crypto.key";
    public static final String KEY_FILE = AgentConstants.AGENT_CONF + File.separator + "agent.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;

    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.trim().isEmpty()) {
            return encryptedText;
        }
        try {
            byte[] in = Base64.getDecoder().decode(encryptedText.trim());
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private static synchronized SecretKeySpec getKey() throws IOException {
        if (key == null) {
            String encodedKey = System.getProperty(KEY_PROP);
            if (encodedKey == null || encodedKey.trim().isEmpty()) {
                File keyFile = new File(KEY_FILE);
                if (keyFile.exists()) {
                    encodedKey = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8);
                } else {
                    byte[] newKey = new byte[32];
                    RANDOM.nextBytes(newKey);
                    encodedKey = Base64.getEncoder().encodeToString(newKey);
                    Files.createDirectories(keyFile.getAbsoluteFile().getParentFile().toPath());
                    Files.write(keyFile.toPath(), encodedKey.getBytes(StandardCharsets.UTF_8));
                    keyFile.setReadable(false, false);
                    keyFile.setReadable(true, true);
                    LOGGER.log(Level.INFO, "New encryption key written to {0}", keyFile.getAbsolutePath());
                }
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(encodedKey.trim()), "AES");
        }
        return key;
    }
}
