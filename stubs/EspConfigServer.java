/*
 * A stand-in for the charging device's configuration server, the one that ConfigWifiActivity calls on
 * the device's own hotspot. The device itself is not rebuilt: this keeps only what the screen asks for,
 * listens on 127.0.0.1 alone, and never joins the networks that it is told about.
 *
 *   java stubs/EspConfigServer.java [--port 18080] [--auth admin] [--id ID] [--location NAME] [SSID,RSSI[,open] ...]
 *
 * GET /status and GET /scan report the device and the networks given at start; POST /save (ssid,
 * password, auth_key) keeps the SSID and POST /reset (auth_key) forgets it, when auth_key is the system
 * password given with --auth.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EspConfigServer {

    static String deviceId = "ESP-STANDIN", location = "Stand-in", auth = "admin", savedSsid = "";
    static final List<String> networks = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = 18080;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--auth": auth = args[++i]; break;
                case "--id": deviceId = args[++i]; break;
                case "--location": location = args[++i]; break;
                default:
                    String[] n = args[i].split(",");
                    networks.add("{\"ssid\":" + quote(n[0]) + ",\"rssi\":" + Integer.parseInt(n[1].trim())
                            + ",\"secure\":" + !(n.length > 2 && n[2].trim().equals("open")) + "}");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // connected stays false: the stand-in stays in its configuration hotspot and joins nothing.
        server.createContext("/status", ex -> answer(ex, 200, "{\"device_id\":" + quote(deviceId)
                + ",\"base_lokasi\":" + quote(location) + ",\"connected\":false,\"custom_ssid\":" + quote(savedSsid) + "}"));
        server.createContext("/scan", ex -> answer(ex, 200, "[" + String.join(",", networks) + "]"));
        server.createContext("/save", ex -> {
            Map<String, String> form = form(ex);
            String ssid = form.getOrDefault("ssid", "");
            if (!auth.equals(form.get("auth_key"))) {
                answer(ex, 403, "{\"status\":\"error\",\"message\":\"Password otorisasi salah\"}");
            } else if (ssid.isEmpty()) {
                answer(ex, 400, "{\"status\":\"error\",\"message\":\"SSID kosong\"}");
            } else {
                savedSsid = ssid;
                answer(ex, 200, "{\"status\":\"success\"}");
            }
        });
        server.createContext("/reset", ex -> {
            if (!auth.equals(form(ex).get("auth_key"))) {
                answer(ex, 403, "{\"status\":\"error\",\"message\":\"Password otorisasi salah\"}");
            } else {
                savedSsid = "";
                answer(ex, 200, "{\"status\":\"success\"}");
            }
        });
        server.start();
        System.out.println("Charging device stand-in on http://127.0.0.1:" + port + " (system password: " + auth
                + ", " + networks.size() + " networks)");
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        return form;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
