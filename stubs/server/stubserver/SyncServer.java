// Stand-in for the logbook's sync server, which is not available here: a plain HTTP server on
// 127.0.0.1 that keeps users, spots, logs, photos and avatars in memory and computes every answer
// from what the clients sent. It also stands in for the e-mail the real server sends: confirm(user)
// does what the confirmation link in the registration mail does, and mailsSentTo counts the
// password mails it would have sent.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {

    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A spot or a log as the server keeps it: its fields, the client's last_update, and the
     * server time of its last change.
     */
    static class Record {
        long serverId;
        ObjectNode data;
        long lastUpdate;
        boolean deleted;
        long changeTime;
        String foto = "";
    }

    static class Account {
        String password;
        boolean pending = true;
        long id;
        ObjectNode profile;
        long profileUpdate;
        long profileChange;
        final Map<Long, Record> spots = new LinkedHashMap<Long, Record>();
        final Map<Long, Record> logs = new LinkedHashMap<Long, Record>();
        /**
         * Server spot ids by "client uid:local id", so a log can name a spot its client has not
         * synced yet.
         */
        final Map<String, Long> spotIds = new HashMap<String, Long>();
    }

    /**
     * Thrown to answer with a response code and nothing else.
     */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super("response " + code);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final PrivateKey privateKey;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Set<String> deletedUsers = new HashSet<String>();
    private final Map<String, Integer> mails = new HashMap<String, Integer>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long clock;
    private long nextId = 1;
    private final long splashTime;

    public SyncServer() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/server_private_key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        files.put("/splash/land.png", Files.readAllBytes(Paths.get("stubs/server/splash.png")));
        files.put("/splash/port.png", files.get("/splash/land.png"));
        splashTime = tick();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * What the link in the registration mail does: the account may sync from now on.
     */
    public synchronized void confirm(String user) {
        accounts.get(user).pending = false;
    }

    public synchronized int mailsSentTo(String user) {
        return mails.getOrDefault(user, 0);
    }

    synchronized long tick() {
        clock = System.currentTimeMillis() / 1000;
        return clock;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path);
                }
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            ObjectNode reply;
            synchronized (this) {
                reply = answer(path, exchange, body);
            }
            send(exchange, 200, JSON.writeValueAsBytes(reply));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    ObjectNode reply(int code) {
        ObjectNode reply = JSON.createObjectNode();
        reply.put("response_code", code);
        reply.put("server_time", tick());
        return reply;
    }

    private ObjectNode answer(String path, HttpExchange exchange, JsonNode body) {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        try {
            switch (path) {
                case "/sync_register.php":
                    return register(user, body);
                case "/sync_client.php":
                    return sync(signedAccount(exchange), exchange, body);
                case "/sync_unregister.php":
                    if (!accounts.containsKey(user)) {
                        return reply(404);
                    }
                    signedAccount(exchange);
                    accounts.remove(user);
                    deletedUsers.add(user);
                    return reply(202);
                default:
                    return command(exchange, user, body.path("command").asText(), body.path("arguments"));
            }
        } catch (Refusal refusal) {
            return reply(refusal.code);
        }
    }

    /**
     * A new user gets an account waiting for confirmation and a confirmation mail; registering
     * again before confirming sends the mail again.
     */
    private ObjectNode register(String user, JsonNode body) {
        if (accounts.containsKey(user)) {
            if (!accounts.get(user).pending) {
                return reply(100);
            }
            mails.merge(user, 1, Integer::sum);
            return reply(306);
        }
        mails.merge(user, 1, Integer::sum);
        Account account = new Account();
        account.password = decrypt(body.path("password").asText());
        account.id = nextId++;
        accounts.put(user, account);
        deletedUsers.remove(user);
        return reply(306);
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refusal(400);
        }
    }

    /**
     * The account of a request whose X-Autorizzazione is the HMAC-SHA1, keyed with the user's
     * password, of the user name followed by the Date header.
     */
    Account signedAccount(HttpExchange exchange) {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        Account account = accounts.get(user);
        if (account == null) {
            throw new Refusal(deletedUsers.contains(user) ? 412 : 401);
        }
        try {
            String key = account.password.isEmpty() ? " " : account.password;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal((user + exchange.getRequestHeaders().getFirst("Date")).getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("X-Autorizzazione"))) {
                throw new Refusal(401);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new Refusal(401);
        }
        return account;
    }

    private ObjectNode sync(Account account, HttpExchange exchange, JsonNode body) {
        if (account.pending) {
            return reply(303);
        }
        long lastSync = Long.parseLong(exchange.getRequestHeaders().getFirst("X-UltimaSincro"));
        String uid = exchange.getRequestHeaders().getFirst("X-ClientUID");
        ObjectNode reply = reply(200);
        long now = reply.get("server_time").asLong();
        Set<Record> answered = new HashSet<Record>();
        boolean profileSent = false;

        JsonNode user = body.path("user");
        if (user.isObject() && user.path("last_update").asLong() > account.profileUpdate) {
            ObjectNode profile = account.profile != null ? account.profile : JSON.createObjectNode();
            for (String field : new String[] {"user_name", "user_frase", "user_home_city", "user_country", "partecipa_community"}) {
                profile.set(field, user.get(field));
            }
            if (user.hasNonNull("user_image")) {
                profile.put("user_image", user.get("user_image").asText());
                files.put("/users_avatar/" + user.get("user_name").asText(), Base64.getMimeDecoder().decode(user.get("user_image").asText()));
            }
            account.profile = profile;
            account.profileUpdate = user.path("last_update").asLong();
            account.profileChange = now;
            profileSent = true;
        }
        if (!profileSent && account.profile != null && account.profileChange >= lastSync) {
            ObjectNode out = account.profile.deepCopy();
            out.put("server_id", account.id);
            out.put("last_update", account.profileUpdate);
            out.put("deleted", 0);
            reply.set("user", out);
        }

        ArrayNode spots = reply.putArray("spots");
        for (JsonNode spot : body.path("spots")) {
            Record record = receive(account.spots, spot, now, spots, answered);
            if (record != null && spot.path("client_id").asLong() > 0) {
                account.spotIds.put(uid + ":" + spot.path("client_id").asLong(), record.serverId);
            }
        }
        ArrayNode logs = reply.putArray("logs");
        for (JsonNode log : body.path("logs")) {
            long spotServerId = log.path("spot_server_id").asLong();
            if (spotServerId <= 0) {
                spotServerId = account.spotIds.getOrDefault(uid + ":" + log.path("spot_client_id").asLong(), 0L);
            }
            Record spot = account.spots.get(spotServerId);
            if (spot == null || spot.deleted) {
                // A log of a spot the server does not know is refused.
                if (log.path("server_id").asLong() <= 0 && log.path("client_id").asLong() > 0) {
                    ObjectNode refused = logJson(log, null);
                    refused.put("server_id", nextId++);
                    refused.put("client_id", log.path("client_id").asLong());
                    refused.put("deleted", 1);
                    refused.put("last_update", log.path("last_update").asLong() + 1);
                    logs.add(refused);
                }
                continue;
            }
            ((ObjectNode) log).put("spot_server_id", spotServerId);
            receive(account.logs, log, now, logs, answered);
        }
        for (Record record : account.spots.values()) {
            if (!answered.contains(record) && record.changeTime >= lastSync) {
                spots.add(spotJson(record, 0));
            }
        }
        for (Record record : account.logs.values()) {
            if (!answered.contains(record) && record.changeTime >= lastSync) {
                logs.add(logJson(record.data, record));
            }
        }
        return reply;
    }

    /**
     * Applies one spot or log a client sent: a new one gets a server id and is acknowledged with
     * the client's id and stamp; a deletion is acknowledged, or refused when the server has a
     * newer version; an update newer than the server's replaces it and needs no answer.
     */
    private Record receive(Map<Long, Record> records, JsonNode item, long now, ArrayNode out, Set<Record> answered) {
        long serverId = item.path("server_id").asLong();
        long clientId = item.path("client_id").asLong();
        long lastUpdate = item.path("last_update").asLong();
        boolean deleted = item.path("deleted").asInt() == 1;
        Record record = records.get(serverId);
        if (record == null) {
            if (deleted || clientId <= 0) {
                return null;
            }
            record = new Record();
            record.serverId = nextId++;
            records.put(record.serverId, record);
        } else if (deleted) {
            if (lastUpdate >= record.lastUpdate) {
                record.deleted = true;
                record.lastUpdate = lastUpdate;
                record.changeTime = now;
            }
            answered.add(record);
            out.add(item.has("timestamp") ? logJson(record.data, record) : spotJson(record, 0));
            return record;
        } else if (lastUpdate <= record.lastUpdate) {
            return record;
        }
        record.data = (ObjectNode) item.deepCopy();
        record.lastUpdate = lastUpdate;
        record.changeTime = now;
        answered.add(record);
        if (clientId > 0 && serverId <= 0) {
            ObjectNode ack = item.has("timestamp") ? logJson(record.data, record) : spotJson(record, clientId);
            ack.put("client_id", clientId);
            out.add(ack);
        }
        return record;
    }

    static ObjectNode spotJson(Record record, long clientId) {
        ObjectNode spot = JSON.createObjectNode();
        spot.put("server_id", record.serverId);
        if (clientId > 0) {
            spot.put("client_id", clientId);
        }
        spot.put("last_update", record.lastUpdate);
        spot.put("deleted", record.deleted ? 1 : 0);
        spot.put("private", record.data.path("private").asInt());
        spot.put("name", record.data.path("name").asText(""));
        spot.put("locality", record.data.path("locality").asText(""));
        spot.put("description", record.data.path("description").asText(""));
        spot.put("lat", record.data.path("lat").asDouble());
        spot.put("lon", record.data.path("lon").asDouble());
        return spot;
    }

    static ObjectNode logJson(JsonNode data, Record record) {
        ObjectNode log = JSON.createObjectNode();
        if (record != null) {
            log.put("server_id", record.serverId);
            log.put("last_update", record.lastUpdate);
            log.put("deleted", record.deleted ? 1 : 0);
            log.put("foto", record.foto);
        } else {
            log.put("foto", "");
        }
        log.put("private", data.path("private").asInt());
        for (String field : new String[] {"timestamp", "spot_server_id"}) {
            log.put(field, data.path(field).asLong());
        }
        for (String field : new String[] {"score", "direction", "water", "wind"}) {
            log.put(field, data.path(field).asInt());
        }
        log.put("length", data.path("length").asDouble());
        log.put("sail", data.path("sail").asDouble());
        log.put("comment", data.path("comment").asText(""));
        log.put("board", data.path("board").asText(""));
        return log;
    }

    private ObjectNode command(HttpExchange exchange, String user, String command, JsonNode arguments) {
        switch (command) {
            case "comm_user_resend_password":
                if (!accounts.containsKey(user)) {
                    return reply(403);
                }
                mails.merge(user, 1, Integer::sum);
                return reply(201);
            case "comm_change_password":
                signedAccount(exchange).password = decrypt(arguments.path("password").asText());
                return reply(201);
            case "comm_get_splash": {
                ObjectNode reply = reply(201);
                if (arguments.path("last_updated").asLong() < splashTime) {
                    ObjectNode urls = reply.putObject("splash_urls");
                    urls.put("land", "/splash/land.png");
                    urls.put("port", "/splash/port.png");
                }
                return reply;
            }
            case "comm_community_global_spot": {
                signedAccount(exchange);
                ObjectNode reply = reply(201);
                ArrayNode spots = reply.putArray("community_spots");
                for (Account account : accounts.values()) {
                    for (Record spot : account.spots.values()) {
                        if (shared(spot)) {
                            ObjectNode out = spots.addObject();
                            out.put("lat", spot.data.path("lat").asDouble());
                            out.put("lon", spot.data.path("lon").asDouble());
                            out.put("locality", spot.data.path("locality").asText(""));
                            out.put("last_log_timestamp", lastLog(account, spot));
                        }
                    }
                }
                return reply;
            }
            case "comm_community_global_spot_info":
            case "comm_community_global_log":
                return spotInfo(signedAccount(exchange), arguments, command.endsWith("info"));
            case "comm_log_photo_submit": {
                Record log = signedAccount(exchange).logs.get(arguments.path("log_server_id").asLong());
                if (log == null) {
                    return reply(403);
                }
                String path = "photos/log" + log.serverId + "_" + nextId++ + ".png";
                files.put("/" + path, Base64.getMimeDecoder().decode(arguments.path("immagine").asText()));
                log.foto = log.foto.isEmpty() ? path : log.foto + ";" + path;
                ObjectNode reply = reply(201);
                reply.put("remote_photo_URL", path);
                return reply;
            }
            case "comm_log_photo_delete": {
                Record log = signedAccount(exchange).logs.get(arguments.path("log_server_id").asLong());
                String suffix = "_" + arguments.path("foto_server_id").asText() + ".";
                if (log == null || !log.foto.contains(suffix)) {
                    return reply(403);
                }
                StringBuilder kept = new StringBuilder();
                for (String path : log.foto.split(";")) {
                    if (path.contains(suffix)) {
                        files.remove("/" + path);
                    } else {
                        kept.append(kept.length() > 0 ? ";" : "").append(path);
                    }
                }
                log.foto = kept.toString();
                return reply(201);
            }
            default:
                return reply(403);
        }
    }

    /**
     * A spot others may see: not deleted and not private.
     */
    private static boolean shared(Record record) {
        return !record.deleted && record.data.path("private").asInt() == 0;
    }

    private static long lastLog(Account account, Record spot) {
        long last = 0;
        for (Record log : account.logs.values()) {
            if (shared(log) && log.data.path("spot_server_id").asLong() == spot.serverId) {
                last = Math.max(last, log.data.path("timestamp").asLong());
            }
        }
        return last;
    }

    /**
     * What every user has at a position: their review of the spot (the asking user's own one
     * with its server id), the logs there and their photos.
     */
    private ObjectNode spotInfo(Account me, JsonNode arguments, boolean withReviews) {
        ObjectNode reply = reply(201);
        ArrayNode reviews = JSON.createArrayNode();
        ArrayNode logs = JSON.createArrayNode();
        StringBuilder photos = new StringBuilder();
        for (Account account : accounts.values()) {
            String name = account.profile == null ? "" : account.profile.path("user_name").asText("");
            for (Record spot : account.spots.values()) {
                if (!shared(spot) || Math.abs(spot.data.path("lat").asDouble() - arguments.path("lat").asDouble()) > 0.0005
                        || Math.abs(spot.data.path("lon").asDouble() - arguments.path("lon").asDouble()) > 0.0005) {
                    continue;
                }
                int count = 0;
                for (Record log : account.logs.values()) {
                    if (shared(log) && log.data.path("spot_server_id").asLong() == spot.serverId) {
                        count++;
                        ObjectNode out = logs.addObject();
                        for (String field : new String[] {"timestamp", "score", "length", "comment", "sail", "board", "direction", "water", "wind"}) {
                            out.set(field, log.data.get(field));
                        }
                        out.put("user_name", name);
                        out.put("user_image_url", name);
                        out.put("user_image_timestamp", account.profileChange);
                        if (!log.foto.isEmpty()) {
                            photos.append(photos.length() > 0 ? ";" : "").append(log.foto);
                        }
                    }
                }
                ObjectNode review = reviews.addObject();
                review.put("spot_server_id", account == me ? spot.serverId : 0);
                review.put("user_name", name);
                review.put("user_image", name);
                review.put("user_image_timestamp", account.profileChange);
                review.put("user_locality", spot.data.path("locality").asText(""));
                review.put("user_spot_name", spot.data.path("name").asText(""));
                review.put("user_spot_description", spot.data.path("description").asText(""));
                review.put("user_last_log", lastLog(account, spot));
                review.put("user_num_logs", count);
            }
        }
        if (withReviews) {
            reply.set("community_spot_info", reviews);
            reply.put("community_spot_foto", photos.toString());
        }
        reply.set("community_logs", logs);
        return reply;
    }
}
