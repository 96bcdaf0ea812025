/*
 * Stand-in for the billing server's SKU list: a small HTTP server on this machine, JDK only. A GET
 * with gameCd, storeCd, nationCd and langCd answers the JSON array of the SKUs in catalog.tsv
 * (a header row, then a SKU a row, tab-separated) whose four codes match.
 */
package billingserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class SkuServer {
    private static final String CATALOG = "stubs/billingserver/catalog.tsv";
    private static final int CODES = 4;

    /**
     * Serves the list at url's port and path, on the loopback address, until the caller stops it.
     */
    public static HttpServer start(String url) throws IOException {
        URI uri = URI.create(url);
        List<String> rows = Files.readAllLines(Path.of(CATALOG));
        String[] keys = rows.get(0).split("\t");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
            }
            StringJoiner skus = new StringJoiner(",", "[", "]");
            for (String row : rows.subList(1, rows.size())) {
                String[] values = row.split("\t");
                boolean matches = true;
                for (int i = 0; i < CODES; i++) matches &= values[i].equals(query.get(keys[i]));
                if (!matches) continue;
                StringJoiner sku = new StringJoiner(",", "{", "}");
                for (int i = CODES; i < keys.length; i++) sku.add(quote(keys[i]) + ":" + quote(values[i]));
                skus.add(sku.toString());
            }
            byte[] body = skus.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
