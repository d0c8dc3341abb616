// Stand-in for the softphone server: HTTP on loopback with /mobile/auth (the licence check, which always
// answers {"result":"0"}: no activation key, nothing makes it pass), /mobile/device and /mobile/gdpr (they
// check the request shape the app sends, keep the record and answer {"result":"1"}, or "0" when a field
// is missing). Run: java -cp target/classes:<gson jar> standin.SoftphoneServer <port>
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SoftphoneServer {
    private static final String[] DEVICE = {"device_id", "mpr_id", "os_info", "token", "sip_user_name", "language", "push_use"};
    private static final String[] GDPR = {"device_id", "app_ver", "language", "gdpr_acc_data"};
    private final int port;
    private final List<String> records = new ArrayList<>();
    private HttpServer server;

    public SoftphoneServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/auth", exchange -> {
            read(exchange);
            answer(exchange, "0"); // the licence check never passes here
        });
        server.createContext("/mobile/device", exchange -> answer(exchange, keep(read(exchange), "push_input", DEVICE)));
        server.createContext("/mobile/gdpr", exchange -> answer(exchange, keep(read(exchange), "gdpr_info", GDPR)));
        server.start();
    }

    public synchronized int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    /** The bodies of the device and GDPR requests that passed the check, in order. */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** "1" and the body kept when body is {"mobile":{section:{every field}}}, else "0". */
    private String keep(String body, String section, String[] fields) {
        try {
            JsonObject inner = JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonObject("mobile").getAsJsonObject(section);
            for (String field : fields) {
                JsonElement value = inner.get(field);
                if (value == null || !value.isJsonPrimitive()) return "0";
            }
        } catch (RuntimeException e) { // not JSON, or not that shape
            return "0";
        }
        synchronized (records) {
            records.add(body);
        }
        return "1";
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String result) throws IOException {
        byte[] bytes = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SoftphoneServer server = new SoftphoneServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Softphone server on http://127.0.0.1:" + server.getPort() + "/mobile/{auth,device,gdpr}");
    }
}
