/*
 * Configures a device reached over its own hotspot through HTTP calls to its base URL: a status
 * check, a network scan, saving network credentials, and resetting them. All requests run on one
 * background thread, so they queue and finish in the order they were started. Each result is
 * posted back to the main thread before any view is touched. The scan fills wifiSsidList, whose
 * slot 0 always holds a header or hint rather than a network. Saving reads the chosen row back out
 * of that list and strips the icon and signal text the scan added. A successful status check
 * starts a scan by itself while the list holds only that first slot.
 */
package com.melnonix.mscharging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigWifiActivity extends AppCompatActivity {

    /**
     * Read once when the class loads, and the esp.base.url system property replaces the default.
     * Endpoint paths are appended directly, so a value ending in a slash would produce a doubled
     * slash such as "//status".
     */
    private static final String ESP_BASE_URL = System.getProperty("esp.base.url", "http://192.168.4.1");
    private static final int PERMISSION_REQ_CODE = 101;

    // Executors untuk operasi HTTP non-blocking
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Worker threads hand every HTTP result to this main-thread handler, because views may only be
     * changed on the UI thread. With the single-thread executor above, a scan tapped while a
     * status check is still waiting on its timeout starts only after that check ends.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // UI Components
    private MaterialButton btnBackToMain, btnCheckStatus, btnScanWifi, btnSaveWifi, btnResetWifi;
    private TextView tvEspStatus, tvEspInfo;
    private Spinner spinnerWifi;
    private ProgressBar progressBarScan;
    private CheckBox cbManualSsid, cbShowPass;
    private EditText etManualSsid, etWifiPass, etAuthKey;

    private ArrayAdapter<String> wifiAdapter;
    /**
     * Backing list of the spinner adapter. The adapter reads this same object, so every clear or
     * add must be followed by notifyDataSetChanged before the spinner shows it. Index 0 never
     * holds a network.
     */
    private final List<String> wifiSsidList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi);

        // Views must be bound before listeners attach and before checkEspStatus writes to
        // tvEspStatus. The permission request is asynchronous, so the status check starts without
        // waiting for the user's answer.
        initViews();
        setupListeners();
        checkPermissions();

        // Otomatis periksa status ESP saat dibuka
        checkEspStatus();
    }

    private void initViews() {
        btnBackToMain  = findViewById(R.id.btnBackToMain);
        tvEspStatus    = findViewById(R.id.tvEspStatus);
        tvEspInfo      = findViewById(R.id.tvEspInfo);
        btnCheckStatus = findViewById(R.id.btnCheckStatus);
        btnScanWifi    = findViewById(R.id.btnScanWifi);
        btnSaveWifi    = findViewById(R.id.btnSaveWifi);
        btnResetWifi   = findViewById(R.id.btnResetWifi);
        progressBarScan = findViewById(R.id.progressBarScan);

        spinnerWifi    = findViewById(R.id.spinnerWifi);
        cbManualSsid   = findViewById(R.id.cbManualSsid);
        cbShowPass     = findViewById(R.id.cbShowPass);
        etManualSsid   = findViewById(R.id.etManualSsid);
        etWifiPass     = findViewById(R.id.etWifiPass);
        etAuthKey      = findViewById(R.id.etAuthKey);

        // Inisialisasi adapter Spinner
        wifiSsidList.add("-- Klik 'Pindai WiFi' untuk mencari --");
        // Wraps wifiSsidList itself rather than a copy, which is why scanWifiNetworks can edit the
        // list in place.
        wifiAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, wifiSsidList);
        spinnerWifi.setAdapter(wifiAdapter);
    }

    private void setupListeners() {
        // Only the back button is guarded, so the layout may leave it out. Any other missing view
        // would fail at the listener calls below.
        if (btnBackToMain != null) {
            btnBackToMain.setOnClickListener(v -> finish());
        }

        btnCheckStatus.setOnClickListener(v -> checkEspStatus());
        btnScanWifi.setOnClickListener(v -> scanWifiNetworks());

        // Toggle input SSID manual vs spinner
        cbManualSsid.setOnCheckedChangeListener((btn, isChecked) -> {
            // Exactly one SSID source is visible at a time. saveWifiCredentials chooses which one
            // to read from the checkbox state, not from visibility.
            etManualSsid.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            spinnerWifi.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });

        // Toggle visibilitas password
        cbShowPass.setOnCheckedChangeListener((btn, isChecked) -> {
            int inputType = isChecked
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Changing the input type moves the cursor to the start, so the next line puts it back
            // at the end of the text.
            etWifiPass.setInputType(inputType);
            etWifiPass.setSelection(etWifiPass.getText().length());
        });

        btnSaveWifi.setOnClickListener(v -> saveWifiCredentials());
        btnResetWifi.setOnClickListener(v -> confirmResetWifi());
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ_CODE);
        }
    }

    // ===== PERIKSA KONEKSI & STATUS ESP =====
    private void checkEspStatus() {
        tvEspStatus.setText("🟡 Memeriksa koneksi ke ESP (192.168.4.1)...");
        tvEspStatus.setTextColor(0xFFFBBF24);

        executor.execute(() -> {
            // The same 2.5-second limit applies separately to connecting and to reading. A dead
            // link can therefore take up to about 5 seconds before null comes back. Any non-200
            // code also yields null.
            String response = httpGet(ESP_BASE_URL + "/status", 2500);
            mainHandler.post(() -> {
                if (response != null) {
                    try {
                        // A body that is not a JSON object throws and is reported as an invalid
                        // response. Missing keys fall back to the given defaults and do not fail.
                        JSONObject json = new JSONObject(response);
                        String devId = json.optString("device_id", "Unknown");
                        String loc = json.optString("base_lokasi", "Unknown");
                        boolean conn = json.optBoolean("connected", false);
                        String customSsid = json.optString("custom_ssid", "");

                        tvEspStatus.setText("🟢 Terhubung ke ESP (" + loc + ")");
                        tvEspStatus.setTextColor(0xFF10B981);

                        // The "connected" flag picks between two status wordings, and the
                        // registered SSID line is appended only when custom_ssid is non-empty.
                        String info = "Device ID: " + devId + "\nStatus WiFi: " + (conn ? "Terhubung ke Internet" : "Hotspot Config Aktif");
                        if (!customSsid.isEmpty()) {
                            info += "\nWiFi Terdaftar: " + customSsid;
                        }
                        tvEspInfo.setText(info);

                        Toast.makeText(this, "Berhasil terhubung ke ESP!", Toast.LENGTH_SHORT).show();

                        // Pindai WiFi otomatis jika daftar belum pernah diisi
                        if (wifiSsidList.size() <= 1) {
                            scanWifiNetworks();
                        }
                    } catch (Exception e) {
                        setEspOfflineStatus("Format data respon ESP tidak valid.");
                    }
                } else {
                    setEspOfflineStatus("Gagal terhubung ke 192.168.4.1. Pastikan WiFi HP sudah terhubung ke hotspot DAVIGO_CFG_... / MULTIGO_CFG_...");
                }
            });
        });
    }

    /**
     * Shared by both failure paths of the status check. The reason goes into tvEspInfo, replacing
     * any device details shown earlier.
     */
    private void setEspOfflineStatus(String msg) {
        tvEspStatus.setText("🔴 Belum Terhubung ke Hotspot ESP");
        tvEspStatus.setTextColor(0xFFEF4444);
        tvEspInfo.setText(msg);
    }

    // ===== CARI JARINGAN WIFI (SCAN ENDPOINT) =====
    private void scanWifiNetworks() {
        // The scan button stays disabled until the reply is handled, so repeated taps cannot queue
        // several 8-second scans. The first lines of the posted block restore both the button and
        // the progress bar on every outcome.
        progressBarScan.setVisibility(View.VISIBLE);
        btnScanWifi.setEnabled(false);

        executor.execute(() -> {
            String response = httpGet(ESP_BASE_URL + "/scan", 8000);
            mainHandler.post(() -> {
                progressBarScan.setVisibility(View.GONE);
                btnScanWifi.setEnabled(true);

                if (response != null) {
                    try {
                        // The body must be a JSON array. If parsing fails here, the exception is
                        // thrown before clear, so the previous entries stay.
                        JSONArray wifiArray = new JSONArray(response);
                        wifiSsidList.clear();
                        if (wifiArray.length() == 0) {
                            wifiSsidList.add("-- Tidak ada WiFi terdeteksi --");
                        } else {
                            // The header row at slot 0 carries the count. For example, 3 networks
                            // give a list of size 4, and spinner position 2 is the second network.
                            wifiSsidList.add("-- Pilih WiFi yang Ditemukan (" + wifiArray.length() + ") --");
                            for (int i = 0; i < wifiArray.length(); i++) {
                                JSONObject obj = wifiArray.getJSONObject(i);
                                String ssid = obj.optString("ssid", "");
                                // The defaults apply when keys are missing: rssi -100, and secure
                                // true (so the closed-lock icon is used). An entry without "ssid"
                                // becomes a row with only an icon and signal. For ssid "Home",
                                // rssi -60 and secure true, the row reads "🔒 Home  (-60 dBm)". The
                                // two spaces before "(" are what saveWifiCredentials cuts on.
                                int rssi = obj.optInt("rssi", -100);
                                boolean secure = obj.optBoolean("secure", true);
                                String lock = secure ? "🔒 " : "🔓 ";
                                wifiSsidList.add(lock + ssid + "  (" + rssi + " dBm)");
                            }
                        }
                        wifiAdapter.notifyDataSetChanged();
                        // The toast count is the array length, so an empty result reports 0 after
                        // the no-networks row is added.
                        Toast.makeText(this, "Ditemukan " + wifiArray.length() + " jaringan WiFi", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "Gagal memproses data WiFi: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // On a failed request the list and spinner keep whatever they showed before.
                    Toast.makeText(this, "Gagal memindai WiFi. Pastikan koneksi ke ESP aktif.", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // ===== SIMPAN KREDENSIAL WIFI KE ESP =====
    private void saveWifiCredentials() {
        String ssid = "";
        if (cbManualSsid.isChecked()) {
            ssid = etManualSsid.getText().toString().trim();
        } else {
            // Position 0 is the header or hint row, so it counts as no selection. This holds even
            // when a scan found nothing.
            int pos = spinnerWifi.getSelectedItemPosition();
            if (pos <= 0 || wifiSsidList.isEmpty()) {
                Toast.makeText(this, "Silakan pilih salah satu SSID dari daftar atau centang Input Manual!", Toast.LENGTH_LONG).show();
                return;
            }
            String selectedItem = wifiSsidList.get(pos);
            // Ekstrak nama SSID murni dari teks spinner (menghilangkan ikon gembok/sinyal)
            ssid = selectedItem.replaceFirst("^[🔒🔓]\\s*", "");
            if (ssid.contains("  (")) {
                ssid = ssid.substring(0, ssid.indexOf("  (")).trim();
            }
        }

        // Catches a manual entry made only of spaces, since it was trimmed above. It also catches
        // a scanned row whose ssid was empty.
        if (ssid.isEmpty()) {
            Toast.makeText(this, "Nama SSID WiFi tidak boleh kosong!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The password may be empty and is sent as-is, surrounding spaces included.
        String password = etWifiPass.getText().toString();
        // The auth key is trimmed, unlike the password, so spaces around it are never sent.
        String authKey = etAuthKey.getText().toString().trim();

        if (authKey.isEmpty()) {
            Toast.makeText(this, "Password Otorisasi Sistem wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks a second save while this one is queued or in flight. Both posted blocks below
        // restore the button and its label.
        btnSaveWifi.setEnabled(false);
        btnSaveWifi.setText("Menyimpan...");

        final String finalSsid = ssid;
        executor.execute(() -> {
            try {
                // Each value is URL-encoded as UTF-8, so "&", "=" and spaces in an SSID or
                // password cannot split the form fields. For example, "a b&c" is sent as
                // "a+b%26c".
                String encSsid = URLEncoder.encode(finalSsid, "UTF-8");
                String encPass = URLEncoder.encode(password, "UTF-8");
                String encAuth = URLEncoder.encode(authKey, "UTF-8");
                String postData = "ssid=" + encSsid + "&password=" + encPass + "&auth_key=" + encAuth;

                // A non-null reply may also be an error body, since httpPost reads the error
                // stream for 4xx and 5xx codes.
                String response = httpPost(ESP_BASE_URL + "/save", postData, 5000);

                mainHandler.post(() -> {
                    btnSaveWifi.setEnabled(true);
                    btnSaveWifi.setText("💾 Simpan & Hubungkan ke WiFi");

                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.optString("status", "");
                            // Only a status of "success", ignoring case, counts as saved. Any
                            // other JSON shows its "message" field, or the fallback text when that
                            // field is absent.
                            if ("success".equalsIgnoreCase(status)) {
                                new AlertDialog.Builder(this)
                                        .setTitle("⚡ Berhasil Disimpan!")
                                        .setMessage("Kredensial WiFi [" + finalSsid + "] berhasil dikirim dan disimpan ke memori ESP.\n\nESP sekarang sedang mencoba menyambungkan ke jaringan baru.")
                                        .setPositiveButton("OK", null)
                                        .show();
                            } else {
                                String msg = json.optString("message", "Gagal menyimpan.");
                                new AlertDialog.Builder(this)
                                        .setTitle("Gagal")
                                        .setMessage(msg)
                                        .setPositiveButton("Tutup", null)
                                        .show();
                            }
                        } catch (Exception e) {
                            // A reply that is not JSON is shown raw in a long toast.
                            Toast.makeText(this, "Respon: " + response, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Tanpa respon: koneksi dianggap terputus karena ESP beralih ke jaringan baru
                        new AlertDialog.Builder(this)
                                .setTitle("Koneksi Terputus / Berhasil")
                                .setMessage("Perintah berhasil dikirim. ESP sedang beralih ke jaringan baru.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            } catch (Exception e) {
                // Reached when encoding throws. The button is restored here, because the posted
                // block above never runs on this path.
                mainHandler.post(() -> {
                    btnSaveWifi.setEnabled(true);
                    btnSaveWifi.setText("💾 Simpan & Hubungkan ke WiFi");
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // ===== RESET WIFI TERSIMPAN =====
    private void confirmResetWifi() {
        new AlertDialog.Builder(this)
                .setTitle("Reset Pengaturan WiFi?")
                .setMessage("Tindakan ini akan menghapus custom WiFi yang tersimpan di ESP dan mengembalikan ke daftar WiFi bawaan.")
                .setPositiveButton("Ya, Reset", (d, w) -> {
                    // The auth key is read when the user confirms, so edits made while the dialog
                    // was open are included. It is not checked for emptiness here.
                    String authKey = etAuthKey.getText().toString().trim();
                    executor.execute(() -> {
                        try {
                            // Single form field, encoded the same way as in saveWifiCredentials.
                            String postData = "auth_key=" + URLEncoder.encode(authKey, "UTF-8");
                            String response = httpPost(ESP_BASE_URL + "/reset", postData, 5000);
                            // No answer, or any status but "success", is a failure that shows the
                            // device's "message".
                            if (response == null) throw new Exception("Tidak ada respon dari ESP.");
                            // A body that is not JSON throws here as well. It ends in the failure
                            // toast with the parser's message.
                            JSONObject json = new JSONObject(response);
                            // When the device gives no "message", the raw reply becomes the error
                            // text.
                            if (!"success".equalsIgnoreCase(json.optString("status", ""))) throw new Exception(json.optString("message", response));
                            mainHandler.post(() -> Toast.makeText(this, "Pengaturan WiFi ESP telah di-reset ke default!", Toast.LENGTH_LONG).show());
                        } catch (Exception e) {
                            mainHandler.post(() -> Toast.makeText(this, "Gagal reset: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                        }
                    });
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    // ===== UTILITAS JAVA HTTP CONNECTION (TANPA DEPENDENSI EXTERNAL) =====
    private String httpGet(String urlStr, int timeoutMs) {
        // Returns the body only for HTTP 200. Any other code, a timeout, or an unreachable host
        // returns null, which every caller treats as an unreachable device. The finally block
        // disconnects on every path, including the early return.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            }
        } catch (Exception e) {
            // TIMEOUT / OFFLINE
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private String httpPost(String urlStr, String postData, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Required before writing a request body. The Content-Type header tells the device to
            // parse the body as form fields.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] outputInBytes = postData.getBytes(StandardCharsets.UTF_8);
            // The declared length must be the UTF-8 byte count, not the character count. For
            // example, "ssid=é" is 6 characters but 7 bytes.
            conn.setFixedLengthStreamingMode(outputInBytes.length);

            // The stream is closed before getResponseCode, so the whole body has been sent before
            // the status is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(outputInBytes);
            }

            // Codes 200 to 399 read the normal stream, and 4xx and 5xx read the error stream. This
            // lets a device's JSON error message reach the caller. getErrorStream may return null,
            // in which case readStream returns null too.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_OK && conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                return readStream(conn.getInputStream());
            } else {
                return readStream(conn.getErrorStream());
            }
        } catch (Exception e) {
            // Koneksi gagal atau terputus: kembalikan null
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Joins lines with '\n' and trims the result, which normalizes line endings and removes the
     * trailing newline. For example, "{\"status\":\"success\"}\r\n" becomes
     * "{\"status\":\"success\"}". Returns null for a null stream or a read error. Closing the
     * reader also closes the stream.
     */
    private String readStream(InputStream is) {
        if (is == null) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine).append('\n');
            }
            return response.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }
}
