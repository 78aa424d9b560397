package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Inject;

/**
 * Closes the current trip: the driver sets the price, adds the extra charges and confirms the
 * total, which is sent to the server. The driver is then available again.
 */
public class TripCostActivity extends DriverFragmentActivity
{
	@Inject.Content
	public EditText etPrice;

	@Inject.Content
	public ListView lvAdditionals;

	@Inject.Content
	public TextView tvTotal;

	/**
	 * The trip price without the additionals. AdapterAdditionalList adds the rows to it.
	 */
	public double price;

	private double total;
	private AdapterAdditionalList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_cost);
		Inject.into(this);

		// The company's additional types fill each row's spinner.
		adapter = new AdapterAdditionalList(this, dS.getCredentials().additionals);
		lvAdditionals.setAdapter(adapter);

		etPrice.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// An empty field, or one that is not yet a number such as ".", counts as 0.
				try {
					price = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {
					price = 0;
				}
				adapter.refreshPrice();
			}
		});

		// A trip with a preset amount starts with that price; the driver can still change it.
		DriverTrip trip = dS.getTrip();
		if (trip.amount != null && trip.amount > 0)
			etPrice.setText(String.valueOf(trip.amount));
		else
			adapter.refreshPrice();
	}

	/**
	 * Called by the adapter with the price plus every additional.
	 */
	public void showPrice(double total)
	{
		this.total = total;
		tvTotal.setText("$ " + Utils.decimalFormat.format(total));
	}

	@Inject.Listener
	public void btnAddAdditional_OnClick(View v)
	{
		// A new row has amount 0, so it waits for a type and an amount.
		adapter.add(new AdditionalItem());
	}

	@Inject.Listener
	public void btnConfirm_OnClick(View v)
	{
		adapter.refreshPrice();

		// Filled rows only, e.g. "Toll:10.0, Waiting:5.5".
		StringBuilder additionals = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			AdditionalItem item = adapter.getItem(i);
			if (item.getAmount() > 0)
			{
				if (additionals.length() > 0)
					additionals.append(", ");
				additionals.append(item.getType()).append(":").append(item.getAmount());
			}
		}

		// Sent before the trip is cleared, because the opid comes from the current trip.
		DriverSocketMessageSender.getInstance(dS).setAmount(dS.getOpId(), total, additionals.toString(),
				dS.getCredentials().getId());
		dS.setTrip(null);
		dS.setState(FullDriverState.DriverState.AVAILABLE);
		finish();
	}
}
