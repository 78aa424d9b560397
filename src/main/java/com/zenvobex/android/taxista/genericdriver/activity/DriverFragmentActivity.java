package com.zenvobex.android.taxista.genericdriver.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import me.android.tools.reflect.Async;

/**
 * Base of the driver's activities: gives them the DriverService and the common spinner and
 * message dialogs.
 */
public class DriverFragmentActivity extends AppCompatActivity
{
	/**
	 * Calls that end with an Async.Observer run on the thread pool and report back on this
	 * activity's thread; any other call runs directly.
	 */
	protected DriverService dS;

	private ProgressDialog mSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dS = new Async(AsyncTask.THREAD_POOL_EXECUTOR).wrap(DriverService.class, Global.getContext().getDS());
	}

	/**
	 * Shows a modal spinner with the given message until hideSpinner is called.
	 */
	public void showSpinner(String message)
	{
		mSpinner = new ProgressDialog(this);
		mSpinner.setMessage(message);
		mSpinner.setCancelable(false);
		mSpinner.show();
	}

	public void hideSpinner()
	{
		mSpinner.dismiss();
	}

	/**
	 * The message is the throwable's own, which for server refusals is the server's reason.
	 */
	public void showError(Throwable error)
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(error.getMessage())
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	public void showInfo(String message)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * First Google account on the device, or "" when there is none.
	 */
	public String getOwnerEmail()
	{
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : "";
	}
}
