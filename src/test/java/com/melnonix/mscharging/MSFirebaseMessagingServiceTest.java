/*
 * Robolectric tests call MSFirebaseMessagingService's callbacks directly, then read what it
 * stored, broadcast and posted through the shadow NotificationManager. The post helper clears
 * earlier notifications first, so the notification it returns belongs to the message just given;
 * extra turns a missing extra into the text 'null' instead of failing.
 */
package com.melnonix.mscharging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSFirebaseMessagingServiceTest {

    /**
     * JUnit makes a fresh test instance per method, so each test gets its own service and manager.
     */
    private final MSFirebaseMessagingService service = Robolectric.setupService(MSFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    /** Clears the earlier notifications, hands the service the message and returns what it posted. */
    private Notification post(RemoteMessage message) {
        manager.cancelAll();
        service.onMessageReceived(message);
        // get(0) throws if the message posted no notification.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String extra(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void newTokenIsStoredAndBroadcastToThisApp() {
        // The token is stored under the keys MainActivity reads in onStart, and the broadcast is
        // limited to this package and carries it as the 'token' extra that MainActivity's receiver
        // reads.
        service.onNewToken("tok-1");
        assertEquals("tok-1", service.getSharedPreferences(MSFirebaseMessagingService.PREFS_NAME, 0)
                .getString(MSFirebaseMessagingService.KEY_FCM_TOKEN, null));
        Intent sent = shadowOf(service.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MSFirebaseMessagingService.ACTION_TOKEN_UPDATED, sent.getAction());
        assertEquals(service.getPackageName(), sent.getPackage());
        assertEquals("tok-1", sent.getStringExtra("token"));
    }

    @Test
    public void chargingDataPostsTheReceiptThatOpensMainActivity() {
        // A full data message: with no end time the receipt shows '-' for it, the subtext joins
        // location and trx_no, and tapping opens MainActivity with trx_no as an extra.
        Notification n = post(new RemoteMessage.Builder("to").addData("jam_mulai", "08:00")
                .addData("pemakaian_kwh", "3 kWh").addData("biaya", "Rp 5.000").addData("lokasi_port", "Depok P1")
                .addData("trx_no", "T001").addData("no_pol", "B 1 XY").build());

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(service.getString(R.string.fcm_channel_id), n.getChannelId());
        assertEquals(service.getString(R.string.fcm_channel_name), manager.getNotificationChannel(n.getChannelId()).getName());
        assertEquals("Depok P1 - TRX No:T001", extra(n, Notification.EXTRA_SUB_TEXT));
        assertEquals("Struk Digital: Depok P1 | Rp 5.000", extra(n, Notification.EXTRA_TEXT));
        assertEquals("🧾 STRUK DIGITAL CHARGING\n━━━━━━━━━━━━━━━━━━━━━━\nLokasi   : Depok P1\nNo. TRX  : T001 (B 1 XY)\n"
                + "──────────────────────\nMulai    : 08:00\nSelesai  : -\nPemakaian: 3 kWh\n──────────────────────\n"
                + "TOTAL BIAYA: Rp 5.000\nStatus   : SELESAI (LUNAS)\n━━━━━━━━━━━━━━━━━━━━━━\nTerima kasih atas kunjungan Anda!",
                extra(n, Notification.EXTRA_BIG_TEXT));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("T001", tap.getStringExtra("trx_no"));
    }

    @Test
    public void idTrxGivesTheNumberWithoutTrxNo() {
        // Without trx_no, id_trx supplies the number with a '#' in front: 42 becomes #42.
        Notification n = post(new RemoteMessage.Builder("to").addData("lokasi_port", "Depok P1").addData("id_trx", "42").build());
        assertEquals("Depok P1 - TRX No:#42", extra(n, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void notificationPayloadIsKeptUnlessDataOverridesIt() {
        Bundle payload = new Bundle();
        // The gcm.n.* entries make RemoteMessage carry a notification payload; its title and body
        // become the title and big text, and the subtext falls back to a fixed label.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Selesai");
        payload.putString("gcm.n.body", "Charging selesai");
        Notification n = post(new RemoteMessage(payload));
        assertEquals("Selesai", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Charging selesai", extra(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("Struk Digital Charging", extra(n, Notification.EXTRA_SUB_TEXT));

        // The same bundle gains data entries, so the notification payload is still present; the
        // data title and body win over it.
        payload.putString("title", "Judul data");
        payload.putString("body", "Isi data");
        payload.putString("jam_mulai", "08:00");
        n = post(new RemoteMessage(payload));
        assertEquals("Judul data", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Isi data", extra(n, Notification.EXTRA_BIG_TEXT));
    }
}
