/*
 * Encrypts mail authorization codes with AES-GCM. generateKey returns a new 256-bit key as Base64,
 * and encrypt takes such a key and returns Base64 of a random 12-byte IV followed by the GCM
 * output. Both methods wrap checked crypto exceptions in IllegalStateException.
 */
package kd.fi.er.business.mailinvoice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 邮箱授权码加密：AES-256/GCM，密钥与密文均为 Base64，密文前 12 字节为随机 IV。
 */
public final class CredentialEncryptor {

    /**
     * One shared SecureRandom serves both key generation and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CredentialEncryptor() {
    }

    /**
     * 生成新的 AES 密钥。
     */
    public static String generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 256-bit key size.
            generator.init(256, RANDOM);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 用密钥加密明文。
     */
    public static String encrypt(String plainText, String key) {
        // A fresh random IV per call, so equal texts encrypt differently; GCM must not reuse an IV
        // with the same key.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key must decode from Base64 to 16, 24 or 32 bytes; a bad length throws inside
            // the try and gets wrapped, while bad Base64 throws IllegalArgumentException before
            // wrapping.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
            // GCM appends a 16-byte tag (128 bits) to the ciphertext.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Layout is IV, then ciphertext and tag; e.g. a 10-byte text gives 12 + 10 + 16 = 38
            // bytes, or 52 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
