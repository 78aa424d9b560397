/*
 * Stand-in for the maker's common library (not served by any registry): builds operation messages
 * and sends JSON on the connection that the subclass gives.
 */
package com.technorides.common.socket;

import com.google.gson.JsonObject;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {

    protected UserService mService;

    public SocketMessageSender(UserService service) {
        mService = service;
    }

    protected abstract WebSocketConnection getConnection();

    protected JsonObject createOperationJson(long opid, TypeOperation type, String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", action);
        obj.addProperty("opid", opid);
        obj.addProperty("status", type.name());
        obj.addProperty("driver", mService.userInfo().getId());
        return obj;
    }

    public void sendMessage(JsonObject obj) {
        getConnection().sendTextMessage(obj.toString());
    }
}
