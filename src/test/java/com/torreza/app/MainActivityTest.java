/*
 * Boots MainActivity under Robolectric and checks that Capacitor's bridge starts with the
 * TcpPrinter plugin and loads its local start page. launch() first registers a WebView package
 * with ShadowWebView and then runs the activity's full lifecycle. TcpPrinterPluginTest reuses
 * launch() to build its own fixture. The nested shadow returns a ServiceWorkerController that does
 * nothing.
 */
package com.torreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a phone would, with Robolectric standing in for the phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The phone's part that Robolectric lacks: a service worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new anonymous controller, so no state carries over between
            // calls. Its settings come back null, and the client setter discards its argument.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Launches MainActivity on a phone whose WebView package Capacitor can read. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0";
        // This must be set before setup(), because setup() runs onCreate, and that is where the
        // bridge and its WebView are built.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, post-create, resume and visible in that order, so the bridge
        // already exists when get() returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithTheTcpPrinterPlugin() {
        MainActivity activity = launch();
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("TcpPrinter"));
        // Work queued on Robolectric's paused main looper runs only once the looper is drained, so
        // the loaded URL is read only after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
