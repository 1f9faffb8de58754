/*
 * Starts a real mosquitto process on the loopback interface for tests and stops it again. The
 * private constructor writes a config into a fresh temporary folder, starts the broker with its
 * output sent to a log file in that folder, and does not return until a TCP connect to the port
 * succeeds. The factories only differ in the TLS lines added to the config. The caller owns the
 * process and must call close, normally through try-with-resources.
 */
package com.galvolin.sdk.analytics;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's mosquitto on 127.0.0.1, started on a free port (or a given one) with a config file in
 * a temporary folder; TLS with a CA, server certificate and key when given, requiring client
 * certificates then. Stop it with {@link #close()}.
 */
public final class MosquittoBroker implements AutoCloseable {

    /**
     * Tests read this port to point the SDK's endpoint at the broker.
     */
    public final int port;
    private final Process mProcess;

    private MosquittoBroker(int port, String tlsLines) throws IOException, InterruptedException {
        this.port = port;
        File dir = Files.createTempDirectory("mosquitto").toFile();
        File config = new File(dir, "mosquitto.conf");
        Files.writeString(config.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n"
                // as root it would switch to the user mosquitto, who cannot read this folder
                + "user root\n" + tlsLines);
        mProcess = new ProcessBuilder("/usr/sbin/mosquitto", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "mosquitto.log")).start();
        // The broker is polled every 50 ms for up to 10 seconds; the first successful connect
        // returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // The loop gives up early if mosquitto has already exited, for example on a bad
                // config, and stops the process before throwing.
                if (!mProcess.isAlive() || System.currentTimeMillis() > end) {
                    mProcess.destroy();
                    throw new IOException("mosquitto did not start on port " + port, e);
                }
                Thread.sleep(50);
            }
        }
    }

    /** A plain broker on the given port. */
    public static MosquittoBroker start(int port) throws IOException, InterruptedException {
        return new MosquittoBroker(port, "");
    }

    /** A TLS broker on the given port, its certificate and key and the clients' CA as PEM files. */
    public static MosquittoBroker startTls(int port, File ca, File cert, File key)
            throws IOException, InterruptedException {
        // Each value goes on its own line of the config, and require_certificate makes the broker
        // reject clients without a certificate signed by the CA.
        return new MosquittoBroker(port, "cafile " + ca + "\ncertfile " + cert + "\nkeyfile " + key
                + "\nrequire_certificate true\n");
    }

    /** A port nothing listens on now. */
    public static int freePort() throws IOException {
        // The socket is closed on return, so the port is only known to be unused at the time of
        // the call.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        mProcess.destroy();
        // Waiting for the exit means the port is released before the next test starts a broker on
        // it.
        mProcess.waitFor();
    }
}
