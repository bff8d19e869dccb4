package com.example.bbc.backoffice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote back office (its OData-style web service cannot be had here).
 * A small HTTP server: `POST /<Operation>` with the JSON body that com.example.bbc.modules.State sends, answered
 * from the seed data in stubs/seed/*.json and from what the app sent since (kept in memory).
 * It also stands in for the network devices (see DeviceOperations): the Epson fiscal printer's SOAP XML at
 * `POST /cgi-bin/fpmate.cgi` on the same port, and the Zebra label printer's raw TCP port (a second port,
 * labelPrinterPort()), which keeps the text each connection sends.
 * Run alone: see README ("The stand-in back office alone"); arguments PORT [LABEL_PRINTER_PORT].
 */
public class BackOfficeServer {

    interface Operation {
        JsonElement answer(JsonObject body) throws Exception;
    }

    /** An answer the operation refuses: sent as HTTP 400 with the message. */
    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    public final Data data;
    private final HttpServer http;
    private final ServerSocket labelPrinter;
    private final Map<String, Operation> operations = new HashMap<>();

    private BackOfficeServer(HttpServer http, ServerSocket labelPrinter, Data data) {
        this.http = http;
        this.labelPrinter = labelPrinter;
        this.data = data;
        Operations.register(this);
        http.createContext("/", this::handle);
        http.createContext(DeviceOperations.FISCAL_PRINTER_PATH, this::handleFiscalPrinter);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "back office");
            thread.setDaemon(true);
            return thread;
        }));
    }

    void on(String operation, Operation handler) {
        operations.put(operation, handler);
    }

    public static BackOfficeServer start(int port) throws IOException {
        return start(port, 0);
    }

    /** labelPrinterPort 0: a free port. */
    public static BackOfficeServer start(int port, int labelPrinterPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ServerSocket labelPrinter = new ServerSocket(labelPrinterPort, 50, InetAddress.getByName("127.0.0.1"));
        BackOfficeServer server = new BackOfficeServer(http, labelPrinter, Data.load(seedFolder()));
        http.start();
        Thread listener = new Thread(server::listenAsLabelPrinter, "LabelPrinterStandIn");
        listener.setDaemon(true);
        listener.start();
        return server;
    }

    static Path seedFolder() {
        return Paths.get("stubs", "seed");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app's data-source setting takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The stand-in label printer's TCP port on 127.0.0.1. */
    public int labelPrinterPort() {
        return labelPrinter.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            labelPrinter.close();
        } catch (IOException ignored) {
        }
    }

    private void handleFiscalPrinter(HttpExchange exchange) throws IOException {
        String xml = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer;
        synchronized (data) {
            answer = DeviceOperations.fiscalPrinter(data, xml);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // one connection at a time, as the printer takes one job after the other
    private void listenAsLabelPrinter() {
        while (!labelPrinter.isClosed()) {
            try (Socket connection = labelPrinter.accept()) {
                String text = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
                synchronized (data) {
                    DeviceOperations.labelPrinter(data, text);
                }
            } catch (IOException e) {
                if (labelPrinter.isClosed()) return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Operation operation = operations.get(name);
        int status = 200;
        String answer;
        try {
            if (operation == null) throw new Refused("Unknown operation " + name);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject request = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (data) { // the answer may hold live rows: written out before another request changes them
                JsonElement result = operation.answer(request);
                answer = result == null ? "null" : result.toString();
            }
        } catch (Refused e) {
            status = 400;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092, args.length > 1 ? Integer.parseInt(args[1]) : 9100);
        System.out.println("Back office stand-in listening on http://" + server.address());
        System.out.println("Fiscal printer stand-in: printer address " + server.address() + "; label printer stand-in: 127.0.0.1 port " + server.labelPrinterPort());
    }
}
