/*
 * Stub server standing in for the three servers the app fetches from, which can't be reached
 * here: the open-data WFS (FMIDataService), the archive server (AOEDataService) and the notice
 * file (MainActivity). Every answer is computed from the request and the files of its data folder:
 *   strikes.txt   one strike a line: latitude, longitude, unix time
 *   radar/T.png   a radar image for unix time T
 *   notice.txt    the notice text
 * Start it with: java stubs/server/com/torvozo/stubserver/StubServer.java DATA_FOLDER [PORT]
 * and point the app at it with -Dsalamat.fmi.server, -Dsalamat.aoe.server and
 * -Dsalamat.notice.server set to http://127.0.0.1:PORT.
 */
package com.torvozo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    private final File dataDir;
    private final HttpServer server;

    public StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wfs", handler(this::wfs));
        server.createContext("/fmi.php", handler(this::archive));
        server.createContext("/fmiradar.php", handler(this::radar));
        server.createContext("/fmi.txt", handler(this::notice));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app's server settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
        System.out.println("Stub server at " + stub.url() + " serving " + args[0]);
    }

    /** An answer: status and body. */
    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Route {
        Answer answer(Map<String, String> query) throws IOException;
    }

    private static HttpHandler handler(final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Answer answer;
                try {
                    answer = route.answer(query(exchange.getRequestURI().getRawQuery()));
                } catch (RuntimeException e) {
                    answer = text(400, "bad request: " + e.getMessage());
                }
                exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Answer text(int status, String text) {
        return new Answer(status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    /** The strikes of strikes.txt whose time lies in [from, to]: {latitude, longitude, time}. */
    private List<double[]> strikes(long from, long to) throws IOException {
        List<double[]> strikes = new ArrayList<>();
        File file = new File(dataDir, "strikes.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("[\\s,;]+");
                if (parts.length >= 3) {
                    long time = Long.parseLong(parts[2]);
                    if (time >= from && time <= to) {
                        strikes.add(new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), time});
                    }
                }
            }
        }
        return strikes;
    }

    private static void putUnsigned32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /** The WFS stored query: strikes in [starttime, endtime] as one gmlcov:positions block. */
    private Answer wfs(Map<String, String> query) throws IOException {
        // Only this stored query is answered, while the real open-data WFS offers many others.
        if (!"fmi::observations::lightning::multipointcoverage".equals(query.get("storedquery_id"))) {
            return text(400, "unknown stored query");
        }
        long start = Instant.parse(required(query, "starttime")).getEpochSecond();
        long end = Instant.parse(required(query, "endtime")).getEpochSecond();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs/2.0\""
                + " xmlns:gmlcov=\"http://www.opengis.net/gmlcov/1.0\">\n<wfs:member>\n<gmlcov:positions>\n");
        for (double[] s : strikes(start, end)) {
            xml.append(s[0]).append(' ').append(s[1]).append(' ').append((long) s[2]).append('\n');
        }
        xml.append("</gmlcov:positions>\n</wfs:member>\n</wfs:FeatureCollection>\n");
        return text(200, xml.toString());
    }

    /** q=d: the strikes of [d, d + 86400) as 12-byte records; q=dc: their count in 4 bytes. */
    private Answer archive(Map<String, String> query) throws IOException {
        long day = Long.parseLong(required(query, "d"));
        List<double[]> strikes = strikes(day, day + 86400 - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String q = required(query, "q");
        if (q.equals("dc")) {
            putUnsigned32(out, strikes.size());
        } else if (q.equals("d")) {
            for (double[] s : strikes) {
                putUnsigned32(out, Math.round(s[0] * 100000));
                putUnsigned32(out, Math.round(s[1] * 100000));
                putUnsigned32(out, (long) s[2]);
            }
        } else {
            return text(400, "unknown q");
        }
        return new Answer(200, out.toByteArray());
    }

    /** The newest radar image at or before d, after its 4-byte time. */
    private Answer radar(Map<String, String> query) throws IOException {
        long at = Long.parseLong(required(query, "d"));
        File best = null;
        long bestTime = -1;
        File[] images = new File(dataDir, "radar").listFiles();
        for (File image : images == null ? new File[0] : images) {
            String name = image.getName();
            if (name.endsWith(".png")) {
                long time = Long.parseLong(name.substring(0, name.length() - 4));
                if (time <= at && time > bestTime) {
                    best = image;
                    bestTime = time;
                }
            }
        }
        if (best == null) {
            return text(404, "no radar image");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUnsigned32(out, bestTime);
        out.write(Files.readAllBytes(best.toPath()));
        return new Answer(200, out.toByteArray());
    }

    private Answer notice(Map<String, String> query) throws IOException {
        File file = new File(dataDir, "notice.txt");
        return text(200, file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
    }
}
