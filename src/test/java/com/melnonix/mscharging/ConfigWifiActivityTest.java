package com.melnonix.mscharging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the screen against a small HTTP server on the address that the pom gives it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigWifiActivityTest {

    /**
     * Default /status reply: the device is on the Internet and already holds a saved SSID, which
     * the info text repeats.
     */
    private static final String STATUS = "{\"device_id\":\"ESP-7\",\"base_lokasi\":\"Depok P1\",\"connected\":true,\"custom_ssid\":\"OldNet\"}";
    /**
     * Two networks, one secured and one open, so the spinner gets a header row plus two items.
     */
    private static final String SCAN = "[{\"ssid\":\"HomeNet\",\"rssi\":-67,\"secure\":true},{\"ssid\":\"Cafe\",\"rssi\":-80,\"secure\":false}]";

    /** Path to "status body" of the reply, and each POST that arrived as "path body". */
    private final Map<String, String> replies = new HashMap<>();
    private final List<String> posts = new ArrayList<>();
    private HttpServer server;
    private ConfigWifiActivity activity;

    @Before
    public void serve() throws Exception {
        // Each reply is a three-digit status, one space, then the body; the handler splits it at
        // those fixed offsets, so '200 {}' sends status 200 with body {}.
        replies.put("/status", "200 " + STATUS);
        replies.put("/scan", "200 " + SCAN);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // One context on '/' serves every path; a path missing from replies gets '404 {}'.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST")) {
                // The body is read before replying so the entry holds the form exactly as sent,
                // e.g. '/reset auth_key=key'.
                posts.add(path + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            }
            String reply = replies.getOrDefault(path, "404 {}");
            byte[] body = reply.substring(4).getBytes(UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void open() throws Exception {
        // setup() runs the activity through create, start and resume; settle then waits for the
        // status and scan calls that opening starts.
        activity = Robolectric.buildActivity(ConfigWifiActivity.class).setup().get();
        StartApp.settle(activity);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        StartApp.settle(activity);
    }

    /**
     * The reset button only opens a confirmation dialog; the given button answers it, and settle
     * runs again afterwards so any request it sends has its answer handled.
     */
    private void answerReset(int button) throws Exception {
        click(R.id.btnResetWifi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        StartApp.settle(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Lists every adapter item, including the header or placeholder row at position 0.
     */
    private List<String> networks() {
        Spinner spinner = activity.findViewById(R.id.spinnerWifi);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Reads the message view of the latest dialog, where save shows its result.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openingShowsTheDeviceAndListsItsNetworks() throws Exception {
        // Opening alone fetches both status and scan; the header counts the networks found, and
        // each row marks secure entries and shows the RSSI in dBm.
        open();
        assertEquals("🟢 Terhubung ke ESP (Depok P1)", text(R.id.tvEspStatus));
        assertEquals("Device ID: ESP-7\nStatus WiFi: Terhubung ke Internet\nWiFi Terdaftar: OldNet", text(R.id.tvEspInfo));
        assertEquals(Arrays.asList("-- Pilih WiFi yang Ditemukan (2) --", "🔒 HomeNet  (-67 dBm)", "🔓 Cafe  (-80 dBm)"), networks());
    }

    @Test
    public void statusShowsABadBodyAndAnAbsentDevice() throws Exception {
        // A 200 reply whose body is not JSON is shown as no device plus a format error; stopping
        // the server then makes the manual check fail on connection.
        replies.put("/status", "200 <html>");
        open();
        assertEquals("🔴 Belum Terhubung ke Hotspot ESP", text(R.id.tvEspStatus));
        assertEquals("Format data respon ESP tidak valid.", text(R.id.tvEspInfo));

        server.stop(0);
        click(R.id.btnCheckStatus);
        assertTrue(text(R.id.tvEspInfo).startsWith("Gagal terhubung"));
    }

    @Test
    public void scanKeepsTheListOnABadBodyAndSaysWhenNoneIsFound() throws Exception {
        open();
        // An object where an array is expected keeps the old three rows and raises a toast; an
        // empty array replaces them with one placeholder row.
        replies.put("/scan", "200 {}");
        click(R.id.btnScanWifi);
        assertEquals(3, networks().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal memproses data WiFi"));

        replies.put("/scan", "200 []");
        click(R.id.btnScanWifi);
        assertEquals(Arrays.asList("-- Tidak ada WiFi terdeteksi --"), networks());
    }

    @Test
    public void saveSendsTheChosenOrTypedNetworkAndShowsTheAnswer() throws Exception {
        replies.put("/save", "200 {\"status\":\"success\"}");
        open();
        ((Spinner) activity.findViewById(R.id.spinnerWifi)).setSelection(1);
        type(R.id.etWifiPass, "p@ss 1");
        type(R.id.etAuthKey, "key");
        click(R.id.btnSaveWifi);
        // Form-encoded in the order ssid, password, auth_key: '@' becomes %40 and the space
        // becomes '+'.
        assertEquals("/save ssid=HomeNet&password=p%40ss+1&auth_key=key", posts.get(0));
        assertTrue(dialogMessage().startsWith("Kredensial WiFi [HomeNet] berhasil"));
        // The save button gets its label back once the request has answered.
        assertEquals("💾 Simpan & Hubungkan ke WiFi", text(R.id.btnSaveWifi));

        // A 403 reply with a message field: the dialog shows that message alone.
        replies.put("/save", "403 {\"status\":\"error\",\"message\":\"Auth salah\"}");
        ((CheckBox) activity.findViewById(R.id.cbManualSsid)).setChecked(true);
        // The manual SSID is trimmed before sending, so ' Kos Lt 2 ' goes out as Kos+Lt+2.
        type(R.id.etManualSsid, " Kos Lt 2 ");
        click(R.id.btnSaveWifi);
        assertEquals("/save ssid=Kos+Lt+2&password=p%40ss+1&auth_key=key", posts.get(1));
        assertEquals("Auth salah", dialogMessage());
    }

    @Test
    public void saveSendsNothingWithoutANetworkOrAnAuthKey() throws Exception {
        open();
        type(R.id.etAuthKey, "key");
        // Checks run in turn: the header row counts as no network chosen, an empty manual SSID is
        // refused, and an auth key of one space is refused too, so nothing reaches the server.
        click(R.id.btnSaveWifi);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Silakan pilih salah satu SSID"));

        ((CheckBox) activity.findViewById(R.id.cbManualSsid)).setChecked(true);
        click(R.id.btnSaveWifi);
        assertEquals("Nama SSID WiFi tidak boleh kosong!", ShadowToast.getTextOfLatestToast());

        type(R.id.etManualSsid, "Kos");
        type(R.id.etAuthKey, " ");
        click(R.id.btnSaveWifi);
        assertEquals("Password Otorisasi Sistem wajib diisi!", ShadowToast.getTextOfLatestToast());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void checkBoxesSwapTheSsidInputAndShowThePassword() throws Exception {
        open();
        ((CheckBox) activity.findViewById(R.id.cbManualSsid)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etManualSsid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerWifi).getVisibility());

        ((CheckBox) activity.findViewById(R.id.cbShowPass)).setChecked(true);
        // Showing the password switches the field to a visible-password text type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) activity.findViewById(R.id.etWifiPass)).getInputType());
    }

    @Test
    public void resetAsksFirstAndPostsTheAuthKeyOnYes() throws Exception {
        replies.put("/reset", "200 {\"status\":\"success\"}");
        open();
        type(R.id.etAuthKey, "key");
        // The negative answer sends nothing; the positive one posts only the auth key, and a 403
        // reply's message is shown after a fixed prefix.
        answerReset(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(posts.isEmpty());

        answerReset(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("/reset auth_key=key"), posts);
        assertEquals("Pengaturan WiFi ESP telah di-reset ke default!", ShadowToast.getTextOfLatestToast());

        replies.put("/reset", "403 {\"status\":\"error\",\"message\":\"Auth salah\"}");
        answerReset(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gagal reset: Auth salah", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonClosesTheScreen() throws Exception {
        open();
        click(R.id.btnBackToMain);
        assertTrue(activity.isFinishing());
    }
}
