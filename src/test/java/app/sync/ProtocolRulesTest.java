/*
 * Checks protocol rules below the full sync flows: how strictly the JSON reader parses, that a
 * sync record survives Java serialization, that the worker service shuts its executors down, how
 * failures are classified, and in what order queued requests reach the server. Tests that need a
 * server start the JDK's HttpServer on loopback and point the sync.server system property at its
 * port. They clear that property and stop the server in a finally block. Host sends one request
 * and reports the outcome's kind, such as data, serialization or connection.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.sync.wind.LogJsonReader;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import testutil.AppState;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Before
    public void freshApp() {
        AppState.reset();
    }

    /**
     * Wraps the string as UTF-8 bytes and returns only whether parse succeeded, for the rule
     * checks below.
     */
    private static boolean parses(String json) throws Exception {
        return new LogJsonReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).parse();
    }

    @Test
    public void theParserNeedsBothStatusFieldsAndKnownKeysOnly() throws Exception {
        assertTrue(parses("{\"response_code\":200,\"server_time\":5}"));
        // Each of these fails: a missing server_time or response_code, an unknown top-level key,
        // or an unknown key inside a spots element.
        assertFalse(parses("{\"server_time\":5}"));
        assertFalse(parses("{\"response_code\":200}"));
        assertFalse(parses("{\"response_code\":200,\"server_time\":5,\"bonus\":1}"));
        assertFalse(parses("{\"response_code\":200,\"server_time\":5,\"spots\":[{\"server_id\":1,\"extra\":2}]}"));
        // A logs element maps server_id to serverId, client_id to localId and last_update to
        // lastUpdate, and a foto value holding two paths joined by a semicolon is accepted.
        LogJsonReader reader = new LogJsonReader(new ByteArrayInputStream(
                "{\"response_code\":200,\"server_time\":5,\"logs\":[{\"server_id\":3,\"client_id\":7,\"last_update\":9,\"score\":4,\"foto\":\"a.png;b.png\"}]}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertTrue(reader.parse());
        LogSyncRecord log = (LogSyncRecord) reader.getItems().get(0);
        assertEquals(3, log.serverId);
        assertEquals(7, log.localId);
        assertEquals(9, log.lastUpdate);
        assertEquals(4, log.score);
    }

    @Test
    public void aSyncRecordKeepsItsBaseFieldsWhenSerialized() throws Exception {
        // Java serialization restores the fields of a non-serializable superclass through its
        // no-argument constructor, so reading back 42 and 7 shows that serverId and localId are
        // written with the record, not only name.
        SpotSyncRecord spot = new SpotSyncRecord();
        spot.serverId = 42;
        spot.localId = 7;
        spot.name = "Lake";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(spot);
        out.close();
        SpotSyncRecord back = (SpotSyncRecord) new java.io.ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(42, back.serverId);
        assertEquals(7, back.localId);
        assertEquals("Lake", back.name);
    }

    @Test
    public void theWorkerServiceShutsItsPoolsDownWhenDestroyed() throws Exception {
        // Builds the service through Robolectric and runs onCreate and then onDestroy before its
        // fields are inspected.
        com.lornerex.service.WorkerService service = org.robolectric.Robolectric.buildService(com.lornerex.service.WorkerService.class)
                .create().destroy().get();
        for (java.lang.reflect.Field field : service.getClass().getDeclaredFields()) {
            // Matches fields whose declared type is exactly ExecutorService; each must report
            // isShutdown after destroy, and the field name is the failure message.
            if (field.getType() == java.util.concurrent.ExecutorService.class) {
                field.setAccessible(true);
                assertTrue(field.getName(), ((java.util.concurrent.ExecutorService) field.get(service)).isShutdown());
            }
        }
    }

    @Test
    public void eachKindOfFailureReachesItsOwnListenerMethod() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for sync.server below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routes answers by request path: a path containing client gets a well-formed status
            // plus an unknown key, which the reader rejects; any other path gets response code 403
            // in the body.
            byte[] body = (path.contains("client") ? "{\"response_code\":200,\"server_time\":5,\"bonus\":1}"
                    : "{\"response_code\":403,\"server_time\":5}").getBytes(StandardCharsets.UTF_8);
            // Only a path containing unregister gets HTTP status 500. SYNC goes to
            // /sync_client.php and ends as serialization, UNREGISTER ends as connection, and the
            // resend request, whose path has neither word, gets the 403 body and ends as data.
            exchange.sendResponseHeaders(path.contains("unregister") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("sync.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Host host = new Host();
            assertEquals("serialization", host.request(new ServiceRequest(RequestType.SYNC, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
            assertEquals("data", host.request(new ServiceRequest(RequestType.RESEND_PASSWORD)).kind);
            assertEquals("connection", host.request(new ServiceRequest(RequestType.UNREGISTER, ExecutionOrder.LIFO_PARALLEL)).kind);
        } finally {
            System.clearProperty("sync.server");
            server.stop(0);
        }
    }

    @Test
    public void sequentialRequestsRunInTurnAndWaitingLifoRequestsNewestFirst() throws Exception {
        // Synchronized because handlers run on the server's pool threads while the test thread
        // reads the list.
        final java.util.List<String> arrived = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        final java.util.concurrent.Semaphore release = new java.util.concurrent.Semaphore(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several handlers block at once, as the four resend handlers do on the
        // semaphore below.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            java.util.regex.Matcher command = java.util.regex.Pattern.compile("\"command\":\"([a-z_]+)\"").matcher(body);
            // Names each arrival by its path plus the JSON body's command field when present, such
            // as /sync_command.php comm_get_splash.
            String name = exchange.getRequestURI().getPath() + (command.find() ? " " + command.group(1) : "");
            arrived.add(name);
            // Resend handlers hold their worker until the test releases a permit, which keeps the
            // parallel workers busy.
            if (name.contains("resend")) {
                try {
                    release.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] reply = "{\"response_code\":201,\"server_time\":5}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("sync.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Host host = new Host();
            com.lornerex.service.WorkerServiceManager manager = com.lornerex.service.WorkerServiceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
            // The three sequential requests must reach the server in the order they were enqueued:
            // register, client sync, unregister.
            for (RequestType type : new RequestType[] {RequestType.REGISTER, RequestType.SYNC, RequestType.UNREGISTER}) {
                manager.enqueue(new ServiceRequest(type, ExecutionOrder.FIFO_SEQUENTIAL), null);
            }
            host.runUntil(() -> arrived.size() == 3);
            assertEquals(java.util.Arrays.asList("/sync_register.php", "/sync_client.php", "/sync_unregister.php"), arrived);

            arrived.clear();
            // Four parallel resends all arrive and then block, so the two requests enqueued next
            // have to wait.
            for (int i = 0; i < 4; i++) {
                manager.enqueue(new ServiceRequest(RequestType.RESEND_PASSWORD, ExecutionOrder.LIFO_PARALLEL), null);
            }
            host.runUntil(() -> arrived.size() == 4);
            // The community spot request is queued before splash; with newest first, splash is
            // expected at index 4 and the community request at index 5.
            manager.enqueue(new ServiceRequest(RequestType.GET_COMMUNITY_SPOT, ExecutionOrder.LIFO_PARALLEL), null);
            Bundle splash = new Bundle();
            manager.enqueue(new ServiceRequest(RequestType.GET_SPLASH_SCREEN, splash, ExecutionOrder.LIFO_PARALLEL), null);
            // Lets both waiting requests reach the queue before any worker is freed.
            host.settle();
            // One worker is freed: it takes the waiting requests one after the other.
            release.release();
            host.runUntil(() -> arrived.size() == 6);
            assertEquals("/sync_command.php comm_get_splash", arrived.get(4));
            assertEquals("/sync_command.php comm_community_global_spot", arrived.get(5));
            // Frees the three handlers still blocked, so their exchanges finish before the server
            // stops.
            release.release(3);
        } finally {
            System.clearProperty("sync.server");
            server.stop(0);
        }
    }
}
