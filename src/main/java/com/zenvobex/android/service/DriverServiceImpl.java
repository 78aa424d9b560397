/*
 * Implements the driver service over HTTP and SharedPreferences, with one instance per process
 * handed out by getInstance. The constructor restores the saved session right away, and login
 * replaces it and writes it back. Most server calls build a QueryString, usually starting with the
 * session token, and pass it through request and send, which return the parsed JSON or throw
 * ServerException. mSession and mCredentials stay null until login or a restored session sets
 * them, so the token-based calls and pongDriverJson need one of those first or they fail with a
 * NullPointerException.
 */
package com.zenvobex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import com.google.gson.JsonObject;
import com.technorides.common.application.CommonSettings;
import com.technorides.common.users.UserInfo;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.android.tools.reflect.Async;

/**
 * Talks HTTP to the dispatch server at {@link CommonSettings.API#HOST}. The session token and the
 * driver's profile are kept in SharedPreferences, so they survive a restart; the trip state lives
 * in memory.
 */
public class DriverServiceImpl implements DriverService {

    /**
     * The preference file and its keys; restoreSession reads back what login writes, and
     * locationSp reads what saveLocation writes.
     */
    private static final String PREFS = "driver_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_RTAXI = "rtaxi";
    private static final String KEY_DRIVER = "driver";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static DriverServiceImpl mInstance;

    private final SharedPreferences mPrefs;
    private Credentials mCredentials;
    private DriverProtocol.SessionIDResponse mSession;
    /**
     * Not persisted, so every process start begins AVAILABLE even when a trip was in progress;
     * mTrip likewise starts null.
     */
    private FullDriverState.DriverState mState = FullDriverState.DriverState.AVAILABLE;
    private DriverTrip mTrip;

    private DriverServiceImpl(Context context) {
        // Only the application context is kept, so the static instance holds no reference to
        // whichever activity or service asked for it first.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        restoreSession();
    }

    /**
     * Synchronized so that two threads calling at once cannot both construct an instance; the
     * context of later calls is ignored.
     */
    public static synchronized DriverServiceImpl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DriverServiceImpl(context);
        }
        return mInstance;
    }

    @Override
    public UserInfo userInfo() {
        return mCredentials;
    }

    @Override
    public Credentials getCredentials() {
        return mCredentials;
    }

    @Override
    public void restoreSession() {
        // The stored driver JSON marks that a login happened; without it nothing is restored and
        // credentials and session stay null.
        String driver = mPrefs.getString(KEY_DRIVER, null);
        if (driver == null) {
            return;
        }
        try {
            mCredentials = credentialsFrom(mPrefs.getString(KEY_EMAIL, null), mPrefs.getString(KEY_PASSWORD, null),
                    mPrefs.getString(KEY_RTAXI, null), new JSONObject(driver));
            mSession = new DriverProtocol.SessionIDResponse(mPrefs.getString(KEY_TOKEN, null));
        } catch (JSONException e) {
            // A stored profile missing a field that credentialsFrom needs throws here, and because
            // the constructor calls this method, getInstance fails too.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DriverProtocol.SessionIDResponse session() {
        return mSession;
    }

    @Override
    public FullDriverState.DriverState getState() {
        return mState;
    }

    @Override
    public void setState(FullDriverState.DriverState state) {
        mState = state;
    }

    @Override
    public DriverTrip getTrip() {
        return mTrip;
    }

    @Override
    public void setTrip(DriverTrip trip) {
        mTrip = trip;
    }

    @Override
    public long getOpId() {
        // With no current trip the id is 0, and that 0 is what the trip buttons would send on the
        // socket.
        return mTrip != null ? mTrip.id : 0;
    }

    @Override
    public void saveLocation(Location location) {
        // SharedPreferences has no double type, so the coordinates are kept as strings;
        // Double.toString keeps enough digits for parseDouble to give back the same value.
        mPrefs.edit().putString(KEY_LAT, Double.toString(location.getLatitude()))
                .putString(KEY_LNG, Double.toString(location.getLongitude())).apply();
    }

    @Override
    public DriverProtocol.Position locationSp() {
        // Only the latitude key is checked, since saveLocation always writes both keys in one
        // edit.
        if (!mPrefs.contains(KEY_LAT)) {
            return null;
        }
        return new DriverProtocol.Position(Double.parseDouble(mPrefs.getString(KEY_LAT, "0")),
                Double.parseDouble(mPrefs.getString(KEY_LNG, "0")));
    }

    @Override
    public String getLocationJson(double latitude, double longitude, boolean inTransaction) {
        return locationJson(latitude, longitude, inTransaction).toString();
    }

    @Override
    public String getLocationJson(double latitude, double longitude, boolean inTransaction, long opId) {
        JsonObject obj = locationJson(latitude, longitude, inTransaction);
        // The trip id goes in after the base fields, e.g.
        // {"action":"driver/Location","lat":1.5,"lng":2.5,"travel":true,"opid":42}.
        obj.addProperty("opid", opId);
        return obj.toString();
    }

    /**
     * Without a fix the stored location is sent; with none stored, only the travel flag.
     */
    @Override
    public String getLocationJson(boolean inTransaction) {
        return storedLocationJson(inTransaction).toString();
    }

    @Override
    public String getLocationJson(boolean inTransaction, long opId) {
        JsonObject obj = storedLocationJson(inTransaction);
        obj.addProperty("opid", opId);
        return obj.toString();
    }

    /**
     * Shared by both no-fix overloads; without a stored position the JSON has action and travel
     * but no lat or lng.
     */
    private JsonObject storedLocationJson(boolean inTransaction) {
        DriverProtocol.Position position = locationSp();
        if (position != null) {
            return locationJson(position.getLat(), position.getLng(), inTransaction);
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "driver/Location");
        obj.addProperty("travel", inTransaction);
        return obj;
    }

    private JsonObject locationJson(double latitude, double longitude, boolean inTransaction) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "driver/Location");
        obj.addProperty("lat", latitude);
        obj.addProperty("lng", longitude);
        obj.addProperty("travel", inTransaction);
        return obj;
    }

    @Override
    public String pongDriverJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "pong");
        // Needs credentials from login or a restored session.
        obj.addProperty("id", mCredentials.getId());
        return obj.toString();
    }

    /**
     * On success the token and the full profile are stored, so the next start is signed in.
     */
    @Override
    public DriverProtocol.SessionIDResponse login(Credentials cred, Async.Observer<DriverProtocol.SessionIDResponse> observer) {
        QueryString qs = new QueryString("email", cred.getEmail());
        qs.add("password", cred.getPassword());
        qs.add("rtaxi", cred.getRtaxi());
        JSONObject result = request("POST", "/driver/login", qs);
        JSONObject driver = result.optJSONObject("driver");
        try {
            // A driver object missing a field throws before mCredentials is assigned, so the old
            // credentials and session stay in place, and the caller's onError gets the parser's
            // message.
            mCredentials = credentialsFrom(cred.getEmail(), cred.getPassword(), cred.getRtaxi(), driver);
        } catch (JSONException e) {
            throw new DriverProtocol.ServerException(e.getMessage());
        }
        // optString gives "" when the answer has no token, and that empty token is stored like any
        // other.
        mSession = new DriverProtocol.SessionIDResponse(result.optString("token"));
        // apply writes to disk in the background; the in-memory fields are already set, so calls
        // right after login see the new session.
        mPrefs.edit().putString(KEY_TOKEN, mSession.token)
                .putString(KEY_EMAIL, cred.getEmail())
                .putString(KEY_PASSWORD, cred.getPassword())
                .putString(KEY_RTAXI, cred.getRtaxi())
                .putString(KEY_DRIVER, driver.toString()).apply();
        return mSession;
    }

    @Override
    public JSONObject register(Credentials cred, Async.Observer<JSONObject> observer) {
        QueryString qs = new QueryString("email", cred.getEmail());
        qs.add("password", cred.getPassword());
        qs.add("rtaxi", cred.getRtaxi());
        qs.add("firstName", cred.getFirstName());
        qs.add("lastName", cred.getLastName());
        qs.add("phone", cred.getPhone());
        // Vehicle fields are read straight from Credentials; a null one is sent as an empty value.
        qs.add("plate", cred.plate);
        qs.add("brandCompany", cred.brandCompany);
        qs.add("model", cred.model);
        return request("POST", "/driver/register", qs);
    }

    @Override
    public JSONObject getConversationList(int page, Async.Observer<JSONObject> observer) {
        return request("GET", "/chat/conversations", page(page));
    }

    @Override
    public JSONObject getConversation(String receiverId, int page, Async.Observer<JSONObject> observer) {
        QueryString qs = page(page);
        qs.add("receiver_id", receiverId);
        return request("GET", "/chat/messages", qs);
    }

    @Override
    public JSONObject getIrc(int page, Async.Observer<JSONObject> observer) {
        return request("GET", "/chat/irc", page(page));
    }

    @Override
    public JSONObject getContactList(int page, String query, String type, Async.Observer<JSONObject> observer) {
        QueryString qs = page(page);
        qs.add("query", query);
        qs.add("type", type);
        return request("GET", "/chat/contacts", qs);
    }

    @Override
    public JSONObject getAudioDetails(String messageId, Async.Observer<JSONObject> observer) {
        // Audio details are keyed by message id only, so this query has no page parameter.
        QueryString qs = new QueryString("token", mSession.token);
        qs.add("id", messageId);
        return request("GET", "/chat/audio", qs);
    }

    @Override
    public JSONObject getBalance(Async.Observer<JSONObject> observer) {
        return request("GET", "/driver/balance", new QueryString("token", mSession.token));
    }

    @Override
    public JSONObject payBalance(Async.Observer<JSONObject> observer) {
        return request("POST", "/driver/pay", new QueryString("token", mSession.token));
    }

    @Override
    public JSONObject createTrip(Address address, Async.Observer<JSONObject> observer) {
        QueryString qs = new QueryString("token", mSession.token);
        // When the geocoder gives no street name, the first full address line is sent as the
        // street instead.
        qs.add("street", address.getThoroughfare() != null ? address.getThoroughfare() : address.getAddressLine(0));
        qs.add("streetNumber", address.getSubThoroughfare());
        qs.add("lat", Double.toString(address.getLatitude()));
        qs.add("lng", Double.toString(address.getLongitude()));
        qs.add("locality", address.getLocality());
        return request("POST", "/driver/createTrip", qs);
    }

    /**
     * Common query of the paged chat calls, e.g. page 2 gives token=...&page=2, to which callers
     * append their own pairs.
     */
    private QueryString page(int page) {
        QueryString qs = new QueryString("token", mSession.token);
        qs.add("page", Integer.toString(page));
        return qs;
    }

    /**
     * GET sends the query in the URL, POST as a form body. A 4xx or 5xx answer throws with the
     * server's "error" text as message.
     */
    private JSONObject request(String method, String path, QueryString qs) {
        // Checked IOException and JSONException become the unchecked ServerException, so a dropped
        // connection or a malformed answer reaches the observer's onError carrying its message.
        try {
            return send(method, path, qs);
        } catch (IOException | JSONException e) {
            throw new DriverProtocol.ServerException(e.getMessage());
        }
    }

    private JSONObject send(String method, String path, QueryString qs) throws IOException, JSONException {
        // Only GET puts the query in the URL, e.g. HOST + "/chat/irc?token=...&page=0"; a POST URL
        // is the bare path and its pairs go in the body.
        String url = CommonSettings.API.HOST + path + ("GET".equals(method) ? "?" + qs : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting and reading each wait up to 10 seconds before throwing, which request
            // turns into a ServerException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The body has to be written before getResponseCode, because reading the code is
                // what completes the request.
                out.write(qs.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes from 400 the body comes from the error stream; it has to be JSON either
            // way, or the parser's exception reaches the caller instead of the server's reason.
            JSONObject result = new JSONObject(read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
            if (code >= 400) {
                // E.g. a 401 with {"error":"bad password"} throws with "bad password", and a 500
                // without an error key throws with "HTTP 500".
                throw new DriverProtocol.ServerException(result.optString("error", "HTTP " + code));
            }
            return result;
        } finally {
            // Runs on the return path and on every throw, so each call releases its connection.
            connection.disconnect();
        }
    }

    /**
     * Reads in 4 KB chunks until read returns -1, then decodes all the bytes at once, so a
     * multi-byte UTF-8 character split across two chunks is still decoded whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * The server's driver JSON holds the full constructor's parameters by name.
     */
    private static Credentials credentialsFrom(String email, String password, String rtaxi, JSONObject d) throws JSONException {
        // Each get call throws JSONException when its key is missing or holds the wrong type, so
        // one absent field fails the whole profile; the getDouble values are narrowed to float,
        // and the key order has to follow the Credentials constructor's parameter order.
        return new Credentials(email, password, rtaxi,
                d.getString("id"),
                d.getString("rtaxiId"),
                d.getString("firstName"),
                d.getString("lastName"),
                d.getString("plate"),
                d.getString("brandCompany"),
                d.getString("model"),
                d.getInt("pushLocationInterval"),
                d.getInt("poolingTripInTransaction"),
                d.getBoolean("hadPaymentRequired"),
                d.getBoolean("digitalRadio"),
                d.getBoolean("hadUserNumber"),
                d.getString("phone"),
                d.getString("currency"),
                d.getBoolean("previewAddressFrom"),
                d.getBoolean("previewAddressTo"),
                d.getBoolean("previewCorporate"),
                d.getBoolean("previewUserName"),
                d.getBoolean("previewUserPhone"),
                d.getBoolean("previewComment"),
                d.getBoolean("previewShowOptions"),
                d.getBoolean("hasDriverDispatcherFunction"),
                d.getBoolean("isFareCalculatorActive"),
                (float) d.getDouble("fareInitialCost"),
                (float) d.getDouble("fareCostPerKm"),
                d.getInt("fareConfigActivateTimePerDistance"),
                d.getInt("fareConfigTimeInitialSecWait"),
                d.getInt("fareConfigTimeSecWait"),
                (float) d.getDouble("fareCostTimeWaitPerXSeg"),
                d.getString("additionals"),
                d.getBoolean("isProfileEditable"),
                d.getString("country"),
                d.getString("adminCode"),
                d.getString("countryCode"),
                d.getBoolean("useAdminCode"),
                d.getBoolean("isChatEnabled"),
                d.getLong("disputeTimeTrip"),
                d.getBoolean("driverShowScheduleTrips"),
                d.getBoolean("isPrePaidActive"),
                d.getBoolean("isCorporate"),
                d.getBoolean("isVip"),
                d.getBoolean("isRegular"));
    }
}
