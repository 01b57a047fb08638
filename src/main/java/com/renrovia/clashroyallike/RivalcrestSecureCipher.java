/*
 * Encrypts and decrypts strings with AES-GCM under a key the caller supplies, packing the IV and
 * ciphertext into a versioned, colon-separated hex text envelope. encrypt lets the cipher pick the
 * IV and records it. decrypt parses the envelope, rebuilds the GCM parameters from it and lets the
 * cipher verify the tag. Key errors surface as SECURE_STORAGE_KEY_INVALIDATED, and a malformed
 * envelope or failed authentication surfaces as SECURE_STORAGE_VALUE_CORRUPTED.
 */
package com.renrovia.clashroyallike;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class RivalcrestSecureCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Written as the first envelope field and required on decrypt, so a value carrying any other
     * version is reported as corrupted.
     */
    private static final String ENVELOPE_VERSION = "1";
    /**
     * Tag length handed to decrypt; it has to match the length of the tag the encrypting cipher
     * appended.
     */
    private static final int TAG_LENGTH_BITS = 128;

    // Envelope format: "<version>:<hex iv>:<hex ciphertext>"
    String encrypt(SecretKey key, String plaintext)
            throws RivalcrestSecureStorageException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher generates one, and getIV below reads it into the
            // envelope for decrypt to reuse.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext =
                    cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return ENVELOPE_VERSION + ":" + encodeHex(cipher.getIV()) +
                    ":" + encodeHex(ciphertext);
        } catch (InvalidKeyException error) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_KEY_INVALIDATED", error);
        } catch (GeneralSecurityException error) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_ENCRYPTION_FAILED", error);
        }
    }

    String decrypt(SecretKey key, String envelope)
            throws RivalcrestSecureStorageException {
        try {
            // A limit of -1 keeps trailing empty fields, so "1:ab:" yields three parts and its
            // empty ciphertext is then rejected by decodeHex instead of changing the part count.
            String[] parts = envelope.split(":", -1);
            if (parts.length != 3 || !ENVELOPE_VERSION.equals(parts[0])) {
                throw new IllegalArgumentException(
                        "Unsupported secure storage envelope");
            }
            byte[] iv = decodeHex(parts[1]);
            byte[] ciphertext = decodeHex(parts[2]);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return new String(
                    cipher.doFinal(ciphertext),
                    StandardCharsets.UTF_8);
        } catch (InvalidKeyException error) {
            // InvalidKeyException has to be caught before its parent GeneralSecurityException, or
            // a lost key would be reported as corrupted data.
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_KEY_INVALIDATED", error);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_VALUE_CORRUPTED", error);
        }
    }

    private static String encodeHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // Masking turns the signed byte into 0..255. For 0x3a (58), 58 >>> 4 = 3 and 58 & 0x0f
            // = 10, giving "3a".
            int value = bytes[index] & 0xff;
            result[index * 2] = alphabet[value >>> 4];
            result[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(result);
    }

    private static byte[] decodeHex(String value) {
        // Empty or odd-length input cannot form whole bytes, so an envelope such as "1::" is
        // rejected here.
        if (value.length() == 0 || value.length() % 2 != 0) {
            throw new IllegalArgumentException("Invalid hex");
        }
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < value.length(); index += 2) {
            // Character.digit returns -1 for non-hex characters and also accepts uppercase, so
            // "3A" decodes to 58 just like "3a".
            int high = Character.digit(value.charAt(index), 16);
            int low = Character.digit(value.charAt(index + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex");
            }
            result[index / 2] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
