/*
 * Runs without an Android runtime and checks that the engine does not report a write as done when
 * storage refuses it. The engine is built on a ciphertext store whose put and remove always return
 * false, and on a key source that returns one fresh AES key. Both set and remove must turn those
 * false results into a RivalcrestSecureStorageException with code SECURE_STORAGE_WRITE_FAILED.
 */
package com.renrovia.clashroyallike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class RivalcrestSecureStorageEngineTest {
    /** A store whose writes never persist, as a failed SharedPreferences commit reports. */
    private static final class FailingStore
            implements RivalcrestSecureStorageEngine.CiphertextStore {
        @Override
        public String get(String key) {
            return null;
        }

        @Override
        public boolean put(String key, String value) {
            return false;
        }

        @Override
        public boolean remove(String key) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    @Test
    public void writesThatDoNotPersistAreReported() throws Exception {
        // A plain JCE AES key is returned by both KeyAccess methods, so a key is always present
        // and the only thing that can fail is the store.
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        RivalcrestSecureStorageEngine engine = new RivalcrestSecureStorageEngine(
                new FailingStore(),
                new RivalcrestSecureStorageEngine.KeyAccess() {
                    @Override
                    public SecretKey getExisting() {
                        return key;
                    }

                    @Override
                    public SecretKey getOrCreate() {
                        return key;
                    }
                });

        // assertThrows returns the thrown exception, so its code field can be checked directly.
        assertEquals("SECURE_STORAGE_WRITE_FAILED", assertThrows(
                RivalcrestSecureStorageException.class, () -> engine.set("k", "v")).code);
        assertEquals("SECURE_STORAGE_WRITE_FAILED", assertThrows(
                RivalcrestSecureStorageException.class, () -> engine.remove("k")).code);
    }
}
