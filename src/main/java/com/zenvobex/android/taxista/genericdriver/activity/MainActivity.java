package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * Home screen of the driver: who is driving, the current state and trip, the trip actions and the
 * way to chat, balance and trip creation. New trip offers arrive here through showNewTrip.
 */
public class MainActivity extends DriverFragmentActivity
{
	@Inject.Content
	public TextView tvDriver, tvState;

	@Inject.Content
	public LinearLayout tripActions;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Inject.into(this);

		// The service pushes the position and keeps the socket connected.
		startService(new Intent(this, PushLocationService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Other activities register themselves too, so new trips come back here on every resume.
		DriverMessageHandler.instance().setActivity(this);
		refresh();
	}

	/**
	 * Shows the driver, the state and the current trip. The trip buttons show only while a trip
	 * is current.
	 */
	private void refresh()
	{
		Credentials cred = dS.getCredentials();
		tvDriver.setText(cred.getFirstName() + " " + cred.getLastName() + " - " + cred.plate);

		String state;
		switch (dS.getState())
		{
		case SEARCHINGPASSENGER:
			state = getString(R.string.state_searching_passenger);
			break;
		case INTRAVEL:
			state = getString(R.string.state_in_travel);
			break;
		default:
			state = getString(R.string.state_available);
			break;
		}

		DriverTrip trip = dS.getTrip();
		if (trip != null)
		{
			tvState.setText(state + "\n" + trip.client + " - " + trip.addressFrom);
			tripActions.setVisibility(View.VISIBLE);
		}
		else
		{
			tvState.setText(state);
			tripActions.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers a trip pushed by the server. Only the fields the company lets the driver preview go
	 * into the dialog.
	 */
	public void showNewTrip(JSONObject operation)
	{
		final DriverTrip trip = new DriverTrip(operation);
		final boolean isCC = operation.optBoolean("isCC");
		Credentials cred = dS.getCredentials();

		Bundle bundle = new Bundle();
		if (Boolean.TRUE.equals(cred.previewAddressFrom))
			bundle.putString("placeFrom", trip.addressFrom);
		if (Boolean.TRUE.equals(cred.previewAddressTo))
			bundle.putString("placeTo", trip.addressTo);
		if (Boolean.TRUE.equals(cred.previewUserName))
			bundle.putString("userName", trip.client);
		if (Boolean.TRUE.equals(cred.previewUserPhone))
			bundle.putString("userPhone", trip.phone);
		if (Boolean.TRUE.equals(cred.previewComment))
			bundle.putString("comments", trip.notes);
		if (Boolean.TRUE.equals(cred.previewCorporate))
			bundle.putBoolean("isCC", isCC);
		// The dialog reads the options back from a JSON string.
		JSONObject options = operation.optJSONObject("options");
		if (Boolean.TRUE.equals(cred.previewShowOptions) && options != null)
			bundle.putString("options", options.toString());

		final Ringtone ringtone = RingtoneManager.getRingtone(this,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		ringtone.play();

		TripDialog d = new TripDialog(this, bundle, ringtone);
		d.show();
		d.prepare(new TripDialog.Listener()
		{
			@Override
			public void onAccepted()
			{
				DriverSocketMessageSender.getInstance(dS).acceptTrip(trip.id);
				dS.setTrip(trip);
				dS.setState(FullDriverState.DriverState.SEARCHINGPASSENGER);
				refresh();

				// The passenger's details, now in full.
				InTransactionDialog dialog = new InTransactionDialog(MainActivity.this, trip, dS);
				dialog.show();
				Bundle b = trip.toBundle();
				b.putBoolean("isCC", isCC);
				dialog.prepare(b, null);
			}

			@Override
			public void onRejected()
			{
				// The dialog stops the ringtone only on accept.
				ringtone.stop();
			}
		}, bundle);
	}

	@Inject.Listener
	public void btnAtOrigin_OnClick(View v)
	{
		DriverSocketMessageSender.getInstance(dS).atTripOrigin(dS.getOpId());
		refresh();
	}

	@Inject.Listener
	public void btnRing_OnClick(View v)
	{
		DriverSocketMessageSender.getInstance(dS).ringUser(dS.getOpId());
		refresh();
	}

	@Inject.Listener
	public void btnOnBoard_OnClick(View v)
	{
		DriverSocketMessageSender.getInstance(dS).passengerOnBoard(dS.getOpId());
		dS.setState(FullDriverState.DriverState.INTRAVEL);
		refresh();
	}

	/**
	 * The trip stays current until its cost is confirmed in TripCostActivity.
	 */
	@Inject.Listener
	public void btnFinish_OnClick(View v)
	{
		DriverSocketMessageSender.getInstance(dS).finishTrip(dS.getOpId());
		refresh();
		startActivity(new Intent(this, TripCostActivity.class));
	}

	@Inject.Listener
	public void btnCancel_OnClick(View v)
	{
		DriverSocketMessageSender.getInstance(dS).cancelTrip(dS.getOpId());
		dS.setTrip(null);
		dS.setState(FullDriverState.DriverState.AVAILABLE);
		refresh();
	}

	@Inject.Listener
	public void btnChat_OnClick(View v)
	{
		startActivity(new Intent(this, ChatActivity.class));
	}

	@Inject.Listener
	public void btnBalance_OnClick(View v)
	{
		startActivity(new Intent(this, BalanceActivity.class));
	}

	@Inject.Listener
	public void btnCreateTrip_OnClick(View v)
	{
		startActivity(new Intent(this, CreateTripActivity.class));
	}
}
