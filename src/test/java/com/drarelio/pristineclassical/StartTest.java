package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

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
    }

    @Test
    public void aSavedKeyLoadsThePlayerPageAtTheNextStart() {
        page.setAPIKey("key-1");
        assertEquals("key-1", page.getAPIKey());
        startActivity();
        assertEquals("https://player.example/mobile", shadowOf(webView).getLastLoadedUrl());

        page.forgetAPIKey();
        assertEquals("", page.getAPIKey());
        startActivity();
        assertEquals("https://www.shop.example/pages/player-auth?mode=mobile", shadowOf(webView).getLastLoadedUrl());
    }
}
