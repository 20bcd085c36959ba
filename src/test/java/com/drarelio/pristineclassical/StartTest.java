/*
 * Checks start-up: the sign-in page opens with the bridge attached, and the foreground
 * notification appears. The Wi-Fi lock is held until the activity is destroyed. A saved API key
 * makes the next start open the player page, and a forgotten key returns to sign-in.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppHost {

    @Test
    public void opensTheSignInPageWithTheBridgeAndStartsTheForegroundService() {
        assertEquals("https://www.shop.example/pages/player-auth?mode=mobile", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(page);
        assertNotNull(activity.getSupportActionBar());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Pristine Streaming", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to open app", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("exit", notification.actions[0].title);

        // The lock is read from the activity's private field by reflection.
        WifiManager.WifiLock lock = ReflectionHelpers.getField(activity, "mWifiLock");
        assertTrue(lock.isHeld());
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aSavedKeyLoadsThePlayerPageAtTheNextStart() {
        page.setAPIKey("key-1");
        assertEquals("key-1", page.getAPIKey());
        // startActivity builds a fresh activity, whose first page load reflects the saved key.
        startActivity();
        assertEquals("https://player.example/mobile", shadowOf(webView).getLastLoadedUrl());

        page.forgetAPIKey();
        // A forgotten key reads back as an empty string.
        assertEquals("", page.getAPIKey());
        startActivity();
        assertEquals("https://www.shop.example/pages/player-auth?mode=mobile", shadowOf(webView).getLastLoadedUrl());
    }
}
