/*
 * Offers a new trip to the driver with a countdown, so the driver can accept or reject it, and
 * running out of time counts as a rejection. onCreate inflates the layout, fills the view fields,
 * makes the dialog non-cancelable and wires the accept and reject controls. prepare then starts
 * the countdown and fills the preview rows from strings in the Bundle. mTitleCounter reposts
 * itself on mHandler every Utils.TIMER_INTERVAL. accept and reject remove it, notify the Listener
 * and dismiss. accept also stops the ringtone if it is playing.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class TripDialog extends Dialog {
	public boolean showOptions = false;
	/**
	 * Parsed from the Bundle's "options" string in prepare. It stays null when that string is
	 * absent or empty.
	 */
	public JSONObject options = null;

	@Inject.Content public LinearLayout accept, addressFromPreviewLayout, addressToPreviewLayout, userNamePreviewLayout,
	userPhonePreviewLayout, commentsPreviewLayout, regularPreview, corporatePreview;
	@Inject.Content public TextView acceptText, countDown, addressFromPreview, addressToPreview,
	userNamePreview, userPhonePreview, commentsPreview;
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that built the dialog,
	 * and the countdown ticks run on that thread.
	 */
	public Handler mHandler = new Handler();

	@Inject.Content public Button reject;
	Listener mListener;
	Bundle operationBundle;
	/**
	 * Seconds left, shown in countDown. Setting it to 0 stops the timer.
	 */
	int mSecondsRemaining;


	@Inject.Content public ImageView imageSmoker, imageAirport, imageMessaging, imageLuggage, imageSpecialAssistant;
	@Inject.Content public ImageView imageAirConditioning, imageBill, imageVip, imagePet;
	Ringtone ringtone;
	/**
	 * Called on accept, or on reject and timeout, just before the dialog is dismissed.
	 */
	public interface Listener {
		void onAccepted();
		void onRejected();

	}

	public TripDialog(Context context, Bundle datos, Ringtone ringtone) {
		super(context);
		operationBundle = datos;
		this.ringtone = ringtone;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = getLayoutInflater().inflate(R.layout.trip_dialog, null);
		setContentView(root);
		Inject.into(this, getContext(), root);

		// Not cancelable, so a touch outside cannot close the dialog. Back is routed to reject in
		// onBackPressed.
		this.setCancelable(false);

		// Both the accept container and its text start the same accept path.
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});

		acceptText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});

		reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
			}
		});

	}

	/**
	 * Must run after onCreate because it writes to the injected views.
	 */
	public void prepare(Listener listener, Bundle datos) {
		operationBundle = datos;

		// Starts at 21 because the first tick decrements before it displays. The driver therefore
		// sees 20 first, the count goes down to 01, and the step from 1 to 0 shows 00 and rejects.
		mSecondsRemaining = 21;
		// post only queues the first tick. When prepare runs on the handler's thread, mListener is
		// already set by the time that tick fires.
		mHandler.post(mTitleCounter);

		mListener = listener;

		// Each field sits in its own try block, so a failing field stays hidden without stopping
		// the rest.
		try{
			String fromAddress = operationBundle.getString("placeFrom");
			if(fromAddress!=null && !fromAddress.trim().equals("")){
				// Addresses go through Utils.cutString with a limit of 50. Name, phone and
				// comments are cut inline below.
				fromAddress = Utils.cutString(fromAddress, 50);
				addressFromPreview.setText(fromAddress);
				addressFromPreviewLayout.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try{
			String toAddress = operationBundle.getString("placeTo");
			if(toAddress!=null && !toAddress.trim().equals("")){
				toAddress = Utils.cutString(toAddress, 50);
				addressToPreview.setText(toAddress);
				addressToPreviewLayout.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try{
			String userName= operationBundle.getString("userName");
			if(userName!=null && !userName.trim().equals("")){

				// Text over 50 characters keeps the first 50 and adds "...". For example, a
				// 60-character name shows as 53 characters.
				if(userName.length()>50){
					userName = userName.substring(0, 50);
					userName += "...";
				}
				userNamePreview.setText(userName);
				userNamePreviewLayout.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try{
			String userPhone = operationBundle.getString("userPhone");
			if(userPhone!=null && !userPhone.trim().equals("")){

				if(userPhone.length()>50){
					userPhone = userPhone.substring(0, 50);
					userPhone += "...";
				}
				userPhonePreview.setText(userPhone);
				userPhonePreviewLayout.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try{
			String comments = operationBundle.getString("comments");
			if(comments!=null && !comments.trim().equals("")){

				// Comments allow 100 characters before the same cut and "..." suffix.
				if(comments.length()>100){
					comments = comments.substring(0, 100);
					comments += "...";
				}
				commentsPreview.setText(comments);
				commentsPreviewLayout.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try {
			// A missing isCC reads as false and shows the regular preview.
			boolean isCorporate = operationBundle.getBoolean("isCC");
			if (isCorporate) {
				corporatePreview.setVisibility(View.VISIBLE);
			} else {
				regularPreview.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
		try {
			// Options arrive as JSON text. Invalid JSON throws, the exception is printed, and no
			// icons are shown.
			String opt = operationBundle.getString("options");
			if(opt != null && !opt.equals("")) {
				options = new JSONObject(opt);
				showOptions("luggage", imageLuggage);
				showOptions("smoker", imageSmoker);
				showOptions("messaging", imageMessaging);
				showOptions("airConditioning", imageAirConditioning);
				showOptions("pet", imagePet);
				showOptions("specialAssistant", imageSpecialAssistant);
				showOptions("airport", imageAirport);
				showOptions("invoice", imageBill);
				showOptions("vip", imageVip);
				if (showOptions) {

					View optionsContainer = findViewById(R.id.optionsContainer);
					optionsContainer.setVisibility(View.VISIBLE);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reveals the icon only for a true value. A missing or non-boolean key throws, the exception
	 * is caught, and the icon stays hidden.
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

	private void accept() {
		Mint.logEvent("New operation accepted");
		// Zeroing the count and removing the callback stops a pending tick from firing onRejected
		// after the trip has been accepted.
		mSecondsRemaining = 0;
		mHandler.removeCallbacks(mTitleCounter);
		if (mListener != null)
			mListener.onAccepted();
		// Only the accept path stops the ringtone in this class.
		if(ringtone.isPlaying()){
			ringtone.stop();
		}
		dismiss();
	}

	private void reject() {
		Mint.logEvent("New operation rejected");
		mSecondsRemaining = 0;
		mHandler.removeCallbacks(mTitleCounter);
		if (mListener != null)
			mListener.onRejected();
		dismiss();
	}

	// Counts down once per second; rejects the trip when time runs out
	Runnable mTitleCounter = new Runnable() {
		@Override
		public void run() {
			--mSecondsRemaining;
			// The runnable reposts itself while time remains. Reaching zero rejects the trip and
			// dismisses the dialog.
			if (mSecondsRemaining > 0)
				mHandler.postDelayed(this, Utils.TIMER_INTERVAL);
			else {
				mSecondsRemaining = 0;
				if (mListener != null)
					mListener.onRejected();
				dismiss();
			}
			String str = Integer.toString(mSecondsRemaining);
			// Single digits are padded with a zero, so 7 shows as "07" and 0 as "00".
			if (mSecondsRemaining < 10)
				str = "0"+mSecondsRemaining;
			countDown.setText(str);
		}
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

	}

	@Override
	public void onBackPressed() {
		// Back clicks the reject button, so it follows exactly the same path as tapping reject.
		reject.performClick();
	}
}
