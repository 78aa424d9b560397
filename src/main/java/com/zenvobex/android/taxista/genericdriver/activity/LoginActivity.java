/*
 * Shows the driver login form and fills it from stored credentials or, failing that, from the
 * device owner's email. Login and register are hidden when Global.checkPlayServices returns false.
 * The login click checks the fields in order and stops at the first error, with a message on that
 * field. It then sends credentials built from the email, the password and the company's rtaxi
 * value through the async login call. On success it opens MainActivity and finishes, and on error
 * it shows the error; the other buttons show recovery info or open registration.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * This <code>Activity</code> is the login screen for the Driver. Its layout can be read on
 * <code>login_step2_passager.xml</code>
 */
public class LoginActivity extends DriverFragmentActivity
{
  /**
   * Set by Inject.into(this), which onCreate calls right after setContentView.
   */
  @Inject.Content
  public EditText mEmail;

  @Inject.Content
  public EditText mPassword;
  
  @Inject.Content
  public Button register, login, forgotPassword;
  
  @Inject.Content
  public ScrollView loginContainer;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_step2_passager);
    // Must follow setContentView so the layout's views exist when the fields are injected.
    Inject.into(this);
    
    // Background
	if (getString(R.string.rtaxi).equals("admin@brand-one.example"))
    	loginContainer.setBackgroundResource(R.drawable.esetaxi_bg);
  }
   
  @Override
  protected void onResume() {
	  super.onResume();
	  
	  // Any exception here is printed and otherwise ignored, leaving the form as it was.
	  try {
		  if (!Global.checkPlayServices(getApplicationContext())) {
			  login.setVisibility(View.GONE);
			  register.setVisibility(View.GONE);
		  }
		     
		  /**
		   * Set the stored email/password if available.
		   */
		  Credentials storedCreds = dS.getCredentials();
		  // Both fields are filled only if an email and a password are stored; otherwise only the
		  // email is set, from getOwnerEmail.
		  if (storedCreds != null && storedCreds.getEmail() != null
				  					&& storedCreds.getPassword() != null)
		  {
			  mEmail.setText(storedCreds.getEmail());
			  mPassword.setText(storedCreds.getPassword());
	      } else {
	    	  mEmail.setText(getOwnerEmail());
	      }
	     
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }

  /**
   * Logins the Driver
   */
  @Inject.Listener
  public void login_OnClick(View btn)
  {
     // Checks run in order and return at the first failure: empty email, email not matching the
     // character_pattern resource, empty password, password under 5 characters; e.g. "abcd" fails
     // and "abcde" passes.
     if (mEmail.getText().toString().length() == 0)
     {
    	 mEmail.setError(getString(R.string.form_error_empty_email));
    	 mEmail.requestFocus();
    	 return;
     }
     else if(!mEmail.getText().toString().matches(getString(R.string.character_pattern)))
     {   	
    	 mEmail.setError(getString(R.string.form_error_invalid_email));
    	 mEmail.requestFocus();
    	 return;
     }
     else if (mPassword.getText().toString().length() == 0)
     {
        mPassword.setError(getString(R.string.login_step2_passager_error_empty_password));
        mPassword.requestFocus();
        return;
     }
     else if (mPassword.getText().toString().length() < 5)
     {
        mPassword.setError(getString(R.string.login_step2_passager_error_tooshort_password));
        mPassword.requestFocus();
        return;
     }
     else
     {
        String email = mEmail.getText().toString();
        Credentials cred = new Credentials(email, mPassword.getText().toString(),
        								   Settings.COMPANY.getRtaxi(this));
        // The spinner is hidden again in both the result and the error callback.
        showSpinner(this.getString(R.string.spinner_message));

        dS.login(cred, new Async.Observer<DriverProtocol.SessionIDResponse>()
        {
           @Override
           public void onResult(DriverProtocol.SessionIDResponse session)
           {
              hideSpinner();   

              Mint.logEvent("Login");
              
              // Call to main activity 
              startActivity(new Intent(LoginActivity.this, MainActivity.class));
              // Finishing removes the login screen, so back from MainActivity does not return
              // here.
              LoginActivity.this.finish();
           }

           @Override
           public void onError(Throwable ex)
           {
              hideSpinner();
              showError(ex);
           }
        });
     }
  }
  
  /**
   * Shows the password recovery info
   */
  @Inject.Listener
  public void forgotPassword_OnClick(View btn)
  {
     // Only shows the recovery text; nothing is sent.
     showInfo(getString(R.string.form_login_recover_password));
  }

  /**
   * Launches {@link RegisterFormActivity}
   */
   @Inject.Listener
   public void register_OnClick(View container)
   {
      // Call to register activity 
      startActivity(new Intent(LoginActivity.this, RegisterFormActivity.class));
   }
   
}
