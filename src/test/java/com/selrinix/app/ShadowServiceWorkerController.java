/*
 * A Robolectric shadow that supplies a ServiceWorkerController, so Capacitor's Bridge can call
 * getInstance under test. The returned controller gives null for its settings and ignores any
 * client that is set.
 */
package com.selrinix.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's ServiceWorkerController, which Robolectric lacks and Capacitor's Bridge calls. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
