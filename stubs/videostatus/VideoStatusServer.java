// Small working replacement for the video-status server that PVI_ThemeActivity calls (videostatus.example),
// which can't be reached here. It lists the videos of the folder it serves as
// {"data":{"posts":[{"file_name": URL}]}} and serves those files and their thumbs/NAME.png.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort settings, so the app's URL stays as it is.
package videostatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class VideoStatusServer {

    /** Serves the folder on a free port of 127.0.0.1; the caller points http.proxyHost/http.proxyPort at it. */
    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith(".php")) {
                    list(exchange, folder);
                } else if (path.startsWith("/videos/") && new File(folder, path.substring(8)).isFile()) {
                    send(exchange, 200, Files.readAllBytes(new File(folder, path.substring(8)).toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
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
