/*
 * Exposes get, set and remove to JavaScript as the RivalcrestSecureStorage Capacitor plugin. Each
 * method validates its arguments, delegates to the storage created in load, and resolves or
 * rejects the call once. Storage exceptions reject with their own code, and any other runtime
 * failure rejects with SECURE_STORAGE_UNAVAILABLE.
 */
package com.renrovia.clashroyallike;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "RivalcrestSecureStorage")
public class RivalcrestSecureStoragePlugin extends Plugin {
    /**
     * Set in load; the methods below assume it is non-null.
     */
    private RivalcrestSecureStorage storage;

    @Override
    public void load() {
        storage = new RivalcrestSecureStorage(getContext());
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = requireString(call, "key");
        if (key == null) {
            return;
        }
        try {
            String value = storage.get(key);
            JSObject result = new JSObject();
            // A missing value is sent as JSON null, so JavaScript receives value: null instead of
            // an absent field.
            result.put("value", value == null ? JSONObject.NULL : value);
            call.resolve(result);
        } catch (RivalcrestSecureStorageException error) {
            reject(call, error);
        } catch (RuntimeException error) {
            call.reject(
                    "Secure storage is unavailable.",
                    "SECURE_STORAGE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = requireString(call, "key");
        // Empty values are rejected as well, so stored strings are never empty. A call already
        // rejected for its key is not checked again.
        String value = key == null ? null : requireString(call, "value");
        if (key == null || value == null) {
            return;
        }
        try {
            storage.set(key, value);
            call.resolve();
        } catch (RivalcrestSecureStorageException error) {
            reject(call, error);
        } catch (RuntimeException error) {
            call.reject(
                    "Secure storage is unavailable.",
                    "SECURE_STORAGE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = requireString(call, "key");
        if (key == null) {
            return;
        }
        try {
            storage.remove(key);
            call.resolve();
        } catch (RivalcrestSecureStorageException error) {
            reject(call, error);
        } catch (RuntimeException error) {
            call.reject(
                    "Secure storage is unavailable.",
                    "SECURE_STORAGE_UNAVAILABLE");
        }
    }

    /**
     * Rejects the call with INVALID_ARGUMENT and returns null when the field is missing or empty.
     * Callers must return on null, because the call is already settled.
     */
    private static String requireString(PluginCall call, String name) {
        String value = call.getString(name);
        if (value == null || value.length() == 0) {
            call.reject(
                    "A non-empty " + name + " is required.",
                    "INVALID_ARGUMENT");
            return null;
        }
        return value;
    }

    private static void reject(
            PluginCall call,
            RivalcrestSecureStorageException error
    ) {
        // Only the exception's code reaches JavaScript; the cause stays on the native side.
        call.reject("Secure storage operation failed.", error.code);
    }
}
