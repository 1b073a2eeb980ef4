/*
 * Playing the host, start optionally passes a token and a data message to the push service and
 * prints the notifications. It then resolves the app's launch intent and opens each activity
 * through open, which builds it from the intent, settles it and prints its visible view tree.
 * settle is also used by ConfigWifiActivityTest, so changing its waiting rounds affects those
 * tests.
 */
package com.melnonix.mscharging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not part of the test suite: it plays the Android host's part under
 * Robolectric. Given -Dtoken it hands the push service a new token, given -Ddata (key=value pairs
 * split by ';') it hands the service one message and prints the notification that it posts. Then
 * it opens the launcher's activity, starts the activity that its button asks for, and prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MSFirebaseMessagingService service = Robolectric.setupService(MSFirebaseMessagingService.class);
        if (System.getProperty("token") != null) {
            service.onNewToken(System.getProperty("token"));
        }
        if (System.getProperty("data") != null) {
            RemoteMessage.Builder message = new RemoteMessage.Builder("mscharging@fcm.googleapis.com");
            // Pairs split at ';' and then at the first '=', so values may hold '='; keys and
            // values are trimmed, and a pair without '=' throws ArrayIndexOutOfBoundsException.
            // E.g. 'biaya=Rp 5.000; trx_no=T001' gives two entries.
            for (String pair : System.getProperty("data").split(";")) {
                String[] kv = pair.split("=", 2);
                message.addData(kv[0].trim(), kv[1].trim());
            }
            service.onMessageReceived(message.build());
            for (Notification n : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
                // Missing extras print as 'null' through string concatenation.
                System.out.println("== Notification\n" + n.extras.get(Notification.EXTRA_TITLE)
                        + "\n" + n.extras.get(Notification.EXTRA_SUB_TEXT)
                        + "\n" + n.extras.get(Notification.EXTRA_TEXT)
                        + "\n" + n.extras.get(Notification.EXTRA_BIG_TEXT));
            }
        }

        // Resolved from the manifest's launcher entry, so this follows whichever activity is
        // declared there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = open(launch);
        main.findViewById(R.id.btnConfigWifi).performClick();
        // The intent that the button started, which open then builds and prints.
        open(shadowOf(main).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent is passed to the controller so its extras reach the activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle(activity);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content));
        return activity;
    }

    /** Waits for the HTTP calls that the screen queued, and for the ones that their answers queue. */
    static void settle(Activity activity) throws Exception {
        // Three rounds: each waits for a no-op task queued behind the screen's HTTP work, then
        // runs the main looper, where a reply's handler may queue another call for the next round.
        for (int i = 0; i < 3; i++) {
            if (activity instanceof ConfigWifiActivity) {
                // Reads the activity's private executor field by reflection; renaming that field
                // makes this throw NoSuchFieldException.
                Field executor = ConfigWifiActivity.class.getDeclaredField("executor");
                executor.setAccessible(true);
                ((ExecutorService) executor.get(activity)).submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // Hidden views are skipped with their children, so only the visible one of the spinner and
        // the manual SSID field prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView comes before ViewGroup because it is one; its items print with '  > ' on the
        // selected row.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println((i == list.getSelectedItemPosition() ? "  > " : "    ") + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // CompoundButton is tested before Button because it extends Button; an empty field
            // prints its hint in parentheses.
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view instanceof Button ? "[button] " : "";
            System.out.println(mark + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
    }
}
