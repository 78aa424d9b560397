/*
 * Shows the details of a trip already in progress: pickup and destination addresses, client,
 * phone, notes, fare, corporate or regular marker and option icons. The dialog is built with a
 * DriverTrip, and the DriverService comes either from the caller or from Global. show() triggers
 * onCreate, which inflates the layout and fills the view fields. prepare must then be called to
 * write the trip data into those views. The DriverService credentials decide whether the phone,
 * fare and options appear, and the showOptions helper sets the shared showOptions flag that
 * prepare reads to reveal the options row.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionDialog extends Dialog {

	/**
	 * Set to true by showOptions() when any option is true and never reset, so it stays true if
	 * prepare runs again on the same dialog.
	 */
	public boolean showOptions = false;
	/**
	 * The operation's "options" object. optJSONObject leaves it null when the key is absent.
	 */
	public JSONObject options = null;
	@Inject.Content public LinearLayout lyPhone, regularPreview, corporatePreview, notesLayout;
	@Inject.Content public TextView phone, addressT, addressF, amountT, client, notes;
	Listener mListener;
	long mTripId;
	@Inject.Content public ImageView imageSmoker, imageAirport, imageMessaging, imageLuggage, imageSpecialAssistant;
	@Inject.Content public ImageView imageAirConditioning, imageBill, imageVip, imagePet;
	DriverTrip mTrip;
	Context context;
	/**
	 * Its credentials control three things: phone visibility, whether the fare is shown and
	 * whether option icons are previewed.
	 */
	private DriverService dS;

	public InTransactionDialog(Context context, DriverTrip trip){
		super(context, R.style.myCoolDialog);
		mTrip = trip;
		this.dS = Global.getContext().getDS();
		this.context = context;
	}
	public InTransactionDialog(Context context, DriverTrip trip, DriverService dS){
		super(context, R.style.myCoolDialog);
		mTrip = trip;
		this.dS = dS;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content, so
		// this call must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = getLayoutInflater().inflate(R.layout.passenger_dialog, null);
		setContentView(root);
		// Fills every @Inject.Content field from the inflated root, and prepare relies on these
		// fields, so prepare must run after onCreate.
		Inject.into(this, getContext(), root);
	}
	/**
	 * Takes the addresses and options from mTrip.operation, and the trip id, client, phone, notes
	 * and corporate flag from datos. When operation is null nothing is filled and mListener is not
	 * stored. Options may be missing. Any other missing JSON key throws JSONException, which is
	 * logged and skips every later step.
	 */
	public void prepare(Bundle datos, Listener listener){
		try{
			if (mTrip.operation!=null) {
				JSONObject jsFrom = mTrip.operation.getJSONObject("placeFrom");
				JSONObject jsTo = mTrip.operation.getJSONObject("placeTo");
				options = mTrip.operation.optJSONObject("options");
				// Builds "street streetNumber" and appends floor and apartment parts. For example,
				// street "Main", number "12" and floor "3" give "Main 12 | <floor label> 3".
				String fromAddress = jsFrom.getString("street") + " " + jsFrom.getString("streetNumber");
				mTripId = datos.getLong("TRIP_ID");
				client.setText(datos.getString("CLIENT"));
				// The two-argument constructor takes the application's DriverService.
				if (dS.getCredentials().hadUserNumber) {
					lyPhone.setVisibility(View.VISIBLE);
					phone.setText(datos.getString("PHONE_USER"));
				} else {
					lyPhone.setVisibility(View.GONE);
				}
				// An empty floor or apartment is skipped, but a missing key throws JSONException
				// from getString.
				if(!jsFrom.getString("floor").equals("")){
					fromAddress += " | " + context.getResources().getString(R.string.floor) + " " + jsFrom.getString("floor");
				}
				if(!jsFrom.getString("appartment").equals("")){
					fromAddress += " | " + context.getResources().getString(R.string.dept) + " " + jsFrom.getString("appartment");
				}
				addressF.setText(fromAddress);
				String notas = datos.getString("NOTES");
				// The destination row is made visible only when the destination street is
				// non-empty. Otherwise it keeps its visibility from the layout.
				if(jsTo.getString("street")!= null && !jsTo.getString("street").equals("")){
					String toAddress = jsTo.getString("street") + " " + jsTo.getString("streetNumber");
					View addressToContainer = findViewById(R.id.addressToContainer);
					addressToContainer.setVisibility(View.VISIBLE);
					if(!jsTo.getString("floor").equals("")){
						toAddress += " | " + context.getResources().getString(R.string.floor) + " " + jsTo.getString("floor");
					}
					if(!jsTo.getString("appartment").equals("")){
						toAddress += " | " + context.getResources().getString(R.string.dept) + " " + jsTo.getString("appartment");
					}
					addressT.setText(toAddress);
				}
				// The fare is shown only when it is set, greater than zero and the fare calculator
				// is off. An amount of 0 stays hidden.
				if(mTrip.amount!=null && mTrip.amount > 0 && !dS.getCredentials().isFareCalculatorActive){
					View amountContainer = findViewById(R.id.amountContainer);
					amountContainer.setVisibility(View.VISIBLE);
					String amount = String.valueOf(mTrip.amount);
					amountT.setText(amount);
				}
				// Bundle.getBoolean returns false for a missing key, so a missing flag shows the
				// regular preview.
				boolean isCorporate = datos.getBoolean("isCC");
				if (isCorporate) {
					corporatePreview.setVisibility(View.VISIBLE);
				} else {
					regularPreview.setVisibility(View.VISIBLE);
				}
				// Each of the nine options is checked separately. The options row opens only if at
				// least one of them sets showOptions.
				if(dS.getCredentials().previewShowOptions && options!=null){
					showOptions("luggage", imageLuggage);
					showOptions("smoker", imageSmoker);
					showOptions("messaging", imageMessaging);
					showOptions("airConditioning", imageAirConditioning);
					showOptions("pet", imagePet);
					showOptions("specialAssistant", imageSpecialAssistant);
					showOptions("airport", imageAirport);
					showOptions("invoice", imageBill);
					showOptions("vip", imageVip);
					if(showOptions){
						View optionsContainer = findViewById(R.id.optionsContainer);
						optionsContainer.setVisibility(View.VISIBLE);
					}
					if(showOptions){
						View optionsContainer = findViewById(R.id.optionsContainer);
						optionsContainer.setVisibility(View.VISIBLE);
					}
				}
				assert notas != null;
				// Empty notes hide the whole notes section instead of showing a blank field.
				if(notas.length()>0){
					notes.setText(notas);
				} else {
					notesLayout.setVisibility(View.GONE);
				}
				// The listener is stored only after every step above has succeeded, because a
				// JSONException jumps past this line.
				mListener = listener;
			}
		}catch (JSONException e){
			Mint.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the icon only when the option's value is true. A missing or non-boolean value throws,
	 * the exception is caught and printed, and the icon stays as it was.
	 */
	public void showOptions(String theOption, ImageView iv){
		try {
			if (options != null && !options.equals("") && options.getBoolean(theOption)) {
				showOptions = true;
				iv.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public interface Listener {


	}

	/**
	 * Rejecting only closes the dialog and sends no notification anywhere.
	 */
	private void reject() {
		dismiss();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Adds the blur-behind flag once the window exists, so the screen behind the dialog is
		// blurred.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

	}

	@Override
	public void onBackPressed() {
		// Back goes through reject, which dismisses the dialog instead of using the default cancel
		// behaviour.
		reject();
	}
}
