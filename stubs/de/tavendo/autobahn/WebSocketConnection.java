/*
 * Stand-in for the Autobahn Android WebSocket client (not served by any registry): the members this
 * app calls, handing on to org.java-websocket's client. The handler is called on the main looper.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private WebSocketClient mClient;

    /**
     * Unlike Autobahn, which throws when already connected, this stub closes any earlier client
     * and connects again.
     */
    public void connect(String wsUri, final WebSocketHandler handler, WebSocketOptions options) throws WebSocketException {
        disconnect();
        try {
            mClient = new WebSocketClient(new URI(wsUri)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onOpen();
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTextMessage(message);
                        }
                    });
                }

                @Override
                public void onClose(final int code, final String reason, boolean remote) {
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            // This stub passes on java-websocket's close code (for example 1000),
                            // not Autobahn's own small close-reason codes.
                            handler.onClose(code, reason);
                        }
                    });
                }

                @Override
                public void onError(Exception ex) {
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        mClient.setTcpNoDelay(options.getTcpNoDelay());
        mClient.connect();
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void sendTextMessage(String payload) {
        mClient.send(payload);
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.close();
            mClient = null;
        }
    }
}
