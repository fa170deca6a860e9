/*
 * Small working replacement for the feedback server (feedback.example/feedback_hub/), which can't
 * be had here. It takes the app's form POST (project, version, feedback), appends each feedback as
 * one tab-separated line to a file and answers "OK". The app reaches it through Java's proxy
 * settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, with its URL unchanged.
 * Start: java stubs/feedback-server/feedbackserver/FeedbackServer.java [port] [file]
 */
package feedbackserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class FeedbackServer {

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback_hub/", exchange -> {
            int status = 405;
            String answer = "POST only";
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : body.split("&")) {
                    String[] nameValue = field.split("=", 2);
                    if (nameValue.length == 2) {
                        form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                    }
                }
                status = 400;
                answer = "no feedback field";
                if (form.containsKey("feedback")) {
                    String line = form.get("project") + "\t" + form.get("version") + "\t"
                            + form.get("feedback").replace("\n", " ") + "\n";
                    synchronized (FeedbackServer.class) {
                        Files.write(file, line.getBytes(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    status = 200;
                    answer = "OK";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path file = Paths.get(args.length > 1 ? args[1] : "feedback.txt");
        start(port, file);
        System.out.println("Feedback server on 127.0.0.1:" + port + ", feedback kept in " + file.toAbsolutePath());
    }
}
