package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, on this machine (Functions.backupUrl and backupSettingsUrl,
 * and the weather_url setting point here):
 * <ul>
 * <li>/licence, the licence and trial server: it always refuses, never paid and not in trial.</li>
 * <li>/backup, the settings backup server: Login checks or registers an e-mail with its password,
 * Backup stores the preferences and tile rows it is sent, Restore returns them.</li>
 * <li>/weather, the weather server: answers the weather it was given at its start.</li>
 * </ul>
 * Run: java stubs/server/standin/StandInServer.java [port] [city] [temperature] [icon] [key]
 */
public class StandInServer {

    private static class Account {
        final int id;
        final String password;
        String prefs = "[]";
        String db = "[]";

        Account(int id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final String city, temperature, icon, key;
    private final HttpServer server;

    public StandInServer(int port, String city, String temperature, String icon, String key) throws IOException {
        this.city = city;
        this.temperature = temperature;
        this.icon = icon;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/licence", exchange -> answer(exchange, licence(form(exchange))));
        server.createContext("/backup", exchange -> answer(exchange, backup(form(exchange))));
        server.createContext("/weather", exchange -> answer(exchange, weather()));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Never paid and never in trial: the licence check always ends the trial. */
    String licence(Map<String, String> form) {
        if ("getbilling".equals(form.get("action"))) {
            return "{\"Result\":\"OK\",\"haspaid\":\"no\",\"intrial\":\"no\"}";
        }
        return "{\"Result\":\"" + ("insert".equals(form.get("action")) ? "OK" : "Error") + "\"}";
    }

    synchronized String backup(Map<String, String> form) {
        if (!key.equals(form.getOrDefault("KEY", ""))) return "{\"Result\":\"Error - Invalid KEY\"}";
        String email = form.getOrDefault("Email", "");
        String password = form.getOrDefault("Pwd", "");
        Account account = accounts.get(email);
        String action = form.getOrDefault("action", "");
        if (action.equals("Login")) {
            String status = "OK";
            if (account == null) {
                if (email.isEmpty() || password.isEmpty()) return "{\"Result\":\"Error\"}";
                account = new Account(accounts.size() + 1, password);
                accounts.put(email, account);
                status = "New Account";
            }
            if (!account.password.equals(password)) return "{\"Result\":\"Error\"}";
            return "{\"Result\":{\"Status\":\"" + status + "\",\"Account\":" + account.id + "}}";
        }
        if (account == null || !account.password.equals(password)) return "{\"Result\":\"Error\"}";
        if (action.equals("Backup")) {
            account.prefs = form.getOrDefault("prefs", "[]");
            account.db = decodeStrings(form.getOrDefault("db", "[]"));
            return "{\"Result\":\"OK\"}";
        }
        if (action.equals("Restore")) {
            return "{\"Result\":\"OK\",\"db\":" + account.db + ",\"pref\":" + account.prefs + "}";
        }
        return "{\"Result\":\"Error\"}";
    }

    String weather() {
        return "{\"cod\":\"200\",\"name\":\"" + city + "\",\"weather\":[{\"icon\":\"" + icon + "\"}],\"main\":{\"temp\":" + temperature + "}}";
    }

    /** The tile rows come with URL-encoded values inside their JSON strings. */
    static String decodeStrings(String json) {
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).replace("\\", "\\\\").replace("\"", "\\\"");
            m.appendReplacement(out, Matcher.quoteReplacement("\"" + value + "\""));
        }
        return m.appendTail(out).toString();
    }

    /**
     * The posted form. The tile rows are JSON that the app posts as it is, with its values
     * URL-encoded inside, so that one is not URL-decoded as a whole.
     */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = pair.substring(0, eq), value = pair.substring(eq + 1);
            form.put(name, name.equals("db") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] a = {"8765", "Springfield", "21.6", "01d", ""};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        StandInServer server = new StandInServer(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4]);
        System.out.println("stand-in server on port " + server.port());
    }
}
