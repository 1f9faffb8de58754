/*
 * A small working stand-in for the SDK's backend, written for this project; it is not the real
 * backend. It does the backend's work for the SDK's HTTP calls and no more: the endpoints document,
 * the config (answered with status 1 when the SDK already has the current marker) and a plain
 * placeholder image for image paths.
 */
package com.galvolin.stubs;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory.HttpEndpoint;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.EndpointFactory.Endpoint;
import com.galvolin.protobuf.config.nano.EndpointFactory.Endpoints;
import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * An HTTP server on 127.0.0.1, on a free port. Per subdomain it holds the API key, the Endpoints
 * document and the Config that {@link #put} hands it, and serves:
 * <ul>
 * <li>GET /&lt;subdomain&gt;/endpoints on localhost: the Endpoints document
 * ({@link #endpointsUrl()} is the ServiceSettings.endpointsUrl that names it);</li>
 * <li>GET /config/&lt;platform&gt;/&lt;language&gt;[/&lt;marker&gt;] on &lt;subdomain&gt;.localhost:
 * the Config, or a Config of status 1 carrying the marker when the request's marker is the
 * current one (the config endpoint of {@link #endpoints()});</li>
 * <li>GET /images/&lt;transformations&gt;/&lt;path&gt;: a grey PNG, without a key (the cloudinary
 * endpoint of {@link #endpoints()}).</li>
 * </ul>
 * The endpoints and the config need the subdomain's key in the PublicApiKey header: none gives
 * 401, a wrong one 403; an unknown subdomain or path gives 404.
 */
public final class BackendStub implements Closeable {

    private static final String KEY_HEADER = "PublicApiKey";
    private static final byte[] IMAGE = placeholderPng();

    private final HttpServer mServer;
    private final Map<String, Site> mSites = new ConcurrentHashMap<>();

    private static final class Site {
        final String apiKey;
        final byte[] endpoints;
        final byte[] config;
        final String marker;

        Site(String apiKey, byte[] endpoints, byte[] config, String marker) {
            this.apiKey = apiKey;
            this.endpoints = endpoints;
            this.config = config;
            this.marker = marker;
        }
    }

    /** Starts the server. */
    public BackendStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The ServiceSettings.endpointsUrl that names this server's endpoints document. */
    public String endpointsUrl() {
        return "http://localhost:" + port() + "/%s/endpoints";
    }

    /** An Endpoints document whose base, config and cloudinary endpoints point at this server. */
    public Endpoints endpoints() {
        Endpoints endpoints = new Endpoints();
        endpoints.endpoints = new Endpoint[] {
                new Endpoint().setBase(new HttpEndpoint().setUrl("http://localhost:" + port())),
                new Endpoint().setConfig(new HttpEndpoint().setUrl("/config/:platform/:language")),
                new Endpoint().setCloudinary(new HttpEndpoint().setUrl("http://localhost:" + port() + "/images"))
        };
        return endpoints;
    }

    /** Sets, or replaces, what the subdomain's requests get; the messages are copied as bytes. */
    public void put(String subdomain, String apiKey, Endpoints endpoints, Config config) {
        mSites.put(subdomain, new Site(apiKey, MessageNano.toByteArray(endpoints),
                MessageNano.toByteArray(config), config.marker));
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/demo/endpoints" splits into "", "demo", "endpoints".
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // Every path under /images gets the same 16×16 grey PNG, whatever its transformations and
        // path. Cloudinary, by contrast, renders the requested image with those transformations
        // applied.
        if (parts.length > 2 && parts[1].equals("images")) {
            send(exchange, 200, IMAGE);
            return;
        }
        boolean isEndpoints = parts.length == 3 && parts[2].equals("endpoints");
        boolean isConfig = (parts.length == 4 || parts.length == 5) && parts[1].equals("config");
        // The SDK asks for the config on <subdomain>.<host>.
        String host = exchange.getRequestHeaders().getFirst("Host");
        String subdomain = isEndpoints ? parts[1]
                : (isConfig && host != null && host.indexOf('.') > 0) ? host.substring(0, host.indexOf('.')) : null;
        Site site = (subdomain == null) ? null : mSites.get(subdomain);
        String key = exchange.getRequestHeaders().getFirst(KEY_HEADER);
        if (site == null) {
            send(exchange, 404, null);
        } else if (key == null) {
            send(exchange, 401, null);
        } else if (!key.equals(site.apiKey)) {
            send(exchange, 403, null);
        } else if (isEndpoints) {
            send(exchange, 200, site.endpoints);
        } else if (parts.length == 5 && !site.marker.isEmpty() && parts[4].equals(site.marker)) {
            Config notModified = new Config();
            notModified.status = 1;
            notModified.marker = site.marker;
            send(exchange, 200, MessageNano.toByteArray(notModified));
        } else {
            send(exchange, 200, site.config);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, (body == null) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static byte[] placeholderPng() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0x9E9E9E);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
