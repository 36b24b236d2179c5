/*
 * Stand-in for the recognition and stats server: a loopback HTTP server on a free port that reads
 * each multipart request on /recognize and /stats and answers 200 with a line per part it received
 * (name, file name, byte count). It keeps the parts of each request for its caller.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements AutoCloseable {
    public static class Part {
        public final String name;
        public final String fileName;
        public final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    /** Each request's parts, in the order they arrived. */
    public final BlockingQueue<List<Part>> requests = new LinkedBlockingQueue<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/recognize", this::handle);
        server.createContext("/stats", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        StringBuilder reply = new StringBuilder();
        String[] sections = body.split(Pattern.quote("\r\n" + boundary));
        for (int i = 0; i < sections.length; i++) {
            String section = i == 0 ? sections[0].substring(boundary.length()) : sections[i];
            if (section.startsWith("--")) {
                break;
            }
            int headersEnd = section.indexOf("\r\n\r\n");
            String headers = section.substring(0, headersEnd);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            Part part = new Part(name.find() ? name.group(1) : "", fileName.find() ? fileName.group(1) : "-",
                    section.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            parts.add(part);
            reply.append(part.name).append(' ').append(part.fileName).append(' ').append(part.data.length).append('\n');
        }
        requests.add(parts);
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
