package com.zenvobex.android.taxista.genericdriver;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import java.io.File;

/**
 * The app's process-wide state: the driver service, the image loader and the last location fix.
 */
public class DriverApplication extends Application {

    private static DriverApplication mInstance;
    private DriverService mDS;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mDS = DriverServiceImpl.getInstance(this);
        Global.AUDIO_DESTINATION_DIRECTORY = new File(getFilesDir(), "audio").getPath() + File.separator;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static DriverApplication getInstance() {
        return mInstance;
    }

    public DriverService getDS() {
        return mDS;
    }

    /**
     * The last fix LocationManager knows, GPS first; a fix is also stored by the service for the
     * times the device has none.
     */
    public Location getLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            mDS.saveLocation(location);
        }
        return location;
    }

    /**
     * List photos fall back to the chat icon when they can't be loaded.
     */
    public static DisplayImageOptions configureOptionDefaultImageLoader() {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_chat_individual)
                .cacheInMemory(true)
                .build();
    }
}
