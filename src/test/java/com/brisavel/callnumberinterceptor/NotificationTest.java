/*
 * Checks that notifications are kept per number, that their text depends on whether blocking was
 * on, and that tapping one opens MainActivity.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestCase {

    @Test
    public void oneNotificationPerNumberThatOpensTheMainScreen() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        Notification.show(app, "600111222", false);
        // The one-argument show replaces the earlier false one for the same number, and the final
        // text "blocked" shows that it means blocking was on.
        Notification.show(app, "600111222");
        Notification.show(app, "600333444", false);

        assertEquals(2, notifications.size());
        assertEquals("Call from 600111222 blocked", notificationText("600111222"));
        assertEquals("Call from 600333444: blocking is disabled", notificationText("600333444"));

        // The notification is found by the number's String.hashCode() as its id, which matches two
        // shows for one number leaving a single notification.
        Intent tap = shadowOf(notifications.getNotification("600111222".hashCode()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
