/*
 * Plays whole trips against the test server. Before each test the driver logs in, MainActivity
 * opens and PushLocationService starts so the driver's socket connects. The operator entry then
 * dispatches trips, whose offers appear as a TripDialog. The tests reject an offer, accept one,
 * let one expire, or feed an offer straight to showNewTrip, and walk an accepted trip through the
 * main screen's buttons to TripCostActivity. Through /operator/trip they then check the recorded
 * status, driver, amount, additionals and order of actions. The main looper is idled by hand
 * wherever timers or spinner callbacks must run.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.DriverTestCase;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

public class TripFlowTest extends DriverTestCase {

    private MainActivity main;

    @Before
    public void logInAndConnect() throws Exception {
        logIn("carlos@radiotaxi.example", "carlos123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is started by hand because Robolectric only records services that an
        // activity starts. startCommand passes no flags and start id 1.
        Robolectric.buildService(PushLocationService.class).create().startCommand(0, 1);
        // The server pushes new trips only to drivers whose socket is registered, so dispatching
        // before the connection opens would deliver nothing.
        waitFor(() -> DriverMessageHandler.mConnection.isConnected());
    }

    /**
     * The operator dispatches a trip; the driver's screen shows its offer.
     */
    private TripDialog dispatch(String passenger, String extra) throws Exception {
        // Only the passenger's first name and any extra query parameters vary between calls; the
        // server answers with the new trip's id.
        long id = http("POST", "/operator/dispatch?rtaxi=" + RTAXI + "&firstName=" + passenger + "&lastName=Ruiz"
                + "&phone=1155550000&fromStreet=Corrientes&fromNumber=1200&fromLat=-34.60&fromLng=-58.38"
                + "&toStreet=Florida&toNumber=300&toLat=-34.59&toLng=-58.37&comments=Ring+twice" + extra).getLong("id");
        // The offer arrives over the socket, so the test polls until the newest dialog is a
        // TripDialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TripDialog && ShadowDialog.getLatestDialog().isShowing());
        TripDialog dialog = (TripDialog) ShadowDialog.getLatestDialog();
        // Fails if the server cannot report back the trip whose id it just returned.
        assertEquals("#" + id, "#" + trip(id).getLong("id"));
        return dialog;
    }

    private static JSONObject trip(long id) throws Exception {
        // The server refuses unknown ids, so this is only called with ids it handed out.
        return http("GET", "/operator/trip?id=" + id);
    }

    @Test
    public void rejectedOfferStaysUnassignedAndAcceptedOneIsWalkedToItsPrice() throws Exception {
        TripDialog first = dispatch("Ana", "");
        // The from preview joins street and number with a space: Corrientes and 1200 give
        // "Corrientes 1200".
        assertEquals("Corrientes 1200", first.addressFromPreview.getText().toString());
        assertEquals("Ana Ruiz", first.userNamePreview.getText().toString());
        first.reject.performClick();
        assertFalse(first.isShowing());

        TripDialog second = dispatch("Bruno", "");
        second.accept.performClick();
        // The server numbers trips from 1 in creation order, so on a server that starts the test
        // with no trips the accepted offer is trip 2.
        long opId = DriverApplication.getInstance().getDS().getOpId();
        // Acceptance reaches the server over the socket, so the test polls until driver/AcceptTrip
        // has set ASSIGNEDTAXI.
        waitFor(() -> "ASSIGNEDTAXI".equals(trip(opId).getString("status")));
        // Trip 1 is the first, rejected offer: rejecting never assigns it a driver, while the
        // accepted trip records driver 1, the logged-in driver's id.
        assertTrue(trip(1).isNull("driver"));
        assertEquals(1, trip(opId).getInt("driver"));
        InTransactionDialog passenger = (InTransactionDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bruno Ruiz", passenger.client.getText().toString());
        // The same details through the dialog's two-argument form, which finds the service itself.
        InTransactionDialog again = new InTransactionDialog(main, DriverApplication.getInstance().getDS().getTrip());
        again.show();
        again.prepare(DriverApplication.getInstance().getDS().getTrip().toBundle(), null);
        assertEquals("1155550000", again.phone.getText().toString());
        // Accepting moves the driver to SEARCHINGPASSENGER and shows the trip actions on the main
        // screen.
        assertEquals(FullDriverState.DriverState.SEARCHINGPASSENGER, DriverApplication.getInstance().getDS().getState());
        assertEquals(View.VISIBLE, main.tripActions.getVisibility());

        // The buttons are pressed in the order the history below expects: at origin, ring, then on
        // board, which puts the driver in INTRAVEL.
        main.findViewById(R.id.btnAtOrigin).performClick();
        main.findViewById(R.id.btnRing).performClick();
        main.findViewById(R.id.btnOnBoard).performClick();
        assertEquals(FullDriverState.DriverState.INTRAVEL, DriverApplication.getInstance().getDS().getState());
        main.findViewById(R.id.btnFinish).performClick();
        // Finishing opens TripCostActivity; its intent is reused so the cost screen receives the
        // trip.
        Intent cost = shadowOf(main).getNextStartedActivity();
        assertEquals(TripCostActivity.class.getName(), cost.getComponent().getClassName());

        TripCostActivity priced = Robolectric.buildActivity(TripCostActivity.class, cost).setup().get();
        // Worked total: price 100 plus toll 10 plus waiting 5.5 is 115.5, displayed with two
        // decimals after "$ ".
        priced.etPrice.setText("100");
        // Going by the additionals string checked below, spinner position 1 gives Toll and
        // position 2 gives Waiting.
        fillAdditionals(priced, "10", 1, "5.5", 2);
        assertEquals("$ 115.50", priced.tvTotal.getText().toString());
        priced.findViewById(R.id.btnConfirm).performClick();

        // SetAmount is the last action and the only one that sets COMPLETED, so this wait also
        // covers the amount and additionals.
        waitFor(() -> "COMPLETED".equals(trip(opId).getString("status")));
        JSONObject done = trip(opId);
        assertEquals(115.5, done.getDouble("amount"), 1e-9);
        // Each additional is sent as type:amount, with the amount as a double, so "10" comes back
        // as 10.0; entries are joined by ", ".
        assertEquals("Toll:10.0, Waiting:5.5", done.getString("additionals"));
        // The JSON writer may escape "/" as "\/", so replace turns the history back into plain
        // text before it is compared.
        assertEquals("[\"driver/AcceptTrip\",\"driver/HoldingUser\",\"driver/RingUser\",\"driver/InTransactionTrip\","
                + "\"driver/FinishTrip\",\"driver/SetAmount\"]", done.getJSONArray("history").toString().replace("\\/", "/"));
        // Once the price is confirmed, the driver is AVAILABLE again.
        assertEquals(FullDriverState.DriverState.AVAILABLE, DriverApplication.getInstance().getDS().getState());
    }

    /**
     * Two rows, each typed and then given a type by its own spinner.
     */
    private static void fillAdditionals(TripCostActivity priced, String firstAmount, int firstType, String secondAmount, int secondType) {
        // Two rows are added, then the looper is idled so the list lays out both children before
        // getChildAt reads them.
        priced.findViewById(R.id.btnAddAdditional).performClick();
        priced.findViewById(R.id.btnAddAdditional).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View first = priced.lvAdditionals.getChildAt(0);
        View second = priced.lvAdditionals.getChildAt(1);
        // A lone decimal point is not an amount yet: the row asks for one.
        ((EditText) first.findViewById(R.id.etAmount)).setText(".");
        ((Spinner) first.findViewById(R.id.spTip)).setSelection(firstType);
        // After idling, the selection has been handled and the row has flagged the lone "." with
        // amount_enter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(priced.getString(R.string.amount_enter), ((EditText) first.findViewById(R.id.etAmount)).getError().toString());
        ((EditText) first.findViewById(R.id.etAmount)).setText(firstAmount);
        ((EditText) second.findViewById(R.id.etAmount)).setText(secondAmount);
        ((Spinner) first.findViewById(R.id.spTip)).setSelection(firstType);
        // Each spinner is idled on its own, so one row's selection is handled before the next row
        // is changed.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) second.findViewById(R.id.spTip)).setSelection(secondType);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offerWithoutCommentsOrCompanyCanBeTaken() throws Exception {
        // A hand-built offer with no comments, company name, options or isCC flag, and the same
        // place as origin and destination; the dialog must still show it and let it be accepted.
        JSONObject place = new JSONObject().put("street", "Corrientes").put("streetNumber", "1200").put("floor", "").put("appartment", "");
        main.showNewTrip(new JSONObject().put("id", 9).put("status", "PENDING").put("placeFrom", place).put("placeTo", place)
                .put("user", new JSONObject().put("firstName", "Eva").put("lastName", "Paz")));
        TripDialog offer = (TripDialog) ShadowDialog.getLatestDialog();
        assertEquals("Eva Paz", offer.userNamePreview.getText().toString());
        offer.accept.performClick();
        assertEquals("Eva Paz", ((InTransactionDialog) ShadowDialog.getLatestDialog()).client.getText().toString());
        // Accepting takes the trip id straight from the hand-built offer, 9, even though the
        // server never dispatched it.
        assertEquals(9, DriverApplication.getInstance().getDS().getOpId());
    }

    @Test
    public void unansweredOfferIsRejectedWhenTheCountdownEnds() throws Exception {
        TripDialog dialog = dispatch("Carla", "");
        // After ten idle seconds the countdown reads 10; eleven more carry it past zero, which
        // dismisses the offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("10", dialog.countDown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(dialog.isShowing());
        // An offer left to expire stays PENDING on the server, and the driver service keeps no
        // trip id (0).
        assertEquals("PENDING", trip(1).getString("status"));
        assertEquals(0, DriverApplication.getInstance().getDS().getOpId());
    }

    @Test
    public void offerShowsTheOptionsAndCompanyOfTheTrip() throws Exception {
        // options is a JSON object, URL-encoded because it travels in the query string. The server
        // turns any option it is not given into false, so only luggage and pet are set and smoker
        // stays hidden.
        TripDialog dialog = dispatch("Dora", "&corporate=true&options="
                + URLEncoder.encode("{\"luggage\":true,\"pet\":true}", "UTF-8"));
        assertEquals(View.VISIBLE, dialog.imageLuggage.getVisibility());
        assertEquals(View.VISIBLE, dialog.imagePet.getVisibility());
        assertEquals(View.GONE, dialog.imageSmoker.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.optionsContainer).getVisibility());
        // corporate=true reaches the offer as its isCC flag, and the dialog then shows the
        // corporate preview instead of the regular one.
        assertEquals(View.VISIBLE, dialog.corporatePreview.getVisibility());
        assertEquals(View.GONE, dialog.regularPreview.getVisibility());
    }
}
