/*
 * Static helpers shared by the whole process: the application instance, one lazily created Audio,
 * the stored push registration id, and a check for the Google Play Services package. Callers need
 * no instance.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.model.Audio;

public class Global {

    /**
     * Where chat audio is recorded and downloaded, ending in a separator. Set by DriverApplication.
     */
    public static String AUDIO_DESTINATION_DIRECTORY;

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String PREFS_PUSH = "push";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static Audio mAudio;

    public static DriverApplication getContext() {
        return DriverApplication.getInstance();
    }

    /**
     * Synchronized, so two threads asking first at the same moment still share one Audio.
     */
    public static synchronized Audio getAudio() {
        if (mAudio == null) {
            mAudio = new Audio();
        }
        return mAudio;
    }

    /**
     * The stored push registration id, "" when the device has none.
     */
    public static String getRegistrationId(Context context) {
        // Reads the preferences file named by PREFS_PUSH in MODE_PRIVATE, which keeps it to this
        // app.
        return context.getSharedPreferences(PREFS_PUSH, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean checkPlayServices(Context context) {
        try {
            // Only the package's presence is checked. Flags 0 ask for no extra details, and a
            // missing package throws NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
