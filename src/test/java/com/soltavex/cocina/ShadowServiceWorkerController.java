/*
 * Replaces ServiceWorkerController.getInstance with a bare controller so the bridge can start
 * under Robolectric. Every call builds a new anonymous instance that keeps nothing.
 */
package com.soltavex.cocina;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * throws. Capacitor's bridge only sets a client on it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object is returned, and the client passed below is dropped without
                // being stored.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
