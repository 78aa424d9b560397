package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import dispatch.DispatchServer;

/**
 * Runs each test against a fresh dispatch server replacement on 127.0.0.1, on a device with Google
 * Play Services and a ringtone, and clears the app's singletons afterwards as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTestCase {

    protected static final String RTAXI = "central@radiotaxi.example";
    protected DispatchServer server;

    @Before
    public void startServer() {
        server = DispatchServer.start(18080, 18081);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // The device's ringtone is the app's own beep; every clip the host plays lasts a second.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE,
                "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.prip);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() throws Exception {
        DriverMessageHandler.mConnection.disconnect();
        server.stop();
        clear(DriverServiceImpl.class, "mInstance");
        clear(DriverSocketMessageSender.class, "mInstance");
        clear(DriverMessageHandler.class, "mInstance");
        clear(Global.class, "mAudio");
        clear(PushLocationService.class, "mPusher");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s of real time.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Logs in through the app's own service, as LoginActivity does.
     */
    protected static Credentials logIn(String email, String password) {
        DriverServiceImpl.getInstance(RuntimeEnvironment.getApplication()).login(new Credentials(email, password, RTAXI), null);
        return DriverServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getCredentials();
    }

    /**
     * A call to the server replacement's HTTP entries, as the operator or a test would make it.
     */
    protected static JSONObject http(String method, String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080" + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
