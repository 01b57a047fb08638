/*
 * Applies the storage rules without depending on Android. Values are encrypted with a key from
 * KeyAccess, and the resulting envelopes are kept in a CiphertextStore. All three operations are
 * synchronized on the engine, so within one instance the key check, key creation and write in set
 * cannot interleave with another call. A new key is created only while the store is empty.
 */
package com.renrovia.clashroyallike;

import javax.crypto.SecretKey;

final class RivalcrestSecureStorageEngine {
    interface CiphertextStore {
        String get(String key);
        boolean put(String key, String value);
        boolean remove(String key);
        boolean isEmpty();
    }

    interface KeyAccess {
        SecretKey getExisting()
                throws RivalcrestSecureStorageException;
        SecretKey getOrCreate()
                throws RivalcrestSecureStorageException;
    }

    private final CiphertextStore store;
    private final KeyAccess keys;
    private final RivalcrestSecureCipher cipher;

    RivalcrestSecureStorageEngine(
            CiphertextStore store,
            KeyAccess keys
    ) {
        this(store, keys, new RivalcrestSecureCipher());
    }

    RivalcrestSecureStorageEngine(
            CiphertextStore store,
            KeyAccess keys,
            RivalcrestSecureCipher cipher
    ) {
        this.store = store;
        this.keys = keys;
        this.cipher = cipher;
    }

    /**
     * A missing entry returns null without touching the keystore; a stored value with no key
     * cannot be decrypted, so it fails.
     */
    synchronized String get(String key)
            throws RivalcrestSecureStorageException {
        String ciphertext = store.get(key);
        if (ciphertext == null) {
            return null;
        }
        SecretKey existingKey = keys.getExisting();
        if (existingKey == null) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_KEY_UNAVAILABLE");
        }
        return cipher.decrypt(existingKey, ciphertext);
    }

    synchronized void set(String key, String value)
            throws RivalcrestSecureStorageException {
        SecretKey existingKey = keys.getExisting();
        if (existingKey == null) {
            // Stored values without a key mean the key was lost; do not create a new one over them.
            if (!store.isEmpty()) {
                throw new RivalcrestSecureStorageException(
                        "SECURE_STORAGE_KEY_UNAVAILABLE");
            }
            existingKey = keys.getOrCreate();
        }
        String ciphertext =
                cipher.encrypt(existingKey, value);
        // A false return from the store is raised as SECURE_STORAGE_WRITE_FAILED rather than
        // ignored.
        if (!store.put(key, ciphertext)) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_WRITE_FAILED");
        }
    }

    synchronized void remove(String key)
            throws RivalcrestSecureStorageException {
        // Removal needs no key, so entries can still be deleted after the key is lost.
        if (!store.remove(key)) {
            throw new RivalcrestSecureStorageException(
                    "SECURE_STORAGE_WRITE_FAILED");
        }
    }
}
