/*
 * Robolectric tests that launch MainActivity through its full lifecycle and check that the
 * Capacitor Bridge has the secure-storage plugin registered and has loaded the app's own URL into
 * its WebView. start is also reused by the plugin tests to get a running activity.
 */
package com.renrovia.clashroyallike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity as Android does, with a WebView package the Bridge can read. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // This must come before buildActivity, because setup() drives create, start and resume in
        // this one call, so the Bridge is built here.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startRegistersThePluginAndLoadsTheApp() {
        Bridge bridge = start().getBridge();

        assertTrue(bridge.getPlugin("RivalcrestSecureStorage").getInstance()
                instanceof RivalcrestSecureStoragePlugin);
        // Comparing with the shadow's last loaded URL proves that the app page was the final page
        // sent to the WebView.
        assertEquals(bridge.getAppUrl(),
                shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
