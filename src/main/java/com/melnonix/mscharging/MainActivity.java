package com.melnonix.mscharging;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher screen: shows the stored push token, follows the service's token updates while it is
 * open, and opens the WiFi setup screen.
 */
public class MainActivity extends AppCompatActivity {

    private TextView tvFcmToken;

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToken(intent.getStringExtra("token"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvFcmToken = findViewById(R.id.tvFcmToken);
        findViewById(R.id.btnConfigWifi).setOnClickListener(v ->
                startActivity(new Intent(this, ConfigWifiActivity.class)));

        // From Android 13 the service's receipts are shown only once the user allows notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showToken(getSharedPreferences(MSFirebaseMessagingService.PREFS_NAME, MODE_PRIVATE)
                .getString(MSFirebaseMessagingService.KEY_FCM_TOKEN, null));

        // The service sends the update to this package only, so the receiver needs no export.
        IntentFilter filter = new IntentFilter(MSFirebaseMessagingService.ACTION_TOKEN_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tokenReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tokenReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(tokenReceiver);
        super.onStop();
    }

    private void showToken(String token) {
        tvFcmToken.setText("FCM Token:\n" + (token != null ? token : "Belum ada token"));
    }
}
