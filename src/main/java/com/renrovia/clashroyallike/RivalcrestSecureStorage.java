/*
 * Connects the storage engine to Android. Ciphertexts live in a private SharedPreferences file,
 * and the AES key lives in the Android Keystore under a fixed alias. get, set and remove only
 * delegate to the engine, which decides when a key may be created. The preferences adapter commits
 * each write synchronously and reports success as a boolean. The keystore adapter returns null
 * when the alias is absent, or generates a 256-bit AES-GCM key when asked to create one.
 */
package com.renrovia.clashroyallike;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class RivalcrestSecureStorage {
    /**
     * Both names locate data already on the device; renaming either leaves earlier ciphertexts or
     * the key under the old name, out of reach of get.
     */
    static final String PREFERENCES_NAME =
            "rivalcrest_secure_storage_v1";
    static final String KEY_ALIAS =
            "com.renrovia.clashroyallike.secure-storage.v1";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private final RivalcrestSecureStorageEngine engine;

    RivalcrestSecureStorage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        engine = new RivalcrestSecureStorageEngine(
                new SharedPreferencesCiphertextStore(preferences),
                new AndroidKeystoreKeyAccess());
    }

    String get(String key) throws RivalcrestSecureStorageException {
        return engine.get(key);
    }

    void set(String key, String value)
            throws RivalcrestSecureStorageException {
        engine.set(key, value);
    }

    void remove(String key) throws RivalcrestSecureStorageException {
        engine.remove(key);
    }

    private static final class SharedPreferencesCiphertextStore
            implements RivalcrestSecureStorageEngine.CiphertextStore {
        private final SharedPreferences preferences;

        SharedPreferencesCiphertextStore(
                SharedPreferences preferences
        ) {
            this.preferences = preferences;
        }

        @Override
        public String get(String key) {
            // Returns null when the entry was never written, which the engine treats as no stored
            // value.
            return preferences.getString(key, null);
        }

        @Override
        public boolean put(String key, String value) {
            // commit writes synchronously and returns false on failure, which lets the engine
            // raise SECURE_STORAGE_WRITE_FAILED.
            return preferences.edit().putString(key, value).commit();
        }

        @Override
        public boolean remove(String key) {
            return preferences.edit().remove(key).commit();
        }

        @Override
        public boolean isEmpty() {
            // Counts every entry in this preferences file; the engine uses it to tell a first use
            // apart from a lost key.
            return preferences.getAll().isEmpty();
        }
    }

    private static final class AndroidKeystoreKeyAccess
            implements RivalcrestSecureStorageEngine.KeyAccess {
        @Override
        public SecretKey getExisting()
                throws RivalcrestSecureStorageException {
            try {
                KeyStore keyStore = loadKeyStore();
                // A missing alias is not an error: null tells the engine that no key exists yet.
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    return null;
                }
                // Keystore secret keys take no password, hence null.
                Key key = keyStore.getKey(KEY_ALIAS, null);
                // An entry under the alias that is not a secret key cannot serve for AES, so it is
                // reported as unavailable rather than replaced.
                if (!(key instanceof SecretKey)) {
                    throw new RivalcrestSecureStorageException(
                            "SECURE_STORAGE_KEY_UNAVAILABLE");
                }
                return (SecretKey) key;
            } catch (GeneralSecurityException error) {
                throw new RivalcrestSecureStorageException(
                        "SECURE_STORAGE_KEY_INVALIDATED", error);
            }
        }

        @Override
        public SecretKey getOrCreate()
                throws RivalcrestSecureStorageException {
            // Reuses the key when it is present, so repeated calls keep a single key under the
            // alias.
            SecretKey existing = getExisting();
            if (existing != null) {
                return existing;
            }
            try {
                KeyGenerator generator =
                        KeyGenerator.getInstance(
                                KeyProperties.KEY_ALGORITHM_AES,
                                ANDROID_KEY_STORE);
                // Limits the key to GCM without padding, matching the cipher's transformation.
                // Because randomized encryption is required, the IV comes from the keystore at
                // encrypt time rather than from the caller.
                generator.init(
                        new KeyGenParameterSpec.Builder(
                                KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(
                                        KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(true)
                                .setKeySize(256)
                                .build());
                // generateKey stores the new key in the Android Keystore under the alias, so later
                // getExisting calls find it.
                return generator.generateKey();
            } catch (GeneralSecurityException error) {
                throw new RivalcrestSecureStorageException(
                        "SECURE_STORAGE_KEYSTORE_UNAVAILABLE", error);
            }
        }

        private static KeyStore loadKeyStore()
                throws GeneralSecurityException {
            KeyStore keyStore =
                    KeyStore.getInstance(ANDROID_KEY_STORE);
            try {
                // The Android Keystore must be loaded with null before use; its IOException is
                // wrapped so callers handle a single exception type.
                keyStore.load(null);
            } catch (IOException error) {
                throw new GeneralSecurityException(error);
            }
            return keyStore;
        }
    }
}
