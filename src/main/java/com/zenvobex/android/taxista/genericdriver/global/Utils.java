/*
 * Static helpers shared across the driver app: constants for push keys, user, chat and message
 * types, date parsing and formatting, file and audio checks, and small view builders for tabs,
 * scale animations and Mapbox icons. The date helpers parse server strings with a new
 * SimpleDateFormat on each call and fall back to the current time when parsing fails.
 * getTimeCustom builds on getCurrentDate and getDifferenceDays to choose its output.
 * getUserSession reads the logged-in credentials from the global data store. Apart from
 * decimalFormat, the class keeps no mutable state, so its methods can be called in any order.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {

    /**
     * One shared instance for every caller; "0.00" always prints two decimals, so 3.5 becomes
     * "3.50" and 2 becomes "2.00".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
    public static final String DATE_FORMAT_INPUT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_INPUT2 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_DAY = "EEEE";
    public static final String DATE_FORMAT_CLASSIC = "dd/MM/yyyy";
    private static final String DATE_FORMAT_CHARGES_SPANISH = "EE dd/MM/yy";
    private static final String DATE_FORMAT_CHARGES_ENGLISH = "EE MM/dd/yy";

    public static final long TIMER_INTERVAL = 1000L;

    public static final String DATE_FORMAT_TIME = "HH:mm:ss";
    public static final String INVALID_ACTION = "invalid_action";
    public static final String TYPE_USER_DRIVER = "TAXISTA";
    public static final String TYPE_USER_OPERATOR = "OPERADOR";

    public static final int RECORD_MAX_LENGTH_INTERVAL = 10000;
    public static final int RECORD_MISSING_ENDING_FIX_INTERVAL = 500;

    private static final String LANGUAGE_SPANISH = "es";
    private static final String LANGUAGE_ENGLISH = "en";

    public final static int TYPE_ONE_TO_ONE = 1;
    public final static int TYPE_BROADCAST = 0;

    public static final int TYPE_MESSAGE_AUDIO = 0;
    public static final int TYPE_MESSAGE_TEXT = 1;
    public static final int TYPE_MESSAGE_IMAGE = 2;

    public static final String PUSH_PASSENGER_RING_USER = "passenger/RingUser";
    public static final String PUSH_COMPANY_RING_USER = "company/RingUser";
    public static final String PUSH_COMPANY_SET_AMOUNT = "company/SetAmount";
    public static final String PUSH_COMPANY_HOLDING_USER = "company/HoldingUser";
    public static final String PUSH_COMPANY_IN_TRANSACTION_TRIP = "company/InTransactionTrip";
    public static final String PUSH_COMPANY_CANCEL_TRIP = "company/CancelTrip";
    public static final String PUSH_DRIVER_ACCEPT_TRIP = "driver/AcceptTrip";
    public static final String PUSH_COMPANY_FINISH_TRIP = "company/FinishTrip";
    public static final String PUSH_DRIVER_SET_AMOUNT = "driver/SetAmount";
    public static final String PUSH_NEW_MESSAGE = "pushNewMessage";
    public static final String PUSH_NEW_OPERATIONS = "newOperations";
    public static final String PUSH_PASSENGER_IN_TRANSACTION_TRIP = "passenger/InTransactionTrip";
    public static final String PUSH_PASSENGER_FINISH_TRIP = "passenger/FinishTrip";
    public static final String PUSH_PASSENGER_CANCEL_TRIP = "passenger/CancelTrip";
    public static final String PUSH_NEW_TRIP = "newTrip";
    public static final String PUSH_OPERATION_MESSAGE = "pushOperationMessage";

    public static final String IN_QUEUE = "IN_QUEUE";
    public static final String IS_NOT_QUEUE = "IS_NOT_QUEUE";
    public static final String IN_PENDING = "PENDING";


    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" string relative to today: the time for today,
     * the day name within the last week, otherwise the date as dd/MM/yyyy.
     */
    public static String getTimeCustom(String dateToParse) {

        // Splitting by position needs the string to have at least 19 characters, or substring
        // throws StringIndexOutOfBoundsException.
        String date = dateToParse.substring(0, 10);
        String time = dateToParse.substring(11, 19);


        SimpleDateFormat formatterParse = new SimpleDateFormat(DATE_FORMAT_INPUT);
        Date dateToParseDate = new Date();
        try {
            // If parsing fails, dateToParseDate stays at the current time, so the difference below
            // is 0 and the raw time part is returned.
            dateToParseDate = formatterParse.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = null;
        // The parsed date is midnight of that day and "now" has a time of day, so the whole-day
        // count is truncated. At 15:00, today gives 15h, which is 0 days; yesterday gives 39h,
        // which is 1 day.
        long difference = getDifferenceDays(getCurrentDate(), dateToParseDate);
        String result = "";

        // A date in the future gives a negative difference, which also falls into the day-name
        // branch.
        if (difference == 0) {
            //today
            result = time;
        } else if (difference <= 7) {
            formatter = new SimpleDateFormat(DATE_FORMAT_DAY);
            result = formatter.format(dateToParseDate);
            char primero = result.charAt(0);
            // The day name comes from the default locale and may start in lower case, so only its
            // first letter is upper-cased.
            result = Character.toUpperCase(primero) + result.substring(1, result.length());
        } else {
            formatter = new SimpleDateFormat(DATE_FORMAT_CLASSIC);
            result = formatter.format(dateToParseDate);
        }

        return result;
    }

    /**
     * This method will find difference between two dates in days
     */
    public static long getDifferenceDays(Date currentDate, Date date2) {
        long diff = currentDate.getTime() - date2.getTime();

        // Integer division truncates toward zero, so 36 hours yields 1 and -36 hours yields -1;
        // the product 86,400,000 fits in an int.
        long days = diff / (24 * 60 * 60 * 1000);
        return days;
    }

    public static Date getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }


    public static String getCurrentTime(final Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_TIME);
        return formatter.format(date);
    }

    public static boolean fileExists(String pathFileValidate) {
        File file = new File(pathFileValidate);
        return file.exists();
    }

    public static int getDurationAudioFile(String fileAudio) {
        File file = new File(fileAudio);
        MediaPlayer mp = new MediaPlayer();
        // Try-with-resources closes the stream when the block ends, after prepare has read from
        // its descriptor.
        try (FileInputStream fs = new FileInputStream(file)) {
            FileDescriptor fd = fs.getFD();
            mp.setDataSource(fd);
            mp.prepare();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Duration is in milliseconds. Exceptions above are only printed, so this runs even if
        // prepare never succeeded. The player is released once its duration is read.
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    /**
     * The result is in milliseconds, not seconds: now minus queueDate, positive when queueDate is
     * in the past.
     */
    public static long getDifferenceSecond(Date queueDate) {
        Date currentDate = getCurrentDate();
        long queueDateInMilliseconds = queueDate.getTime();
        long currentDateInMilliseconds = currentDate.getTime();
        Log.d("DATE >>>>>>>", "QUEUE DATE " + queueDate.toString() + " << CURRENT DATE  >> " + currentDate.toString());
        Log.d("LONG >>>>>>>", queueDateInMilliseconds + " SECONDS " + (queueDateInMilliseconds / 1000) + " <<<<>>>> " + currentDateInMilliseconds + " SECONDS " + (currentDateInMilliseconds / 1000));
        return (currentDateInMilliseconds - queueDateInMilliseconds);
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string; returns the current date if parsing fails.
     */
    public static Date parseDate(String isoDate) {
        SimpleDateFormat formatterParse = new SimpleDateFormat(DATE_FORMAT_INPUT2);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatterParse.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToParseDate;
    }

    public static ChatUser getUserSession() {
        // Integer.parseInt throws NumberFormatException if the stored id is not numeric.
        Credentials credentialsGlobal = Global.getContext().getDS().getCredentials();
        ChatUser sender = new ChatUser();
        // Each setter returns the ChatUser, which lets the three calls chain on the new sender.
        sender.setId(Integer.parseInt(credentialsGlobal.getId())).
                setFirstName(credentialsGlobal.getFirstName()).
                setLastName(credentialsGlobal.getLastName());
        return sender;
    }

    public static String cutString(String text, int max) {
        // The cut applies when the length equals max too, so "Hello" with max 5 becomes "Hello..".
        // A null text throws, and a negative max makes substring throw.
        if (text.length() >= max) {
            text = text.substring(0, max) + "..";
        }
        return text;
    }


    public static boolean getRandomBoolean() {
        // A new Random is seeded on each call.
        Random random = new Random();
        return random.nextBoolean();
    }


    /**
     * Uses the same fallback to the current time as parseDate, then formats with a short day name
     * and a two-digit year.
     */
    public static String parseDateLanguage(String isoDate) {
        SimpleDateFormat formatterParse = new SimpleDateFormat(DATE_FORMAT_INPUT2);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatterParse.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Day-first is the default; only a default locale whose language is exactly "en" switches
        // to month-first. Any other language, such as "fr", keeps dd/MM.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_CHARGES_SPANISH);
        String languageDefault = Locale.getDefault().getLanguage();

        if (languageDefault.equals(LANGUAGE_ENGLISH)) {
            formatter = new SimpleDateFormat(DATE_FORMAT_CHARGES_ENGLISH);
        }
        return formatter.format(dateToParseDate);
    }

    public static void setNewTab(final Context context, TabHost tabHost, String tag, int title, int contentID) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        // The indicator is inflated with the TabHost's own context.
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title));
        // contentID must be the id of a view already inside the TabHost's content frame.
        tabSpec.setContent(contentID);
        tabHost.addTab(tabSpec);
    }

    public static View getTabIndicator(Context context, int title) {
        // With a null root, the layout parameters declared on the root of tab_layout are not
        // applied; the tab widget sets its own.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tvNameTab);
        // title is a string resource id, so setText(int) looks it up; an id that is not a string
        // resource throws.
        tv.setText(title);
        return view;
    }

    public static Animation startScaleAnimationView(Context context, View viewVisible, View viewGone) {
        Animation animVisible = AnimationUtils.loadAnimation(context, R.anim.scale_view_visible);
        // With fillAfter off, neither view keeps the animation's final transform once it ends; the
        // visibility changes below decide what is shown.
        animVisible.setFillAfter(false);
        viewVisible.startAnimation(animVisible);
        viewVisible.setVisibility(View.VISIBLE);
        Animation animGone = AnimationUtils.loadAnimation(context, R.anim.scale_view_gone);
        animGone.setFillAfter(false);
        viewGone.startAnimation(animGone);
        // Setting GONE right after starting the animation hides the view while its scale-out is
        // meant to play.
        viewGone.setVisibility(View.GONE);
        // The returned animation is the one running on viewGone, so a caller can attach a listener
        // to its end.
        return animGone;
    }

    public static Icon getCustomIcon(final Context context, int icon_drawable) {
        // Turns a drawable resource into the Icon type that Mapbox markers take.
        IconFactory iconFactory = IconFactory.getInstance(context);
        // ContextCompat resolves the drawable against the context's theme.
        Drawable iconDrawable = ContextCompat.getDrawable(context, icon_drawable);
        return iconFactory.fromDrawable(iconDrawable);
    }


}
