/*
 * Starts the Capacitor web app screen with a no-action-bar theme, the TCP printer plugin, and
 * edge-to-edge drawing.
 */
package com.torreza.app;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        registerPlugin(TcpPrinterPlugin.class);
        EdgeToEdge.enable(this);
        // Called last so the theme and plugin are already set when the bridge is built.
        super.onCreate(savedInstanceState);
    }
}
