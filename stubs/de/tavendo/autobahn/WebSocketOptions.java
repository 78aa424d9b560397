/*
 * Stand-in for the Autobahn Android WebSocket client (not served by any registry): the options
 * this app sets.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {

    private boolean mTcpNoDelay = true;

    public void setValidateIncomingUtf8(boolean validate) {
        // org.java-websocket validates incoming UTF-8 in any case.
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        mTcpNoDelay = tcpNoDelay;
    }

    public boolean getTcpNoDelay() {
        return mTcpNoDelay;
    }
}
