package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the driver's corporate credit and debt. The debt can be paid from the credit through
 * PayDialog.
 */
public class BalanceActivity extends DriverFragmentActivity
{
	@Inject.Content
	public TextView tvCorporate, tvDebt;

	/**
	 * Last figures from the server; PayDialog reads them.
	 */
	public double corporate, debt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		Inject.into(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		dS.getBalance(mBalanceObserver);
	}

	@Inject.Listener
	public void btnPay_OnClick(View v)
	{
		new PayDialog(this).show(getSupportFragmentManager(), "pay");
	}

	/**
	 * Called by PayDialog on confirm. The server answers with the balance after paying.
	 */
	public void payBalance()
	{
		dS.payBalance(mBalanceObserver);
	}

	/**
	 * The server answers both the balance and the payment with the figures to show.
	 */
	private final Async.Observer<JSONObject> mBalanceObserver = new Async.Observer<JSONObject>()
	{
		@Override
		public void onResult(JSONObject balance)
		{
			try {
				corporate = balance.getDouble("corporate");
				debt = balance.getDouble("debt");
				tvCorporate.setText("$ " + Utils.decimalFormat.format(corporate));
				tvDebt.setText("$ " + Utils.decimalFormat.format(debt));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Throwable error)
		{
			showError(error);
		}
	};
}
