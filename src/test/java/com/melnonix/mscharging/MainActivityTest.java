/*
 * Robolectric tests for MainActivity: the token line it shows from preferences and from the update
 * broadcast, the notification permission request, and the button to the WiFi screen.
 */
package com.melnonix.mscharging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String token(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvFcmToken)).getText().toString();
    }

    @Test
    public void showsTheStoredTokenThenTheBroadcastOne() {
        MainActivity activity = open();
        assertEquals("FCM Token:\nBelum ada token", token(activity));

        // commit() writes synchronously, so the second activity's onStart reads 'stored-1'.
        RuntimeEnvironment.getApplication().getSharedPreferences(MSFirebaseMessagingService.PREFS_NAME, 0)
                .edit().putString(MSFirebaseMessagingService.KEY_FCM_TOKEN, "stored-1").commit();
        activity = open();
        assertEquals("FCM Token:\nstored-1", token(activity));

        // The broadcast must name this package, and it is delivered only when the main looper is
        // idled, before the text changes.
        activity.sendBroadcast(new Intent(MSFirebaseMessagingService.ACTION_TOKEN_UPDATED)
                .setPackage(activity.getPackageName()).putExtra("token", "fresh-2"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("FCM Token:\nfresh-2", token(activity));
    }

    @Test
    public void asksToPostNotifications() {
        // The request is made only on Android 13 or later, so this holds only when the runner's
        // SDK level is at least that.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(open()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void buttonOpensTheWifiSetupScreen() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnConfigWifi).performClick();
        // The button starts ConfigWifiActivity; Robolectric records the intent instead of
        // launching it.
        assertEquals(ConfigWifiActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
