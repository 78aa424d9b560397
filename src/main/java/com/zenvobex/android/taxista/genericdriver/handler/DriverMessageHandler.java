/*
 * One shared handler parses each text frame as JSON, reads its action and calls the matching
 * method only when the activity set last has the right type. setActivity replaces that activity,
 * so a push that arrives while a different screen is set goes nowhere. mConnection is a single
 * static WebSocket connection, created when the class loads.
 */
package com.zenvobex.android.taxista.genericdriver.handler;

import android.app.Activity;

import com.splunk.mint.Mint;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.global.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;

/**
 * Receives the socket's pushes and hands each, by its action, to the activity that registered last:
 * new trips to MainActivity, chat messages to ChatActivity. Others are dropped.
 */
public class DriverMessageHandler extends WebSocketHandler {

    public static WebSocketConnection mConnection = new WebSocketConnection();
    private static DriverMessageHandler mInstance;
    private Activity mActivity;

    /**
     * Created lazily and synchronized, so every caller gets the same handler.
     */
    public static synchronized DriverMessageHandler instance() {
        if (mInstance == null) {
            mInstance = new DriverMessageHandler();
        }
        return mInstance;
    }

    /**
     * The activity is held until the next call; nothing here clears it.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onTextMessage(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // A payload that is not JSON, or has no "action", throws JSONException. It is logged
            // to Mint and caught, so one bad frame does not stop later ones.
            String action = json.getString("action");
            // For a new trip only the nested "operation" object is passed on; a chat message
            // passes the whole JSON.
            if (Utils.PUSH_NEW_TRIP.equals(action) && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).showNewTrip(json.getJSONObject("operation"));
            } else if (Utils.PUSH_NEW_MESSAGE.equals(action) && mActivity instanceof ChatActivity) {
                ((ChatActivity) mActivity).showMessage(json);
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }
}
