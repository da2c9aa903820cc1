/*
 * Serves force_clients, delete_all_force_clients and get_flags over HTTP on a loopback port picked
 * when the server starts, reading the experiment list once from the experiments.json resource. The
 * links that force a client into an experiment exist only in this object's memory, so a new
 * instance starts with none. get_flags merges the flags of every experiment forced for a client;
 * when two of them share a key, which value wins depends on the set's unordered iteration.
 */
package com.fentenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, in stubs/, for the experiment server https://experiment.abtest.example, which can't be
 * had here. It serves force_clients, delete_all_force_clients and get_flags on a free port of
 * 127.0.0.1, reads its experiments from experiments.json beside it and keeps which client is
 * forced into which experiment in memory.
 */
public class ExperimentServer {
    private final HttpServer mServer;
    private final JSONArray mExperiments;
    private final Map<String, Set<JSONObject>> mForced = new ConcurrentHashMap<>();

    private ExperimentServer() throws IOException, JSONException {
        mExperiments = new JSONArray(read(ExperimentServer.class.getResourceAsStream("experiments.json")));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/force_clients", exchange -> handle(exchange, this::forceClient));
        mServer.createContext("/delete_all_force_clients", exchange -> handle(exchange, this::deleteAll));
        mServer.createContext("/get_flags", exchange -> handle(exchange, this::getFlags));
        mServer.start();
    }

    public static ExperimentServer start() throws IOException, JSONException {
        return new ExperimentServer();
    }

    /** The origin to give the SDK as the adhoc.server setting. */
    public String origin() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private interface Route {
        JSONObject answer(HttpExchange exchange) throws HttpError, IOException, JSONException;
    }

    private static class HttpError extends Exception {
        final int mCode;

        HttpError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private JSONObject forceClient(HttpExchange exchange) throws HttpError, IOException, JSONException {
        JSONObject request;
        try {
            request = new JSONObject(read(exchange.getRequestBody()));
        } catch (JSONException exception) {
            throw new HttpError(400, "body is not a JSON object");
        }
        String clientId = request.optString("client_id");
        String qrCode = request.optString("qr_code");
        if (clientId.isEmpty() || qrCode.isEmpty()) {
            throw new HttpError(400, "client_id and qr_code are required");
        }
        for (int i = 0; i < mExperiments.length(); i++) {
            JSONObject experiment = mExperiments.getJSONObject(i);
            if (experiment.getString("code").equals(qrCode)) {
                mForced.computeIfAbsent(clientId, id -> ConcurrentHashMap.newKeySet()).add(experiment);
                return new JSONObject().put("experiment_id", experiment.getString("id"))
                        .put("experiment_name", experiment.getString("name"));
            }
        }
        throw new HttpError(404, "no experiment has the code " + qrCode);
    }

    private JSONObject deleteAll(HttpExchange exchange) throws HttpError, JSONException {
        Set<JSONObject> dropped = mForced.remove(clientId(exchange));
        return new JSONObject().put("deleted", dropped == null ? 0 : dropped.size());
    }

    private JSONObject getFlags(HttpExchange exchange) throws HttpError, JSONException {
        JSONObject flags = new JSONObject();
        for (JSONObject experiment : mForced.getOrDefault(clientId(exchange), new LinkedHashSet<>())) {
            JSONObject experimentFlags = experiment.getJSONObject("flags");
            for (Iterator<String> keys = experimentFlags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                flags.put(key, experimentFlags.get(key));
            }
        }
        return flags;
    }

    private static String clientId(HttpExchange exchange) throws HttpError {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals("client_id") && !keyValue[1].isEmpty()) {
                    return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        throw new HttpError(400, "client_id is required");
    }

    private static void handle(HttpExchange exchange, Route route) throws IOException {
        int code = 200;
        String body;
        try {
            body = route.answer(exchange).toString();
        } catch (HttpError error) {
            code = error.mCode;
            body = error.getMessage();
        } catch (JSONException exception) {
            code = 500;
            body = exception.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
