package com.meltanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's task server, whose POST /v2/tasks/sync RFTSdk.CreateTask calls. It
 * answers a document task with a task record built from the request's headers and body, and with
 * 400 when the body lacks what the task needs. It listens on the loopback address over HTTPS with
 * the key in the given JKS key store; the host name reaches it through the JVM's hosts file.
 * Start: java -cp stubs/target/classes:ANDROID_ALL_JAR com.meltanor.stubs.TaskServer KEYSTORE PASSWORD
 */
public class TaskServer {

    public static HttpsServer start(int port, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first provider's TLS, the same as the clients' in this JVM.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v2/tasks/sync", TaskServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject task = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = task.getJSONObject("data");
            String type = task.getString("type");
            answer.put("account_id", exchange.getRequestHeaders().getFirst("account_id"));
            answer.put("task_id", task.getString("task_id"));
            answer.put("group_id", task.getString("group_id"));
            answer.put("type", type);
            answer.put("status", "completed");
            // A validation task reads one document, the others a list of them.
            answer.put("documents", type.contains("validation") ? data.getString("doc_url") : data.getJSONArray("doc_urls"));
            if (type.contains("aadhaar") && !data.optString("consent").equals("yes")) {
                throw new JSONException("consent is required for " + type);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(443, args[0], args[1].toCharArray());
    }
}
