/*
 * Drives BalanceAndCreateTripTest's two screens, BalanceActivity and CreateTripActivity, against
 * the server replacement and checks both what they show and what the server keeps. Balance tests
 * open the activity and wait for the corporate credit and debt to appear as "$ " strings. They
 * open PayDialog from the pay button, tap confirm, then read the balance back through a separate
 * login. Trip tests feed a speech result and geocoder matches into CreateTripActivity, pick an
 * address in ListAddressDialog and create the trip. They then follow it on the operator endpoint
 * until it is assigned to the driver and MainActivity shows it. The seeded balances the tests
 * expect are carlos 150/40, laura 20/60 and martin 0/0.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.DriverTestCase;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ListAddressDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BalanceAndCreateTripTest extends DriverTestCase {

    /** A fresh BalanceActivity, once it shows the server's figures. */
    private static BalanceActivity balance(String corporate, String debt) throws Exception {
        // setup runs create, start and resume; the figures arrive later from the server, so both
        // text views are polled until they show exactly the given strings.
        BalanceActivity screen = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> corporate.equals(screen.tvCorporate.getText().toString()) && debt.equals(screen.tvDebt.getText().toString()));
        return screen;
    }

    private static PayDialog pay(BalanceActivity screen) {
        // The dialog is added through the fragment manager, so the looper is run before the lookup
        // by tag, which could otherwise find nothing.
        screen.findViewById(R.id.btnPay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PayDialog) screen.getSupportFragmentManager().findFragmentByTag("pay");
    }

    /** The balance as the server keeps it, read through a session of its own. */
    private static JSONObject serverBalance(String email, String password) throws Exception {
        // Logs in again for the same account; the reply's numbers are plain doubles such as 110,
        // not the "$ 110.00" text on screen.
        String token = http("POST", "/driver/login?email=" + email + "&password=" + password + "&rtaxi=" + RTAXI).getString("token");
        return http("GET", "/driver/balance?token=" + token);
    }

    @Test
    public void payingMovesTheDebtOutOfTheCredit() throws Exception {
        logIn("carlos@radiotaxi.example", "carlos123");
        BalanceActivity screen = balance("$ 150.00", "$ 40.00");
        // Example: credit 150 and debt 40; paying the whole debt should leave 150 - 40 = 110
        // credit and 0 debt, on screen and on the server.
        pay(screen).btnConfirm.performClick();
        // Waits on the debt text only, then reads the credit without waiting.
        waitFor(() -> "$ 0.00".equals(screen.tvDebt.getText().toString()));
        assertEquals("$ 110.00", screen.tvCorporate.getText().toString());
        JSONObject kept = serverBalance("carlos@radiotaxi.example", "carlos123");
        assertEquals(110, kept.getDouble("corporate"), 1e-9);
        assertEquals(0, kept.getDouble("debt"), 1e-9);
    }

    @Test
    public void confirmPaysNothingWhenCreditIsShortOrThereIsNoDebt() throws Exception {
        logIn("laura@radiotaxi.example", "laura123");
        PayDialog tooLittle = pay(balance("$ 20.00", "$ 60.00"));
        // With 20 credit against 60 debt the note is already visible before any tap.
        assertEquals(View.VISIBLE, tooLittle.getDialog().findViewById(R.id.tvNote).getVisibility());
        tooLittle.btnConfirm.performClick();
        // The dialog stays open and the server still holds 20 and 60, so the confirm changed
        // nothing.
        assertTrue(tooLittle.getDialog().isShowing());
        JSONObject kept = serverBalance("laura@radiotaxi.example", "laura123");
        assertEquals(20, kept.getDouble("corporate"), 1e-9);
        assertEquals(60, kept.getDouble("debt"), 1e-9);

        // logIn is called again, so the balance screen built next reads martin's figures.
        logIn("martin@radiotaxi.example", "martin123");
        PayDialog none = pay(balance("$ 0.00", "$ 0.00"));
        TextView note = none.getDialog().findViewById(R.id.tvNote);
        assertEquals(View.VISIBLE, note.getVisibility());
        // With zero debt the note shows the no_debt string.
        assertEquals(none.getString(R.string.no_debt), note.getText().toString());
        none.btnConfirm.performClick();
        assertTrue(none.getDialog().isShowing());
    }

    /**
     * All matches share the same coordinates and differ only in text; locality may be null, as in
     * the second match.
     */
    private static Address address(String line, String street, String number, String locality) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setLocality(locality);
        address.setCountryName("Argentina");
        address.setLatitude(-34.60);
        address.setLongitude(-58.38);
        return address;
    }

    /** The driver speaks the address; the geocoder's matches come up in ListAddressDialog. */
    private static ListAddressDialog speak(CreateTripActivity create, Address... matches) throws Exception {
        // Sets what the shadow Geocoder returns for location lookups; with no matches it is an
        // empty list, which noMatchShowsTheNoResultsNote uses.
        shadowOf(create.mGeocoder).setFromLocation(Arrays.asList(matches));
        create.ibtnSpeak.performClick();
        // Robolectric only records the recognizer intent, so its result is handed back by hand
        // below.
        Intent speech = shadowOf(create).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Delivers one recognized phrase as the speech result.
        shadowOf(create).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Corrientes 1200"))));
        // The dialog appears after the geocoding, so the helper waits first for the fragment, then
        // for its dialog to show.
        waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("addresses") != null);
        ListAddressDialog dialog = (ListAddressDialog) create.getSupportFragmentManager().findFragmentByTag("addresses");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void pickedSpokenAddressBecomesTheDriversAssignedTrip() throws Exception {
        logIn("carlos@radiotaxi.example", "carlos123");
        // Kept as a controller so its lifecycle can be driven again at the end to refresh the trip
        // views.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Starts the service that connects the driver's socket; the trip is created only after the
        // connection is up.
        Robolectric.buildService(PushLocationService.class).create().startCommand(0, 1);
        waitFor(() -> DriverMessageHandler.mConnection.isConnected());
        home.get().findViewById(R.id.btnCreateTrip).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CreateTripActivity.class.getName(), open.getComponent().getClassName());
        // Uses the intent MainActivity fired, so any extras it carried reach CreateTripActivity.
        CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class, open).setup().get();

        ListView list = speak(create, address("Av. Corrientes 1200", "Av. Corrientes", "1200", "Buenos Aires"),
                address("Corrientes 1200", "Corrientes", "1200", null)).getDialog().findViewById(R.id.lvAddresses);
        // Child views exist only once laid out, so the wait is for both rows.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Av. Corrientes 1200", ((TextView) list.getChildAt(0).findViewById(R.id.tvAddressLine)).getText().toString());
        // Row 1 has a null locality and shows the country name "Argentina" in its place.
        assertEquals("Argentina", ((TextView) list.getChildAt(1).findViewById(R.id.tvLocality)).getText().toString());
        // Picks the second match: position 1, id 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Corrientes 1200", create.tvAddress.getText().toString());
        assertEquals("Argentina", create.tvAddressDescription.getText().toString());

        create.findViewById(R.id.btnCreate).performClick();
        // The trip appears in the driver service only after the server replies.
        waitFor(() -> DriverApplication.getInstance().getDS().getTrip() != null);
        assertEquals(FullDriverState.DriverState.SEARCHINGPASSENGER, DriverApplication.getInstance().getDS().getState());
        assertTrue(create.isFinishing());
        // getOpId is the trip's id on the server, used to query it as the operator would.
        String trip = "/operator/trip?id=" + DriverApplication.getInstance().getDS().getOpId();
        waitFor(() -> "ASSIGNEDTAXI".equals(http("GET", trip).getString("status")));
        assertEquals(1, http("GET", trip).getInt("driver"));
        // The JSON text escapes slashes as "\/", so they are turned back before searching the
        // history for "driver/AssignTrip".
        assertTrue(http("GET", trip).getJSONArray("history").toString().replace("\\/", "/").contains("\"driver/AssignTrip\""));

        // Pausing and resuming runs onResume again, which is expected to show the trip actions and
        // a state ending in the chosen address line.
        home.pause().resume();
        assertEquals(View.VISIBLE, home.get().tripActions.getVisibility());
        assertTrue(home.get().tvState.getText().toString().endsWith(" - Corrientes 1200"));
    }

    @Test
    public void noMatchShowsTheNoResultsNote() throws Exception {
        logIn("carlos@radiotaxi.example", "carlos123");
        CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        // No matches are given, so the geocoder returns an empty list.
        ListAddressDialog dialog = speak(create);
        TextView note = dialog.getDialog().findViewById(R.id.tvNote);
        assertEquals(create.getString(R.string.no_results), note.getText().toString());
        // The list is hidden, not merely empty, while the note shows no_results.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.lvAddresses).getVisibility());
    }
}
