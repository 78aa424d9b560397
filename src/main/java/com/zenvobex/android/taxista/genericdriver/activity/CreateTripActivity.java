package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.AdapterListAddresses;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ListAddressDialog;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the driver open a trip at a spoken address. The words are geocoded, the driver picks one
 * of the matches in ListAddressDialog, and the trip is created and assigned to the driver.
 */
public class CreateTripActivity extends DriverFragmentActivity
{
	private static final int SPEECH_REQUEST = 1;

	// ListAddressDialog resets these when nothing is picked.
	@Inject.Content
	public ProgressBar pbSearching;

	@Inject.Content
	public ImageButton ibtnSpeak;

	@Inject.Content
	public TextView tvAddress, tvAddressDescription;

	private Address address;

	Geocoder mGeocoder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_trip);
		Inject.into(this);
		mGeocoder = new Geocoder(this);
	}

	@Inject.Listener
	public void ibtnSpeak_OnClick(View v)
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_address));
		startActivityForResult(intent, SPEECH_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK)
		{
			// The recognizer puts its best guess first.
			final String text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
			tvAddress.setText(text);
			pbSearching.setVisibility(View.VISIBLE);
			ibtnSpeak.setVisibility(View.GONE);

			// From Android 13 the geocoder answers a listener; before, it blocks, so it runs off
			// the main thread.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				mGeocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener()
				{
					@Override
					public void onGeocode(List<Address> addresses)
					{
						showAddresses(addresses);
					}

					@Override
					public void onError(String errorMessage)
					{
						showAddresses(new ArrayList<Address>());
					}
				});
			}
			else
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						List<Address> list;
						try {
							list = mGeocoder.getFromLocationName(text, 5);
						} catch (IOException e) {
							e.printStackTrace();
							list = new ArrayList<>();
						}
						showAddresses(list);
					}
				}).start();
			}
		}
	}

	/**
	 * An empty list shows the dialog's no-results note.
	 */
	private void showAddresses(final List<Address> addresses)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ListAddressDialog(CreateTripActivity.this, addresses)
						.show(getSupportFragmentManager(), "addresses");
			}
		});
	}

	/**
	 * Called by ListAddressDialog with the address the driver picked.
	 */
	public void setLocation(Address address)
	{
		this.address = address;
		pbSearching.setVisibility(View.GONE);
		ibtnSpeak.setVisibility(View.VISIBLE);
		tvAddress.setText(address.getAddressLine(0));
		tvAddressDescription.setVisibility(View.VISIBLE);
		tvAddressDescription.setText(AdapterListAddresses.localityAndCountry(address));
	}

	/**
	 * Does nothing until an address is picked.
	 */
	@Inject.Listener
	public void btnCreate_OnClick(View v)
	{
		if (address == null)
			return;

		dS.createTrip(address, new Async.Observer<JSONObject>()
		{
			@Override
			public void onResult(JSONObject result)
			{
				try {
					DriverTrip trip = new DriverTrip(result.getJSONObject("operation"));
					// The server opens the trip; assigning it on the socket makes it the driver's.
					DriverSocketMessageSender.getInstance(dS).assignTrip(trip.id);
					dS.setTrip(trip);
					dS.setState(FullDriverState.DriverState.SEARCHINGPASSENGER);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable error)
			{
				showError(error);
			}
		});
	}
}
