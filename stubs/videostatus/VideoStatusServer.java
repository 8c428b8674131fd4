// Small working replacement for the video-status server that PVI_ThemeActivity calls (videostatus.example),
// which can't be reached here. It lists the videos of the folder it serves as
// {"data":{"posts":[{"file_name": URL}]}}, over HTTPS only, and serves those files and their thumbs/NAME.png.
// start() points the JVM's proxy settings at it, so the app's URLs stay as they are: plain HTTP requests come
// to it as a proxy, HTTPS ones through a CONNECT tunnel to its TLS side, whose throwaway certificate for
// videostatus.example (made with the JDK's keytool) the JVM's trust-store settings name.
package videostatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VideoStatusServer {

    private static final String PASSWORD = "videostatus";

    public final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;

    private VideoStatusServer(HttpServer http, HttpsServer https, ServerSocket tunnel) {
        this.http = http;
        this.https = https;
        this.tunnel = tunnel;
    }

    /** Serves the folder on free ports of 127.0.0.1 and points the JVM's proxy and trust-store settings at them. */
    public static VideoStatusServer start(final File folder) throws Exception {
        HttpHandler handler = exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith(".php") && exchange instanceof HttpsExchange) {
                    list(exchange, folder);
                } else if (path.startsWith("/videos/") && new File(folder, path.substring(8)).isFile()) {
                    send(exchange, 200, Files.readAllBytes(new File(folder, path.substring(8)).toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", handler);
        http.start();

        File keys = File.createTempFile("videostatus", ".p12");
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keyalg", "RSA",
                "-alias", "videostatus", "-dname", "CN=videostatus.example", "-ext", "SAN=dns:videostatus.example",
                "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();

        final ServerSocket tunnel = new ServerSocket(0, 50, loopback);
        new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    connect(tunnel.accept(), https.getAddress());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        return new VideoStatusServer(http, https, tunnel);
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        tunnel.close();
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            System.clearProperty(name);
        }
    }

    /** Answers a CONNECT request and joins the client to the TLS side. */
    private static void connect(Socket client, InetSocketAddress tls) throws IOException {
        InputStream in = client.getInputStream();
        for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
            int c = in.read();
            if (c < 0) {
                client.close();
                return;
            }
            last4 = last4 << 8 | c;
        }
        Socket server = new Socket(tls.getAddress(), tls.getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        pipe(in, server, client);
        pipe(server.getInputStream(), client, server);
    }

    private static void pipe(final InputStream from, final Socket to, final Socket other) {
        new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            } finally {
                try {
                    to.close();
                    other.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private static void list(HttpExchange exchange, File folder) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        JSONArray posts = new JSONArray();
        for (File file : files) {
            posts.put(new JSONObject().put("file_name", "http://" + host + "/videos/" + file.getName()));
        }
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("posts", posts));
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
