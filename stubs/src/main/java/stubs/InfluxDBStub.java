package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an InfluxDB 2 server, for the tests and the example: it keeps its buckets in memory
 * and serves only the calls that the library's client sends (line-protocol writes, Flux queries
 * filtered by bucket and measurement and answered as annotated CSV, organizations and buckets).
 * Every request needs "Authorization: Token T", T one of the tokens it was started with.
 * Start: java stubs.InfluxDBStub PORT ORG TOKEN [TOKEN ...]
 */
public class InfluxDBStub {
    private static final Gson GSON = new Gson();
    private static final Pattern BUCKET = Pattern.compile("from\\(bucket:\\s*\"([^\"]*)\"\\)");
    private static final Pattern MEASUREMENT = Pattern.compile("r\\._measurement\\s*==\\s*\"([^\"]*)\"");
    private static final Map<String, Long> NANOS = Map.of("ns", 1L, "us", 1000L, "ms", 1000000L, "s", 1000000000L);

    private final String org;
    private final String orgId = "0000000000000001";
    private final Set<String> tokens;
    // bucket id to its name, and bucket name to its records {_time, _measurement, _field, _value}
    private final Map<String, String> bucketNames = new LinkedHashMap<>();
    private final Map<String, List<String[]>> records = new HashMap<>();
    private int lastId = 1;

    private InfluxDBStub(String org, String... tokens) {
        this.org = org;
        this.tokens = Set.of(tokens);
    }

    public static HttpServer start(int port, String org, String... tokens) throws IOException {
        InfluxDBStub stub = new InfluxDBStub(org, tokens);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any listed token may do every operation, whereas InfluxDB 2 checks each token's
        // permissions per org and bucket.
        if (auth == null || !auth.startsWith("Token ") || !tokens.contains(auth.substring(6))) {
            reply(exchange, 401, error("unauthorized", "unauthorized access"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/api/v2/write")) {
            write(params.get("bucket"), NANOS.get(params.getOrDefault("precision", "ns")), body);
            reply(exchange, 204, null);
        } else if (path.equals("/api/v2/query")) {
            query(exchange, GSON.fromJson(body, JsonObject.class).get("query").getAsString());
        } else if (path.equals("/api/v2/orgs")) {
            // The org list is fixed at one org and ignores query filters, unlike InfluxDB 2, which
            // filters organizations by parameters such as org.
            reply(exchange, 200, GSON.toJson(Map.of("orgs", List.of(Map.of("id", orgId, "name", org)))));
        } else if (path.equals("/api/v2/buckets") && method.equals("GET")) {
            List<Map<String, String>> buckets = new ArrayList<>();
            bucketNames.forEach((id, name) -> {
                if (name.equals(params.getOrDefault("name", name))) {
                    buckets.add(bucket(id, name));
                }
            });
            reply(exchange, 200, GSON.toJson(Map.of("buckets", buckets)));
        } else if (path.equals("/api/v2/buckets") && method.equals("POST")) {
            String name = GSON.fromJson(body, JsonObject.class).get("name").getAsString();
            if (records.containsKey(name)) {
                reply(exchange, 422, error("conflict", "bucket with name " + name + " already exists"));
            } else {
                reply(exchange, 201, GSON.toJson(bucket(createBucket(name), name)));
            }
        } else if (path.startsWith("/api/v2/buckets/") && method.equals("DELETE")
                && bucketNames.containsKey(path.substring(16))) {
            records.remove(bucketNames.remove(path.substring(16)));
            reply(exchange, 204, null);
        } else {
            reply(exchange, 404, error("not found", method + " " + path + " not found"));
        }
    }

    /** A point a line: measurement[,tag=value...] field=value[,field=value...] [timestamp]. */
    private void write(String bucket, long nanos, String body) {
        // A write to an unknown bucket creates it here, whereas InfluxDB 2 answers such a write
        // with 404.
        if (!records.containsKey(bucket)) {
            createBucket(bucket);
        }
        for (String line : body.split("\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length < 2) {
                continue;
            }
            long time = parts.length > 2 ? Long.parseLong(parts[2]) * nanos : System.currentTimeMillis() * 1000000L;
            String measurement = parts[0].split(",")[0];
            for (String field : parts[1].split(",")) {
                String[] keyValue = field.split("=", 2);
                // Tags are dropped and every value is kept as text with quotes and the i or u
                // suffix removed. InfluxDB 2 keeps tags as columns and returns values typed as
                // long, double, boolean or string.
                String value = keyValue[1].replaceAll("^\"|\"$|(?<=\\d)[iu]$", "");
                records.get(bucket).add(new String[] {
                        Instant.ofEpochSecond(0, time).toString(), measurement, keyValue[0], value});
            }
        }
    }

    /**
     * Only the from() bucket and one _measurement equality filter are honoured here; range and
     * other Flux functions are ignored. All rows form a single table, without the _start and _stop
     * columns InfluxDB 2 returns.
     */
    private void query(HttpExchange exchange, String flux) throws IOException {
        Matcher bucket = BUCKET.matcher(flux);
        String name = bucket.find() ? bucket.group(1) : "";
        if (!records.containsKey(name)) {
            reply(exchange, 404, error("not found", "bucket \"" + name + "\" not found"));
            return;
        }
        Matcher measurement = MEASUREMENT.matcher(flux);
        String wanted = measurement.find() ? measurement.group(1) : null;
        StringBuilder csv = new StringBuilder("#datatype,string,long,dateTime:RFC3339,string,string,string\n"
                + "#group,false,false,false,true,true,false\n#default,_result,,,,,\n"
                + ",result,table,_time,_measurement,_field,_value\n");
        int rows = 0;
        for (String[] record : records.get(name)) {
            if (wanted == null || wanted.equals(record[1])) {
                csv.append(",,0,").append(String.join(",", record)).append('\n');
                rows++;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
        reply(exchange, 200, rows == 0 ? "" : csv.append('\n').toString());
    }

    private String createBucket(String name) {
        String id = String.format("%016x", ++lastId);
        bucketNames.put(id, name);
        records.put(name, new ArrayList<>());
        return id;
    }

    private Map<String, String> bucket(String id, String name) {
        return Map.of("id", id, "name", name, "orgID", orgId);
    }

    private static String error(String code, String message) {
        return GSON.toJson(Map.of("code", code, "message", message));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
