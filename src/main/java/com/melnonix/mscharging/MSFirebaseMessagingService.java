/*
 * Handles Firebase Cloud Messaging callbacks for token refresh and incoming messages. A new token
 * is saved in private preferences under KEY_FCM_TOKEN and announced by a broadcast limited to this
 * app's package. An incoming message builds its title, subtext and body in three layers: built-in
 * defaults, then the notification payload, then data keys. When the data carries charging-session
 * fields, the body is replaced with a formatted receipt. showChargingNotification then posts the
 * result, with a tap action that opens MainActivity and carries every data entry as an extra.
 */
package com.melnonix.mscharging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MSFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MSCharging_FCM";
    /**
     * Public so other classes can read the stored token with these names and register for
     * ACTION_TOKEN_UPDATED.
     */
    public static final String PREFS_NAME = "mscharging_prefs";
    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String ACTION_TOKEN_UPDATED = "com.melnonix.mscharging.TOKEN_UPDATED";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed FCM Token received");
        
        // Simpan ke SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply writes to disk in the background. Readers in this process see the new value at
        // once through the in-memory preferences.
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();

        // Kirim broadcast di dalam aplikasi bahwa token telah diperbarui
        Intent intent = new Intent(ACTION_TOKEN_UPDATED);
        // Restricting the broadcast to this package keeps it inside the app. Receivers find the
        // token in the "token" extra.
        intent.setPackage(getPackageName());
        intent.putExtra("token", token);
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        String title = "⚡ Multigo Smart Charging";
        String subtext = "Struk Digital Charging";
        String body = "Proses charging kendaraan Anda telah selesai.";

        // Ambil judul/isi dari payload "notification" standar
        if (notification != null) {
            // Title and body are each replaced only when the payload value is non-null, so a
            // notification with only a title keeps the default body.
            title = notification.getTitle() != null ? notification.getTitle() : title;
            body = notification.getBody() != null ? notification.getBody() : body;
        }

        // Ekstrak data struk dari "data" payload jika tersedia
        if (data != null && !data.isEmpty()) {
            // Data keys override the notification payload. If both carry a title, the data one
            // wins. containsKey checks only that the key is present.
            if (data.containsKey("title")) title = data.get("title");
            if (data.containsKey("subtext")) subtext = data.get("subtext");
            if (data.containsKey("body")) body = data.get("body");

            // Jika data mentah tersedia, susun teks struk digital
            String jamMulai = data.get("jam_mulai");
            String jamSelesai = data.get("jam_selesai");
            String durasi = data.get("durasi");
            String pemakaian = data.get("pemakaian_kwh");
            String biaya = data.get("biaya");
            String lokasi = data.get("lokasi_port");
            // trx_no is preferred. Otherwise id_trx is prefixed with "#", so an id_trx of "42"
            // becomes "#42".
            String noTrx = data.get("trx_no") != null ? data.get("trx_no") : "#" + data.get("id_trx");
            String noPol = data.get("no_pol");

            if (lokasi != null) {
                // When a location is present, it overrides any subtext from the data. For example,
                // lokasi_port "Port 2" with trx_no "T-9" gives "Port 2 - TRX No:T-9".
                subtext = lokasi + " - TRX No:" + noTrx;
            }

            // The receipt replaces the body only when start time, energy used and cost are all
            // present. Otherwise the body from the earlier layers is kept. Location, plate and
            // duration lines are optional, and a missing end time is printed as "-".
            if (jamMulai != null && pemakaian != null && biaya != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("🧾 STRUK DIGITAL CHARGING\n");
                sb.append("━━━━━━━━━━━━━━━━━━━━━━\n");
                if (lokasi != null) sb.append("Lokasi   : ").append(lokasi).append("\n");
                sb.append("No. TRX  : ").append(noTrx);
                if (noPol != null) sb.append(" (").append(noPol).append(")");
                sb.append("\n");
                sb.append("──────────────────────\n");
                sb.append("Mulai    : ").append(jamMulai).append("\n");
                sb.append("Selesai  : ").append(jamSelesai != null ? jamSelesai : "-").append("\n");
                if (durasi != null) sb.append("Durasi   : ").append(durasi).append("\n");
                sb.append("Pemakaian: ").append(pemakaian).append("\n");
                sb.append("──────────────────────\n");
                sb.append("TOTAL BIAYA: ").append(biaya).append("\n");
                sb.append("Status   : SELESAI (LUNAS)\n");
                sb.append("━━━━━━━━━━━━━━━━━━━━━━\n");
                sb.append("Terima kasih atas kunjungan Anda!");
                body = sb.toString();
            }
        }

        // The collapsed notification line is built from data lokasi_port and biaya, not from this
        // body. The body appears only in the expanded big-text style.
        showChargingNotification(title, subtext, body, data);
    }

    private void showChargingNotification(String title, String subtext, String body, Map<String, String> data) {
        // The same id names the channel created below and the channel the builder posts to, so the
        // two must match.
        String channelId = getString(R.string.fcm_channel_id);

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already on top, it receives this intent through onNewIntent instead
        // of being recreated. Any activities above an existing instance are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Lampirkan parameter data ke Intent jika ingin ditangani MainActivity saat notifikasi diklik
        if (data != null) {
            // Every data entry becomes a string extra under its own key, so MainActivity can read
            // the same fields the receipt used.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // Tambahkan FLAG_IMMUTABLE agar aman pada Android 12+, dilengkapi FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Siapkan nada notifikasi standar Android
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Susun notifikasi
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setSubText(subtext)
                .setContentText("Struk Digital: " + (data != null && data.containsKey("lokasi_port") ? data.get("lokasi_port") : "Selesai") + " | " + (data != null && data.containsKey("biaya") ? data.get("biaya") : ""))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0, 300, 200, 300})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // From API 26 on, the channel's importance and vibration govern delivery. The builder's
        // priority, sound and vibration apply only on older versions.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Pembuatan Channel Notifikasi untuk Android 8.0 (API level 26) ke atas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every notification. Re-creating an existing channel does not reset its
            // importance or vibration, so the first creation fixes those settings.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.fcm_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(getString(R.string.fcm_channel_desc));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 300, 200, 300});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The id, like the PendingIntent request code above, comes from the current time cut
            // to an int. Notifications posted in different milliseconds therefore stack instead of
            // replacing each other. Distinct request codes also stop FLAG_UPDATE_CURRENT from
            // overwriting the extras of an earlier notification's tap action.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
        }
    }
}
