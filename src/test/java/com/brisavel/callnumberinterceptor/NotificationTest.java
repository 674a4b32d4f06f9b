package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestCase {

    private String text(android.app.Notification notification) {
        return notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void oneNotificationPerNumberThatOpensTheMainScreen() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        Notification.show(app, "600111222", false);
        Notification.show(app, "600111222");
        Notification.show(app, "600333444", false);

        assertEquals(2, notifications.size());
        android.app.Notification blocked = notifications.getNotification("600111222".hashCode());
        assertEquals("Call from 600111222 blocked", text(blocked));
        assertEquals("Call from 600333444: blocking is disabled",
                text(notifications.getNotification("600333444".hashCode())));

        Intent tap = shadowOf(blocked.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
