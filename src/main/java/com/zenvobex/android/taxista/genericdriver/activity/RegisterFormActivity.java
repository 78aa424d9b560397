package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * Registers a new driver of the company. On success it goes back to the login screen.
 */
public class RegisterFormActivity extends DriverFragmentActivity
{
	@Inject.Content
	public EditText etFirstName, etLastName, etEmail, etPassword, etPhone, etPlate, etBrand, etModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Inject.into(this);
	}

	@Inject.Listener
	public void btnRegister_OnClick(View v)
	{
		// Every field is required. The first empty one, in form order, gets the error and focus.
		EditText[] fields = {etFirstName, etLastName, etEmail, etPassword, etPhone, etPlate, etBrand, etModel};
		for (EditText field : fields)
		{
			if (field.getText().toString().length() == 0)
			{
				field.setError(getString(R.string.form_error_required));
				field.requestFocus();
				return;
			}
		}
		// The login form refuses these before sending, so an account made with them could never log in.
		if (!etEmail.getText().toString().matches(getString(R.string.character_pattern)))
		{
			etEmail.setError(getString(R.string.form_error_invalid_email));
			etEmail.requestFocus();
			return;
		}
		if (etPassword.getText().toString().length() < 5)
		{
			etPassword.setError(getString(R.string.login_step2_passager_error_tooshort_password));
			etPassword.requestFocus();
			return;
		}

		// As on login, rtaxi comes from the company settings, not from the form.
		Credentials c = new Credentials(etEmail.getText().toString(), etPassword.getText().toString(),
										Settings.COMPANY.getRtaxi(this));
		c.setFirstName(etFirstName.getText().toString());
		c.setLastName(etLastName.getText().toString());
		c.setPhone(etPhone.getText().toString());
		c.setPlate(etPlate.getText().toString());
		c.setBrandCompany(etBrand.getText().toString());
		c.setModel(etModel.getText().toString());

		showSpinner(getString(R.string.spinner_message));

		dS.register(c, new Async.Observer<JSONObject>()
		{
			@Override
			public void onResult(JSONObject result)
			{
				hideSpinner();
				Toast.makeText(RegisterFormActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
				// Back to the login screen, which started this one.
				finish();
			}

			@Override
			public void onError(Throwable error)
			{
				hideSpinner();
				showError(error);
			}
		});
	}
}
