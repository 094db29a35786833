/*
 * Stand-in for the analytics collector, which can't be had here: a small HTTP server on this
 * machine that takes the SDK's POSTs of JSON at /api/trace/request, prints each message it
 * received and answers with a short JSON receipt, so the SDK counts the message delivered.
 * Start it with: java stubs/Collector.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Collector {
  public static final String PATH = "/api/trace/request";

  /** Every JSON message received, in order of arrival. */
  public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  private final HttpServer server;

  /** Listens on the loopback address; port 0 takes a free one. */
  public Collector(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status;
    String answer;
    if (!"POST".equals(exchange.getRequestMethod()) || !body.trim().startsWith("{")) {
      status = 400;
      answer = "{\"error\":\"POST a JSON object\"}";
    } else {
      received.add(body);
      System.out.println("collector received: " + body);
      status = 200;
      answer = "{\"received\":" + body.getBytes(StandardCharsets.UTF_8).length + "}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    Collector collector = new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("collector listening on " + collector.url());
  }
}
