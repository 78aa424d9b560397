/*
 * Runs a started foreground service that keeps sending the driver's position over a shared
 * websocket connection. onStartCommand schedules one self-rescheduling PushLocationRunnable on a
 * static Handler. Each run restores the session and sends a location. When the socket is down it
 * instead builds a query string from the stored credentials and opens the connection, then reposts
 * itself after the interval the credentials give. The executor handed to Async when wrapping
 * DriverService posts its work to that same Handler. onDestroy removes the pending runnable and
 * clears it, so a later start can schedule a fresh one.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketOptions;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

/**
 * This Service is in charge of pushing the location updates to the server. It will pick the
 * position to push from {@link DriverApplication}'s current location.
 */
public class PushLocationService extends Service
{
   private static final String TAG = "PushLocationSvc";

   /**
    * Static, so the push loop and the async executor share one queue; new Handler() binds to the
    * Looper of the thread that first initializes this class.
    */
   static final Handler mHandler = new Handler();
   /**
    * Non-null only while a push loop is scheduled; startPushing uses it as the guard against
    * scheduling a second loop.
    */
   static Runnable mPusher;
   DriverService mDS;
   
   @Override
   public void onCreate()
   {
      // Create instance of DriverService
      mDS = new Async(getSyncdExecutor()).wrap(DriverService.class, DriverServiceImpl.getInstance(this));
      
      Log.i(TAG, "Created");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      Log.i(TAG, "onStartCommand: received start id " + startId + ": " + intent);
      // startPushing is synchronized and checks mPusher, so repeated start commands, including a
      // sticky restart with a null intent, still leave a single loop.
      startPushing();
      // Runs the service in the foreground, which makes it less likely to be killed while pushing;
      // 42 is the notification id. From Android 8 the notification needs a channel and an icon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
               new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      startForeground(42, new NotificationCompat.Builder(this, TAG).setSmallIcon(R.drawable.status_online).build());

      return START_STICKY; // if killed, will be restarted and intent set to null
   }

   @Override
   public void onDestroy()
   {
      stopPushing();
      Log.i(TAG, "Destroyed");
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return mBinder;
   }
   
   private IBinder mBinder = new Binder()
   {
      PushLocationService getService()
      {
         return PushLocationService.this;
      }
   };

   /**
    * Start pushing location if the pusher is not scheduled
    */
   private synchronized void startPushing()
   {
      // Null means nothing is scheduled; posting without delay runs the first push on the
      // Handler's next turn.
      if (mPusher == null)
      {
         mPusher = new PushLocationRunnable();
         mHandler.post(mPusher);
      }
   }

   /**
    * Stop pushing locations
    */
   private synchronized void stopPushing()
   {
      // Drops the queued next run; clearing the field lets a later startPushing schedule again.
      mHandler.removeCallbacks(mPusher);
      mPusher = null;
   }
   
   /**
    * Connect Socket
    */
   private void connectSocket() {
      // Does nothing when the shared connection is already up, so a call opens at most one
      // connection attempt.
      if (!DriverMessageHandler.mConnection.isConnected()) {
         Location mCurrentLocation = DriverApplication.getInstance().getLocation();
         // Reloads the stored session and credentials before they are read into the query string
         // below.
         mDS.restoreSession();
         
         String wsuri = CommonSettings.API.HOST_SOCKET;
         QueryString qs = new QueryString("id", mDS.getCredentials().getId());
					   	
         // rtaxi is sent only when the credentials carry one; the other fields are always added.
         if (mDS.getCredentials().getRtaxiId() != null) {
            qs.add("rtaxi", mDS.getCredentials().getRtaxiId());
         }
         
         qs.add("token", mDS.session().token);
         qs.add("email", mDS.getCredentials().getEmail());
         qs.add("firstName", mDS.getCredentials().getFirstName());
         qs.add("lastName", mDS.getCredentials().getLastName());
         qs.add("brandCompany", mDS.getCredentials().brandCompany);
         qs.add("model", mDS.getCredentials().model);
         qs.add("device_key", Global.getRegistrationId(getApplicationContext()));
         
         // Serial Number
         try {
            // Version and serial share one try, so if the package lookup throws, serial_number is
            // skipped too; the failure is logged and the connect still goes ahead.
            qs.add("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager.getDeviceId() != null) {
               qs.add("serial_number", tManager.getDeviceId());
            } else {
               qs.add("serial_number", "UNKNOWN");
            }
         } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
         }
         
         // Prefers the live fix from DriverApplication; when it is null or its latitude is 0 or 1,
         // falls back to the service's locationSp, and if that is null, lat and lng are left out.
         if (mCurrentLocation != null
               && mCurrentLocation.getLatitude() != 0
               && mCurrentLocation.getLatitude() != 1) {
            qs.add("lat", "" + mCurrentLocation.getLatitude());
            qs.add("lng", "" + mCurrentLocation.getLongitude());
         } else {
            if (mDS.locationSp() != null && !mDS.locationSp().equals("")) {
               qs.add("lat", "" + mDS.locationSp().getLat());
               qs.add("lng", "" + mDS.locationSp().getLng());
            }
         }
         
         // Ensure connection with socket
         try {
            // Asks the websocket client to check that incoming text is valid UTF-8 and to turn off
            // Nagle buffering on the TCP socket.
            WebSocketOptions ws_options = new WebSocketOptions();
            ws_options.setValidateIncomingUtf8(true);
            ws_options.setTcpNoDelay(true);
            
            // Checked again right before connecting, since the connection is shared static state.
            if (!DriverMessageHandler.mConnection.isConnected()) {
               // The URL is HOST_SOCKET followed by /driver? and the query string's text;
               // DriverMessageHandler's instance receives the connection's events.
               DriverMessageHandler.mConnection.connect(wsuri+"/driver?"+qs, DriverMessageHandler.instance(), ws_options);
            }
         } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
         }
      }
   }
   
   /**
    * Push Location
    */
   private void pushLocation() {
      // When disconnected, this tick only tries to connect and sends no position.
      if (DriverMessageHandler.mConnection.isConnected()) {
         Location mCurrentLocation = DriverApplication.getInstance().getLocation();
         
         // Travel validation
         boolean travel = false;
         // travel is true only in INTRAVEL or SEARCHINGPASSENGER, and is sent with every push.
         if (mDS.getState() == FullDriverState.DriverState.INTRAVEL || 
               mDS.getState() == FullDriverState.DriverState.SEARCHINGPASSENGER)
            travel = true;
         
         if (mCurrentLocation != null) {
            socketLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), travel);
         } else {
            // With no live fix, the sender's overload that takes only travel is used, with no
            // coordinates.
            fakeLocation(travel);
         }
      } else {
         connectSocket();
      }
   }
   
   private void socketLocation(double lat, double lng, boolean travel) {
      // The connection is checked again here, so a link that dropped after pushLocation's check
      // leads to connectSocket instead of a send.
      if (DriverMessageHandler.mConnection.isConnected()) {
         DriverSocketMessageSender.getInstance(mDS).pushLocation(lat, lng, travel);
      } else {
         connectSocket();
      }
   }
   
   private void fakeLocation(boolean travel) {
      if (DriverMessageHandler.mConnection.isConnected()) {
         DriverSocketMessageSender.getInstance(mDS).pushLocation(travel);
      } else {
         connectSocket();
      }
   }
      
   /**
    * Posts every task to the static mHandler; this is the executor handed to Async in onCreate.
    */
   private Executor mHandlerExecutor = new Executor()
   {
      @Override
      public void execute(Runnable r)
      {
         mHandler.post(r);
      }
   };

   /**
    * Used in instantiation of async objects in this class
    */
   public Executor getSyncdExecutor()
   {
      return mHandlerExecutor;
   }


   /**
    * This <code>Runnable</code> is only to push the current location and reschedule itself.
    */
   class PushLocationRunnable implements Runnable
   {
      @Override
      public void run()
      {
         // Fetches the credentials each run iteration
         mDS.restoreSession();
         // With no credentials there is nothing to send and no interval to read, so it retries
         // every 5000 ms.
         if (mDS.getCredentials() == null) {
            mHandler.postDelayed(this, 5000); // reschedule wait time
         } else {
            // Delay in milliseconds before the next location update
            int repostDelay = mDS.getCredentials().getPushLocationInterval();
            
            // The delay is read before pushing, so the finally block reposts even when
            // pushLocation throws; e.g. an interval of 10000 runs about every 10 s plus the run's
            // own time.
            try
            {
               // Push current location
               pushLocation();
               Log.d(TAG, "Pushed location");
            }
            catch (Exception e)
            {
               // Exceptions are logged and reported through Mint, never rethrown, so one failed
               // push does not end the loop.
               Log.e(TAG, "Failed to push location: " + e);
               Mint.logException(e);
            }
            finally
            {
               // Reschedule itself
               mHandler.postDelayed(this, repostDelay);
            }
         }
      }
   }
}
