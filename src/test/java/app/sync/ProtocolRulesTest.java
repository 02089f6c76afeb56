package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private static boolean parses(String json) throws Exception {
        return new LogJsonReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).parse();
    }

    @Test
    public void theParserNeedsBothStatusFieldsAndKnownKeysOnly() throws Exception {
        assertTrue(parses("{\"response_code\":200,\"server_time\":5}"));
        assertFalse(parses("{\"server_time\":5}"));
        assertFalse(parses("{\"response_code\":200}"));
        assertFalse(parses("{\"response_code\":200,\"server_time\":5,\"bonus\":1}"));
        assertFalse(parses("{\"response_code\":200,\"server_time\":5,\"spots\":[{\"server_id\":1,\"extra\":2}]}"));
        LogJsonReader reader = new LogJsonReader(new ByteArrayInputStream(
                "{\"response_code\":200,\"server_time\":5,\"logs\":[{\"server_id\":3,\"client_id\":7,\"last_update\":9,\"score\":4,\"foto\":\"a.png;b.png\"}]}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertTrue(reader.parse());
        Spot2 log = (Spot2) reader.getItems().get(0);
        assertEquals(3, log.serverId);
        assertEquals(7, log.timestamp);
        assertEquals(9, log.clientId);
        assertEquals(4, log.score2);
    }

    @Test
    public void eachKindOfFailureReachesItsOwnListenerMethod() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.contains("client") ? "{\"response_code\":200,\"server_time\":5,\"bonus\":1}"
                    : "{\"response_code\":403,\"server_time\":5}").getBytes(StandardCharsets.UTF_8);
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
}
