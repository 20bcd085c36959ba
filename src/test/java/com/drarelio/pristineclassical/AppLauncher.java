package com.drarelio.pristineclassical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.Menu;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, and prints what a user would see. Not a test: the plain
 * test run leaves it out; the README names its own command.
 */
public class AppLauncher extends AppHost {

    @Test
    public void start() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        System.out.println("Title:        " + activity.getTitle());
        System.out.println("Menu:        " + (shown.length() > 0 ? shown : " (none)"));
        System.out.println("Page loaded:  " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
