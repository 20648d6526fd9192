/*
 * Stand-in server, on 127.0.0.1, for the two outside services that AI calls; JDK's com.sun.net.httpserver only.
 * - /howto/...: the app's own web service (user registration, access tokens), written from AI's calls.
 * - /rest/2.0/ocr/v1/general_basic: the cloud vision service's OCR, handed on to Debian's tesseract.
 * - /rest/2.0/image-classify/...: a plain stand-in for the vision service's classifiers. No recognition
 *   model is served here: it names the colours that the image's pixels fall into, with their shares as score.
 * Run: java stubs/StubServer.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StubServer {

    static final String[] COLOUR_NAMES = {"黑色", "白色", "灰色", "红色", "绿色", "蓝色", "黄色"};
    static final int[][] COLOURS = {{0, 0, 0}, {255, 255, 255}, {128, 128, 128}, {255, 0, 0}, {0, 160, 0}, {0, 0, 255}, {255, 255, 0}};

    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    public volatile String lastPath;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/howto/user/add/", this::addUser);
        server.createContext("/howto/ocr/get-access-token/", this::accessToken);
        server.createContext("/rest/2.0/ocr/v1/general_basic", exchange -> vision(exchange, null));
        server.createContext("/rest/2.0/image-classify/v2/advanced_general", exchange -> vision(exchange, "keyword"));
        for (String type : new String[]{"animal", "plant", "flower"}) {
            server.createContext("/rest/2.0/image-classify/v1/" + type, exchange -> vision(exchange, "name"));
        }
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer on http://127.0.0.1:" + stub.port());
    }

    // GET /howto/user/add/{username}/addedUser?app=…&applicationId=…
    private void addUser(HttpExchange exchange) throws IOException {
        String username = exchange.getRequestURI().getPath().substring("/howto/user/add/".length()).split("/")[0];
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (query.getOrDefault("app", "").isEmpty() || query.getOrDefault("applicationId", "").isEmpty()) {
            send(exchange, 200, "missing app or applicationId");
        } else if (!users.add(username)) {
            send(exchange, 200, "user exists");
        } else {
            send(exchange, 200, "success");
        }
    }

    // GET /howto/ocr/get-access-token/{username}
    private void accessToken(HttpExchange exchange) throws IOException {
        String username = exchange.getRequestURI().getPath().substring("/howto/ocr/get-access-token/".length());
        if (!users.contains(username)) {
            send(exchange, 403, "unknown user");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, token);
    }

    // POST …?access_token=T with form field image; nameField null for OCR, else the classifier's name field
    private void vision(HttpExchange exchange, String nameField) throws IOException {
        lastPath = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Tokens issued here stay valid until the server stops, whereas the vision service's
        // access tokens expire.
        if (!tokens.contains(form(exchange.getRequestURI().getRawQuery()).getOrDefault("access_token", ""))) {
            send(exchange, 200, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
            return;
        }
        try {
            byte[] image = Base64.getDecoder().decode(form(body).getOrDefault("image", ""));
            send(exchange, 200, nameField == null ? ocr(image) : classify(image, nameField));
        } catch (Exception e) {
            send(exchange, 200, "{\"error_code\":216201,\"error_msg\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static String ocr(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(file.toPath(), image);
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("tesseract failed");
            }
            // level 5 rows are words: group them by block, paragraph and line
            Map<String, List<String[]>> lines = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] cells = row.split("\t");
                if (cells.length >= 12 && cells[0].equals("5") && !cells[11].isBlank()) {
                    lines.computeIfAbsent(cells[2] + "." + cells[3] + "." + cells[4], key -> new ArrayList<>()).add(cells);
                }
            }
            List<String> items = new ArrayList<>();
            for (List<String[]> words : lines.values()) {
                List<String> texts = new ArrayList<>();
                double confidence = 0;
                for (String[] word : words) {
                    texts.add(word[11].strip());
                    confidence += Double.parseDouble(word[10]) / 100;
                }
                // probability is always added here, while the cloud OCR includes it only when the
                // request asks for it; log_id and words_result_num are never sent.
                items.add("{\"words\":" + quote(String.join(" ", texts))
                        + ",\"probability\":{\"average\":" + confidence / words.size() + "}}");
            }
            return "{\"words_result\":[" + String.join(",", items) + "]}";
        } finally {
            file.delete();
        }
    }

    private static String classify(byte[] image, String nameField) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            throw new IOException("image format error");
        }
        int[] counts = new int[COLOURS.length];
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int nearest = 0;
                long best = Long.MAX_VALUE;
                for (int i = 0; i < COLOURS.length; i++) {
                    long r = (rgb >> 16 & 0xff) - COLOURS[i][0], g = (rgb >> 8 & 0xff) - COLOURS[i][1], b = (rgb & 0xff) - COLOURS[i][2];
                    long distance = r * r + g * g + b * b;
                    if (distance < best) {
                        best = distance;
                        nearest = i;
                    }
                }
                counts[nearest]++;
            }
        }
        double pixels = picture.getWidth() * picture.getHeight();
        Integer[] order = new Integer[COLOURS.length];
        Arrays.setAll(order, i -> i);
        Arrays.sort(order, (a, b) -> counts[b] - counts[a]);
        List<String> items = new ArrayList<>();
        for (int i : order) {
            if (counts[i] > 0) {
                // The reply lacks the cloud classifier's log_id and result_num fields, and
                // advanced_general entries carry no root.
                items.add("{\"" + nameField + "\":" + quote(COLOUR_NAMES[i]) + ",\"score\":" + counts[i] / pixels + "}");
            }
        }
        return "{\"result\":[" + String.join(",", items) + "]}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
