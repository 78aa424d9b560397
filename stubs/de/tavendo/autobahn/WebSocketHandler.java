/*
 * Stand-in for the Autobahn Android WebSocket client (not served by any registry): the callbacks
 * a connection hands on, each a no-op until overridden.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }
}
