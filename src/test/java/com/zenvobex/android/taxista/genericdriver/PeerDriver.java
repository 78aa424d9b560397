/*
 * Stands in for a second driver on the dispatch server replacement. The constructor logs in over
 * HTTP through DriverTestCase.http, takes the driver id and token from the reply, and opens a
 * WebSocket on port 18081 with both in its query. Each text frame the server pushes is parsed into
 * JSON and queued, and next reads the queue in arrival order. send writes chat frames shaped like
 * the app's, and waitStored polls the server's HTTP pages until it holds a given number of
 * messages.
 */
package com.zenvobex.android.taxista.genericdriver;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another driver on the dispatch server replacement: logged in over HTTP, on its own socket,
 * keeping what the server pushes to it.
 */
public class PeerDriver {

    /**
     * The server's id for this driver; send puts it in every frame as sender_id.
     */
    public final int id;
    /**
     * Session token from the login reply, used in the socket query and in each waitStored request.
     */
    public final String token;
    private final WebSocketClient socket;
    /**
     * Filled on the socket's thread and drained on the test's, so it is a blocking, thread-safe
     * queue.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public PeerDriver(String email, String password) throws Exception {
        // If the reply has no driver object, as with an error body, getJSONObject throws and no
        // socket is opened.
        JSONObject login = DriverTestCase.http("POST", "/driver/login?email=" + email + "&password=" + password
                + "&rtaxi=" + DriverTestCase.RTAXI);
        id = login.getJSONObject("driver").getInt("id");
        token = login.getString("token");
        socket = new WebSocketClient(new URI("ws://127.0.0.1:18081/driver?id=" + id + "&token=" + token)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    // An exception here is raised on the socket's thread, so a test only sees the
                    // missing entry.
                    received.add(new JSONObject(message));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Waits at most 5 s and ignores the result, so a failed connect is not reported here.
        socket.connectBlocking(5, TimeUnit.SECONDS);
    }

    /**
     * A chat message as the app sends it: type 1 to one receiver, type 0 to the radio taxi.
     */
    public void send(int type, Integer receiverId, int typeMessage, String filename, String bytes) throws Exception {
        // Every frame carries type_user TAXISTA and rtaxi_id 7; a text message passes an empty
        // filename and its text as bytes.
        JSONObject message = new JSONObject().put("action", "SendMessage").put("sender_id", id).put("type", type)
                .put("type_user", "TAXISTA").put("rtaxi_id", "7").put("filename", filename).put("bytes", bytes)
                .put("type_message", typeMessage);
        // Null receiver leaves the key out entirely, as for type 0 radio messages.
        if (receiverId != null) {
            message.put("receiver_id", receiverId);
        }
        socket.send(message.toString());
    }

    /**
     * Waits until the server holds this many messages of a page, e.g. "/chat/irc?page=0".
     */
    public void waitStored(String pathAndQuery, int count) throws Exception {
        // Appends &token, so pathAndQuery must already hold a query, e.g. "/chat/irc?page=0"
        // becomes "/chat/irc?page=0&token=...". The count must match exactly, so more stored
        // messages than expected also keep it waiting until the limit.
        DriverTestCase.waitFor(() -> DriverTestCase.http("GET", pathAndQuery + "&token=" + token).getJSONArray("data").length() == count);
    }

    public JSONObject next() throws InterruptedException {
        // Returns null when nothing arrives within 10 s, so a caller that reads a field from it
        // fails there.
        return received.poll(10, TimeUnit.SECONDS);
    }

    public void close() {
        socket.close();
    }
}
