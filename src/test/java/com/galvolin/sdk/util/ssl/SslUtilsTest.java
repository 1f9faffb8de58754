/*
 * Checks SslUtils.getSslSocketFactory, which builds a client socket factory from the PEM text of a
 * CA certificate, a client certificate, a private key and the key's password. Each factory is
 * proven by a real TLS handshake against a local listener built from the test resources under
 * /ssl. That listener holds the server key and certificate, trusts ca.pem and demands a client
 * certificate. handshake() runs the server side on its own thread and returns the subject name the
 * server saw, so a match shows both that the client trusted the server and that it presented
 * client.pem.
 */
package com.galvolin.sdk.util.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SslUtilsTest {

    /**
     * Protects only the in-memory key store. The key entry and KeyManagerFactory.init must use the
     * same value, or the server key cannot be read.
     */
    private static final char[] PASSWORD = "server".toCharArray();

    @Test
    public void factoryPresentsTheClientCertificateAndTrustsOnlyTheGivenCa() throws Exception {
        // An unencrypted key goes with an empty password.
        assertEquals("CN=client", handshake(SslUtils.getSslSocketFactory(pem("ca.pem"), pem("client.pem"),
                pem("client.key"), "")));
        assertEquals("CN=client", handshake(SslUtils.getSslSocketFactory(pem("ca.pem"), pem("client.pem"),
                pem("client-enc.key"), "secret")));

        // A wrong password already fails while the factory is built, before any connection.
        assertThrows(Exception.class, () -> SslUtils.getSslSocketFactory(pem("ca.pem"), pem("client.pem"),
                pem("client-enc.key"), "wrong"));
        // a server certificate from the CA is not trusted when another certificate is given as CA
        assertThrows(Exception.class, () -> handshake(SslUtils.getSslSocketFactory(pem("client.pem"),
                pem("client.pem"), pem("client.key"), "")));
    }

    /** Handshakes with a TLS listener that requires a client certificate from the CA; its subject. */
    private static String handshake(SSLSocketFactory factory) throws Exception {
        try (SSLServerSocket server = listener()) {
            // The server side accepts one connection and reports the subject of the first peer
            // certificate, which is the client's own certificate.
            FutureTask<String> peer = new FutureTask<>(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                    // getName() gives the RFC 2253 form, here "CN=client".
                    return cert.getSubjectX500Principal().getName();
                }
            });
            Thread thread = new Thread(peer);
            // As a daemon thread, an accept that never returns cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            try (SSLSocket client = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
                client.startHandshake();
                // If either side rejects the handshake, it surfaces as an exception, from
                // startHandshake or wrapped by get. The 10-second limit stops a stalled server
                // thread from hanging the test.
                return peer.get(10, TimeUnit.SECONDS);
            }
        }
    }

    private static SSLServerSocket listener() throws Exception {
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        Certificate ca = certificates.generateCertificate(Files.newInputStream(Paths.get(path("ca.pem"))));
        Certificate cert = certificates.generateCertificate(Files.newInputStream(Paths.get(path("server.pem"))));
        // Strips the PEM armor lines and decodes the Base64 body; the MIME decoder tolerates its
        // line breaks. The key must be an EC key in PKCS#8 form to fit the spec and KeyFactory
        // below.
        byte[] key = Base64.getMimeDecoder().decode(pem("server.key").replaceAll("-----[A-Z ]+-----", ""));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; null loads it empty.
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        // The chain holds only the server certificate, and the client checks it against its own
        // CA.
        store.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)),
                PASSWORD, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 takes a free port, with a backlog of 1, bound only to the loopback address.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Without a client certificate that the CA trusts, the server fails the handshake.
        server.setNeedClientAuth(true);
        return server;
    }

    private static String path(String name) throws Exception {
        // Resolves a classpath resource to a file path. A missing resource makes getResource
        // return null, and toURI then throws.
        return Paths.get(SslUtilsTest.class.getResource("/ssl/" + name).toURI()).toString();
    }

    private static String pem(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path(name))), "US-ASCII");
    }
}
