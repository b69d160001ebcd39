/*
 * Backend stand-in: a small working replacement, on loopback, of the fleet-tracking server the app
 * talks to (that server can't be had here). It answers the JSON POSTs HttpService sends to
 * base_url + url_*, computing every answer from stubs/data.json and from what earlier requests
 * changed. Tests and the README's start command start it; `BackendStub.main` runs it alone.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendStub {

    public static final int PORT = 8765;
    static final ObjectMapper JSON = new ObjectMapper();
    /** The dates the server reads and writes. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A request body and the user its Bearer token belongs to (null on public endpoints). */
    interface Handler {
        Object handle(ObjectNode body, ObjectNode user) throws Failure;
    }

    /** An answer with success false, the message the app shows and the error code it reads. */
    static class Failure extends Exception {
        final String error;

        Failure(String error, String msg) {
            super(msg);
            this.error = error;
        }
    }

    private static BackendStub running;

    private final Map<String, Handler> publicRoutes = new HashMap<>();
    private final Map<String, Handler> privateRoutes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer server;
    ObjectNode data;
    DeviceApi devices;

    private BackendStub() throws IOException {
        reset();
        new SessionApi(this);
        devices = new DeviceApi(this);
        new ReportApi(this);
        new EventApi(this);
        new CommandApi(this);
        new VisitApi(this);
        new StreetViewApi(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/movit/", this::exchange);
        server.createContext("/movit/streetview", StreetViewApi::image);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized BackendStub start() throws IOException {
        if (running == null) running = new BackendStub();
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT + "/movit/");
    }

    /** Reloads the data file and forgets every token: the state a new server starts with. */
    public synchronized void reset() throws IOException {
        data = (ObjectNode) JSON.readTree(new File(System.getProperty("stub.data", "stubs/data.json")));
        DeviceApi.expandFleets(list("vehicles"));
        tokens.clear();
    }

    /** The stand-in's live state, as the server's administrator would change it. */
    public synchronized ObjectNode data() {
        return data;
    }

    void publicRoute(String path, Handler handler) {
        publicRoutes.put(path, handler);
    }

    void privateRoute(String path, Handler handler) {
        privateRoutes.put(path, handler);
    }

    String issueToken(ObjectNode user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").asText());
        return token;
    }

    ArrayNode list(String name) {
        return (ArrayNode) data.get(name);
    }

    /** The entry of the list whose field has this value, or null. */
    public synchronized ObjectNode find(String list, String field, String value) {
        for (JsonNode node : list(list)) {
            if (node.path(field).asText().equals(value)) return (ObjectNode) node;
        }
        return null;
    }

    /** The id after the highest of the list's entries. */
    int nextId(String list) {
        int id = 0;
        for (JsonNode node : list(list)) id = Math.max(id, node.path("id").asInt());
        return id + 1;
    }

    /** A vehicle as the app's Device reads it: without the stand-in's own bookkeeping. */
    static JsonNode deviceView(JsonNode vehicle) {
        return ((ObjectNode) vehicle.deepCopy()).without(java.util.List.of("client", "users"));
    }

    ObjectNode clientOf(ObjectNode user) {
        return find("clients", "path", user.get("client").asText());
    }

    /** An account the server no longer lets in: the error codes HttpService logs the user out on. */
    static void checkAccount(ObjectNode user) throws Failure {
        String expires = user.path("expires").asText("");
        if (!expires.isEmpty() && LocalDate.parse(expires).isBefore(LocalDate.now())) {
            throw new Failure("date_expired", "Seu acesso expirou em " + expires + ".");
        }
        if (!user.path("active").asBoolean(true)) {
            throw new Failure("inactive", "Usuário inativo.");
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            // /movit/<environment>/<route>: the environment segment is what debug mode swaps.
            String[] parts = exchange.getRequestURI().getPath().split("/", 4);
            String route = parts.length == 4 ? parts[3] : "";
            byte[] raw = exchange.getRequestBody().readAllBytes();
            ObjectNode body = raw.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(raw);
            synchronized (this) {
                if (publicRoutes.containsKey(route)) {
                    reply = ok(publicRoutes.get(route).handle(body, null));
                } else if (privateRoutes.containsKey(route)) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String userId = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
                    if (userId == null) {
                        status = 401;
                        reply = failure(new Failure(auth == null ? "token_not_provided" : "token_invalid", "Sessão inválida."));
                    } else {
                        ObjectNode user = find("users", "id", userId);
                        checkAccount(user);
                        reply = ok(privateRoutes.get(route).handle(body, user));
                    }
                } else {
                    status = 404;
                    reply = failure(new Failure("not_found", "Recurso não encontrado."));
                }
            }
        } catch (Failure f) {
            reply = failure(f);
        } catch (RuntimeException e) {
            status = 500;
            reply = failure(new Failure("server_error", String.valueOf(e)));
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The envelope the app's Response reads; a handler may hand a ready envelope (token, preData). */
    private static ObjectNode ok(Object data) {
        if (data instanceof ObjectNode && ((ObjectNode) data).has("success")) return (ObjectNode) data;
        ObjectNode reply = JSON.createObjectNode();
        reply.put("success", true);
        reply.put("msg", "");
        reply.set("data", JSON.valueToTree(data));
        return reply;
    }

    static ObjectNode envelope(Object data, String msg) {
        ObjectNode reply = ok(data);
        reply.put("msg", msg);
        return reply;
    }

    private static ObjectNode failure(Failure f) {
        ObjectNode reply = JSON.createObjectNode();
        reply.put("success", false);
        reply.put("msg", f.getMessage());
        reply.put("error", f.error);
        return reply;
    }
}
