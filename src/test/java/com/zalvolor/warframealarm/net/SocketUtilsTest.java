/*
 * Tests that SocketUtils.getIS tries a sequence of connection attempts, stops at the first one
 * that returns an input stream, and returns null when every attempt fails. The tests also check
 * that sockets from TLSSocketFactory enable exactly the TLS protocols. A local HttpServer and a
 * hand-made URLStreamHandler control what each attempt sees. ViewActivity.debugIt is a static
 * flag, so the one test that sets it relies on tearDown to clear it.
 */
package com.zalvolor.warframealarm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvolor.warframealarm.ViewActivity;
import com.zalvolor.warframealarm.utils.TLSSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class SocketUtilsTest {
    @After
    public void tearDown() {
        // The flag is static and survives into later tests in the same run unless it is cleared
        // here.
        ViewActivity.debugIt = false;
    }

    @Test
    public void aFailedConnectionFallsBackToTheNextOne() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, and backlog 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "world".getBytes("UTF-8");
            // The first request gets 503 and every later one gets 200, so the first attempt fails
            // and a fallback must read "world".
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (InputStream in = SocketUtils.getIS(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/pc"))) {
            assertEquals("world", new String(in.readAllBytes(), "UTF-8"));
        } finally {
            server.stop(0);
        }
        // Exactly two requests means the attempts stopped at the first success rather than running
        // the whole sequence.
        assertEquals(2, requests.get());
    }

    @Test
    public void theFirstConnectionThatGivesAStreamEndsTheAttempts() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The handler returns a fake HTTPS connection with no network behind it: the first
        // getInputStream throws and the second returns an empty stream.
        URL url = new URL(null, "https://127.0.0.1/pc", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpsURLConnection(u) {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        if (requests.incrementAndGet() == 1) {
                            throw new IOException("Connection reset");
                        }
                        return new ByteArrayInputStream(new byte[0]);
                    }

                    // These bodies only satisfy the abstract methods of HttpsURLConnection and
                    // take no part in the test.
                    public String getCipherSuite() { return null; }
                    public Certificate[] getLocalCertificates() { return null; }
                    public Certificate[] getServerCertificates() { return null; }
                    public void connect() { }
                    public void disconnect() { }
                    public boolean usingProxy() { return false; }
                };
            }
        });
        SocketUtils.getIS(url).close();
        // A count of 2 shows that an empty stream still ends the attempts.
        assertEquals(2, requests.get());
    }

    @Test
    public void everyAttemptFailingTheTlsFactoryOneIncludedGivesNull() throws Exception {
        int port;
        // The socket is bound and then closed, so the port is free and connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // With debugIt on, each attempt's name is expected in the log at INFO level under
        // SocketUtils.TAG.
        ViewActivity.debugIt = true;
        assertNull(SocketUtils.getIS(new URL("https://127.0.0.1:" + port + "/pc")));
        List<String> attempts = new ArrayList<>();
        // Only INFO entries are collected, so failures logged at other levels do not disturb the
        // expected list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SocketUtils.TAG)) {
            if (item.type == android.util.Log.INFO) {
                attempts.add(item.msg);
            }
        }
        // This is the full expected order of all five attempts, including the TLSSocketFactory one
        // and the two retries with a longer timeout.
        assertEquals(Arrays.asList("HttpURLConnection", "HttpsURLConnection", "HttpsURLConnection with TLSSocketFactory socket",
                "HttpURLConnection-->with longer timeout..", "HttpsURLConnection-->with longer timeout.."), attempts);
    }

    @Test
    public void tlsSocketsHaveEveryTlsVersionEnabled() throws Exception {
        SSLSocket socket = (SSLSocket) new TLSSocketFactory().createSocket();
        List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
        assertTrue(enabled.contains("TLSv1.2"));
        for (String protocol : socket.getSupportedProtocols()) {
            // Each supported protocol must be enabled exactly when its name starts with "TLS"; the
            // protocol name doubles as the failure message.
            assertEquals(protocol, protocol.startsWith("TLS"), enabled.contains(protocol));
        }
        socket.close();
    }
}
