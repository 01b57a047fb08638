/*
 * Drives the secure-storage plugin end to end through the running Bridge. Each call posts a JSON
 * message to the WebView's androidBridge interface, waits for the plugin to finish and then for
 * its reply script, and parses that reply. Setup installs a fresh AndroidKeyStoreProvider before
 * the activity starts. The tests then read the SharedPreferences entries and Keystore aliases
 * directly to check set, get and remove, the argument checks, and the error codes for a lost key,
 * a broken envelope and an unreadable keystore.
 */
package com.renrovia.clashroyallike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Each job is driven as Capacitor's JavaScript drives it: a message to the bridge. */
@RunWith(RobolectricTestRunner.class)
public class RivalcrestSecureStoragePluginTest {
    private MainActivity activity;
    /**
     * The counter is incremented before each message, so ids start at 1 and each reply can be
     * matched to the call that caused it.
     */
    private int callbackId;

    @Before
    public void start() {
        // The device's platform provides the Android Keystore before any app code runs.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = MainActivityTest.start();
    }

    /** Posts the message that Capacitor's JavaScript sends and returns the bridge's reply. */
    private JSONObject call(String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        MessageHandler handler =
                (MessageHandler) webView.getJavascriptInterface("androidBridge");
        // options are spliced in as raw JSON text, so callers must pass a complete JSON object
        // literal.
        handler.postMessage("{\"callbackId\":\"" + ++callbackId
                + "\",\"pluginId\":\"RivalcrestSecureStorage\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // The plugin runs on the bridge's task thread and replies through the main looper.
        CountDownLatch latch = new CountDownLatch(1);
        // The latch task is queued on the task thread after the plugin call, so the countdown
        // means the call has finished.
        bridge.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Without idling, the reply would still be queued, and getLastEvaluatedJavascript would
        // return the script from an earlier call.
        shadowOf(Looper.getMainLooper()).idle();
        String script = webView.getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        // This strips the prefix and one trailing character: window.Capacitor.fromNative({...})
        // leaves {...}.
        JSONObject reply = new JSONObject(
                script.substring(prefix.length(), script.length() - 1));
        // Checking the id makes sure a stale reply left over from an earlier call cannot pass as
        // this call's reply.
        assertEquals(String.valueOf(callbackId), reply.getString("callbackId"));
        return reply;
    }

    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply;
    }

    private String rejected(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    private Object getValue(String key) throws Exception {
        // A missing entry comes back as JSON null, which shows up here as JSONObject.NULL, not as
        // Java null.
        return resolved("get", "{\"key\":\"" + key + "\"}").getJSONObject("data").get("value");
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(
                RivalcrestSecureStorage.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void setStoresAnEnvelopeThatGetDecrypts() throws Exception {
        JSONObject reply = resolved("set", "{\"key\":\"token\",\"value\":\"s3cret\"}");

        assertFalse(reply.has("data"));
        assertTrue(keyStore().containsAlias(RivalcrestSecureStorage.KEY_ALIAS));
        String envelope = preferences().getString("token", null);
        // The expected shape is a version tag of 1, then 24 hex digits (12 bytes), then a
        // non-empty hex body, separated by colons.
        assertTrue(envelope, envelope.matches("1:[0-9a-f]{24}:[0-9a-f]+"));
        assertFalse(envelope.contains("s3cret"));
        assertEquals("s3cret", getValue("token"));
    }

    @Test
    public void getOfAKeyNeverSetGivesNull() throws Exception {
        assertEquals(JSONObject.NULL, getValue("missing"));
    }

    @Test
    public void removeDeletesTheEntry() throws Exception {
        resolved("set", "{\"key\":\"token\",\"value\":\"s3cret\"}");

        resolved("remove", "{\"key\":\"token\"}");

        assertFalse(preferences().contains("token"));
        assertEquals(JSONObject.NULL, getValue("token"));
    }

    @Test
    public void missingOrEmptyArgumentsAreRejected() throws Exception {
        assertEquals("INVALID_ARGUMENT", rejected("get", "{}"));
        assertEquals("INVALID_ARGUMENT", rejected("set", "{\"key\":\"token\",\"value\":\"\"}"));
        // The rejected set must leave no entry behind.
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void aLostKeyLeavesValuesUnreadableButRemovable() throws Exception {
        resolved("set", "{\"key\":\"token\",\"value\":\"s3cret\"}");
        keyStore().deleteEntry(RivalcrestSecureStorage.KEY_ALIAS);

        assertEquals("SECURE_STORAGE_KEY_UNAVAILABLE", rejected("get", "{\"key\":\"token\"}"));
        // No new key is made over the stranded value.
        assertEquals("SECURE_STORAGE_KEY_UNAVAILABLE",
                rejected("set", "{\"key\":\"other\",\"value\":\"v\"}"));
        assertFalse(keyStore().containsAlias(RivalcrestSecureStorage.KEY_ALIAS));

        // remove still succeeds although the key is gone, which is how the stranded value is
        // cleared.
        resolved("remove", "{\"key\":\"token\"}");
        // With the store empty again, the next write makes a fresh key.
        resolved("set", "{\"key\":\"other\",\"value\":\"v\"}");
        assertEquals("v", getValue("other"));
    }

    @Test
    public void brokenEnvelopesAreReportedAsCorrupted() throws Exception {
        resolved("set", "{\"key\":\"token\",\"value\":\"s3cret\"}");
        String envelope = preferences().getString("token", null);
        String last = envelope.substring(envelope.length() - 1);
        // There are four corruptions: an unknown version tag, one extra trailing digit, non-hex
        // digits, and a changed last digit that keeps the hex valid, so that only decryption can
        // catch it.
        String[] broken = {
                "2" + envelope.substring(1),
                envelope + "0",
                envelope.substring(0, envelope.length() - 2) + "zz",
                envelope.substring(0, envelope.length() - 1) + ("0".equals(last) ? "1" : "0"),
        };
        for (String value : broken) {
            // commit writes synchronously, so the next get reads the broken value.
            preferences().edit().putString("token", value).commit();
            assertEquals(value, "SECURE_STORAGE_VALUE_CORRUPTED",
                    rejected("get", "{\"key\":\"token\"}"));
        }
    }

    @Test
    public void anUnreadableKeystoreIsReportedAsInvalidated() throws Exception {
        resolved("set", "{\"key\":\"token\",\"value\":\"s3cret\"}");
        // With no AndroidKeyStore provider, Keystore lookups fail, and the plugin must report this
        // as KEY_INVALIDATED, not as the KEY_UNAVAILABLE code used for a missing alias.
        Security.removeProvider("AndroidKeyStore");

        assertEquals("SECURE_STORAGE_KEY_INVALIDATED", rejected("get", "{\"key\":\"token\"}"));
    }
}
