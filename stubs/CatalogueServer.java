// Stand-in for the servers that the app calls: the application catalogue (marketplace.json, its APKs and images)
// and the usage webhook. Run from the project folder: java stubs/CatalogueServer.java [port], 8080 by default.
// GET serves a file of stubs/data, marketplace.json with this server's own address in place of {base};
// POST takes a usage report: 200 and the report printed when the body is JSON, 400 when not.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CatalogueServer {
    private static final Path DATA = Paths.get("stubs", "data").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if (exchange.getRequestMethod().equals("POST")) {
                final String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                status = isJson(report) ? 200 : 400;
                System.out.println("Report " + exchange.getRequestURI() + " -> " + status + ": " + report);
            } else {
                final Path file = DATA.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(DATA) && Files.isRegularFile(file)) {
                    status = 200;
                    body = Files.readAllBytes(file);
                    if (file.endsWith("marketplace.json")) {
                        final String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                        body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                    }
                }
                System.out.println("GET " + exchange.getRequestURI() + " -> " + status);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Catalogue and webhook stand-in on http://127.0.0.1:" + port);
    }

    // Reduces the text to "" or 0: strings become "", numbers and literals 0, and arrays and objects of those 0
    static boolean isJson(String text) {
        String s = text.replaceAll("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"", "\"\"")
                .replaceAll("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null", "0")
                .replaceAll("\\s", "");
        for (String before = ""; !s.equals(before); ) {
            before = s;
            s = s.replaceAll("\\[(?:(?:\"\"|0)(?:,(?:\"\"|0))*)?]", "0")
                    .replaceAll("\\{(?:\"\":(?:\"\"|0)(?:,\"\":(?:\"\"|0))*)?}", "0");
        }
        return s.equals("\"\"") || s.equals("0");
    }
}
