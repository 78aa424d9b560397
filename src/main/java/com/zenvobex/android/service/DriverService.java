package com.zenvobex.android.service;

import android.location.Address;
import android.location.Location;

import com.technorides.common.users.UserService;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;

import org.json.JSONObject;

import me.android.tools.reflect.Async;

/**
 * The driver's session and the calls to the dispatch server. Wrapped by {@link Async}, a method
 * whose last argument is an observer runs off the caller's thread and its return value reaches
 * onResult; a server refusal reaches onError as a {@link DriverProtocol.ServerException} whose
 * message is the server's reason.
 */
public interface DriverService extends UserService {

    Credentials getCredentials();

    void restoreSession();

    DriverProtocol.SessionIDResponse session();

    FullDriverState.DriverState getState();

    void setState(FullDriverState.DriverState state);

    DriverTrip getTrip();

    /**
     * null clears the current trip.
     */
    void setTrip(DriverTrip trip);

    /**
     * The current trip's id, 0 without one.
     */
    long getOpId();

    void saveLocation(Location location);

    DriverProtocol.Position locationSp();

    String getLocationJson(double latitude, double longitude, boolean inTransaction);

    String getLocationJson(double latitude, double longitude, boolean inTransaction, long opId);

    String getLocationJson(boolean inTransaction);

    String getLocationJson(boolean inTransaction, long opId);

    String pongDriverJson();

    DriverProtocol.SessionIDResponse login(Credentials cred, Async.Observer<DriverProtocol.SessionIDResponse> observer);

    JSONObject register(Credentials cred, Async.Observer<JSONObject> observer);

    JSONObject getConversationList(int page, Async.Observer<JSONObject> observer);

    JSONObject getConversation(String receiverId, int page, Async.Observer<JSONObject> observer);

    JSONObject getIrc(int page, Async.Observer<JSONObject> observer);

    JSONObject getContactList(int page, String query, String type, Async.Observer<JSONObject> observer);

    JSONObject getAudioDetails(String messageId, Async.Observer<JSONObject> observer);

    JSONObject getBalance(Async.Observer<JSONObject> observer);

    JSONObject payBalance(Async.Observer<JSONObject> observer);

    JSONObject createTrip(Address address, Async.Observer<JSONObject> observer);
}
