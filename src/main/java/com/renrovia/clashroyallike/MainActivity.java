/*
 * Starts the Capacitor bridge screen; the secure storage plugin is registered before
 * super.onCreate so the bridge includes it.
 */
package com.renrovia.clashroyallike;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(RivalcrestSecureStoragePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
