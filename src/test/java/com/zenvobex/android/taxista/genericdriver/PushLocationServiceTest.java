/*
 * Checks that PushLocationService, once started, connects the driver's socket and keeps the
 * server's copy of the driver's position up to date. Each test logs in and supplies a location,
 * either a GPS last-known fix through the shadow LocationManager or a location saved in the driver
 * service. It then starts the service through Robolectric and waits for
 * DriverMessageHandler.mConnection to connect. After changing the location it advances the main
 * looper's clock by 5 s for the next push, and polls the operator endpoint until the expected
 * latitude is shown. The tests expect ids 1 and 2 for carlos and laura.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class PushLocationServiceTest extends DriverTestCase {

    /**
     * Only latitude and longitude are set; all other fields keep Location's defaults.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private static void setFix(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A later call overwrites the fix the shadow returns, which the second half of each test
        // relies on.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private PushLocationService startAndConnect() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1; the socket connects afterwards, hence
        // the wait.
        PushLocationService service = Robolectric.buildService(PushLocationService.class).create().startCommand(0, 1).get();
        waitFor(() -> DriverMessageHandler.mConnection.isConnected());
        return service;
    }

    private JSONObject positionOf(String driverId, double lat) throws Exception {
        // Exact match: lat must come back as the same double that was pushed, e.g. -34.6037.
        // optDouble gives NaN when lat is missing, which never equals it, so the wait goes on.
        waitFor(() -> http("GET", "/operator/driver?id=" + driverId).optDouble("lat") == lat);
        // Fetched again after the wait, so the returned object holds the matched position.
        return http("GET", "/operator/driver?id=" + driverId);
    }

    @Test
    public void connectsWithTheFixAndPushesEachInterval() throws Exception {
        logIn("carlos@radiotaxi.example", "carlos123");
        setFix(fix(-34.6037, -58.3816));
        // The foreground notification has the channel and icon that current Android asks for.
        Notification foreground = shadowOf(startAndConnect()).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null here would mean no channel with that id was created in NotificationManager.
        assertNotNull(notifications.getNotificationChannel(foreground.getChannelId()));
        assertNotNull(foreground.getSmallIcon());
        // The socket's query carries the driver's id and token and the first fix.
        assertEquals(-58.3816, positionOf("1", -34.6037).getDouble("lng"), 1e-9);

        setFix(fix(-34.5900, -58.4000));
        // Moves the looper's clock 5 s ahead and runs the tasks due by then, which is when the
        // push carrying the new fix is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        JSONObject position = positionOf("1", -34.5900);
        assertEquals(-58.4000, position.getDouble("lng"), 1e-9);
        // travel is false because the driver state was never set to INTRAVEL in this test.
        assertEquals(false, position.getBoolean("travel"));
    }

    @Test
    public void withoutAFixTheStoredLocationIsPushedWithTheTrip() throws Exception {
        logIn("laura@radiotaxi.example", "laura123");
        DriverService ds = DriverApplication.getInstance().getDS();
        // No GPS fix is set, so this saved location is what the service is expected to send.
        ds.saveLocation(fix(-34.61, -58.42));
        startAndConnect();
        positionOf("2", -34.61);

        ds.saveLocation(fix(-34.62, -58.43));
        // INTRAVEL is expected to make the next push carry travel true.
        ds.setState(FullDriverState.DriverState.INTRAVEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        JSONObject position = positionOf("2", -34.62);
        assertEquals(true, position.getBoolean("travel"));
        // No trip was created, only the state was changed, so opid is expected to be 0.
        assertEquals(0, position.getLong("opid"));
    }
}
