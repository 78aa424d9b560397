/*
 * Drives LoginActivity and RegisterFormActivity under Robolectric against the server reached
 * through the inherited http and waitFor helpers. It checks the login form's first state, its
 * field checks in order, refusals sent by the server, the credentials stored after a login, and a
 * register-then-login round trip that survives a rebuilt service. The helpers open an activity,
 * read the newest alert dialog, and submit the form. Results are read from the activities' exposed
 * fields and from the intents that Robolectric's shadows record as started.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.DriverTestCase;
import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class LoginActivityTest extends DriverTestCase {

    private LoginActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and any
        // prefill has happened before a test reads or types into them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String dialogMessage() {
        // Expects an alert dialog to have been shown already in this test; its message text is
        // what the assertions compare.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Intent logInThroughForm(LoginActivity activity, String email, String password) throws Exception {
        activity.mEmail.setText(email);
        activity.mPassword.setText(password);
        activity.login.performClick();
        // The wait ends when the activity finishes after a successful login, or when the newest
        // alert dialog is no longer a ProgressDialog because an error dialog replaced it. A null
        // latest dialog also ends the wait at once, since null is never an instance of
        // ProgressDialog.
        waitFor(() -> activity.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Null when nothing was started, as after a refused login;
        // refusedLoginShowsTheServersReason relies on that.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensOnLoginFormWithOwnerEmail() {
        // The Google account is added to the shadow AccountManager before the activity is built,
        // because the email field is expected to be prefilled from it when the activity opens.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("owner@gmail.example", "com.google"));
        LoginActivity activity = open();
        assertEquals(View.VISIBLE, activity.login.getVisibility());
        assertEquals(View.VISIBLE, activity.register.getVisibility());
        assertEquals("owner@gmail.example", activity.mEmail.getText().toString());
        // Only the email comes from the device account; the password starts blank.
        assertEquals("", activity.mPassword.getText().toString());
    }

    @Test
    public void logInStoresCredentialsAndOpensMain() throws Exception {
        // The asserted values (id 1, rtaxi id 7, plate AB123CD, four additionals, hadUserNumber
        // true) are what the server's record for this seeded driver is expected to yield after
        // login.
        Intent next = logInThroughForm(open(), "carlos@radiotaxi.example", "carlos123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reads from the same DriverServiceImpl singleton the activity used, so this checks what
        // login stored rather than what the form still holds.
        DriverServiceImpl ds = DriverServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("1", ds.getCredentials().getId());
        assertEquals("7", ds.getCredentials().getRtaxiId());
        assertEquals("AB123CD", ds.getCredentials().plate);
        assertEquals(4, ds.getCredentials().additionals.length);
        assertEquals(Boolean.TRUE, ds.getCredentials().hadUserNumber);
    }

    @Test
    public void forgotPasswordShowsItsInfo() {
        open().forgotPassword.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.form_login_recover_password), dialogMessage());
    }

    @Test
    public void registeredAccountLogsInAndIsPrefilledAfterRestart() throws Exception {
        LoginActivity login = open();
        login.register.performClick();
        // Register starts RegisterFormActivity instead of registering in place; the recorded
        // intent is reused to build that activity below.
        Intent form = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterFormActivity.class.getName(), form.getComponent().getClassName());

        RegisterFormActivity register = Robolectric.buildActivity(RegisterFormActivity.class, form).setup().get();
        fillAndRegister(register, "nora@radiotaxi.example", "nora12345");
        // The form finishes once registration is done; waiting for that keeps the login below from
        // being sent before the account exists.
        waitFor(register::isFinishing);

        // A fresh LoginActivity is opened because the first one handed off to the register form;
        // the new account must log in with the same password straight away.
        Intent next = logInThroughForm(open(), "nora@radiotaxi.example", "nora12345");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A restart builds the service again from what was stored.
        Field instance = DriverServiceImpl.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((DriverApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Unlike the first open, both fields now come back prefilled with the registered account.
        LoginActivity again = open();
        assertEquals("nora@radiotaxi.example", again.mEmail.getText().toString());
        assertEquals("nora12345", again.mPassword.getText().toString());
    }

    /**
     * Index i of fields receives values[i], so the two arrays must stay in the same order. The
     * click is not awaited: callers either read field errors right away or wait for the activity
     * to finish.
     */
    private static void fillAndRegister(RegisterFormActivity register, String email, String password) {
        EditText[] fields = {register.etFirstName, register.etLastName, register.etEmail, register.etPassword,
                register.etPhone, register.etPlate, register.etBrand, register.etModel};
        String[] values = {"Nora", "Diaz", email, password, "+54 11 5555-0199", "NN 900 ZZ", "Fiat", "Cronos"};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        register.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void registerRefusesEmptyFieldsAndWhatLoginWouldRefuse() throws Exception {
        // Built without an intent, since only the form's checks are exercised here.
        RegisterFormActivity register = Robolectric.buildActivity(RegisterFormActivity.class).setup().get();
        register.etFirstName.setText("Nora");
        register.findViewById(R.id.btnRegister).performClick();
        // The filled first name has no error, while last name, the next empty field, carries
        // form_error_required.
        assertNull(register.etFirstName.getError());
        assertEquals(register.getString(R.string.form_error_required), register.etLastName.getError().toString());

        // The form refuses an email without the usual shape with the same message the login form
        // uses.
        fillAndRegister(register, "nora-radiotaxi", "nora12345");
        assertEquals(register.getString(R.string.form_error_invalid_email), register.etEmail.getError().toString());
        fillAndRegister(register, "nora@radiotaxi.example", "pia1");
        assertEquals(register.getString(R.string.login_step2_passager_error_tooshort_password), register.etPassword.getError().toString());
        // The too-short password was never sent to register: logging in with it is answered
        // Unknown email, which shows no account was created.
        assertEquals("Unknown email", http("POST", "/driver/login?email=nora@radiotaxi.example&password=pia1&rtaxi=" + RTAXI).getString("error"));
    }

    @Test
    public void loginChecksShowTheirErrorsInOrder() {
        LoginActivity activity = open();
        // Each row is email, password, the field that should carry the error, and the expected
        // text. The rows follow the login checks in order: empty email, malformed email, empty
        // password, and a four-character password that is too short.
        String[][] cases = {
                {"", "secret", "email", activity.getString(R.string.form_error_empty_email)},
                {"not-an-email", "secret", "email", activity.getString(R.string.form_error_invalid_email)},
                {"carlos@radiotaxi.example", "", "password", activity.getString(R.string.login_step2_passager_error_empty_password)},
                {"carlos@radiotaxi.example", "abcd", "password", activity.getString(R.string.login_step2_passager_error_tooshort_password)},
        };
        for (String[] c : cases) {
            // Errors are cleared first, so a message left by the previous row cannot make this
            // row's assertion pass.
            activity.mEmail.setError(null);
            activity.mPassword.setError(null);
            activity.mEmail.setText(c[0]);
            activity.mPassword.setText(c[1]);
            activity.login.performClick();
            EditText field = c[2].equals("email") ? activity.mEmail : activity.mPassword;
            assertEquals(c[3], field.getError().toString());
        }
        // None of the refused rows may start another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedLoginShowsTheServersReason() throws Exception {
        LoginActivity activity = open();
        // A refused login starts nothing, so the helper returns null, and the server's reason
        // becomes the dialog message.
        assertNull(logInThroughForm(activity, "carlos@radiotaxi.example", "wrong-password"));
        assertEquals("Wrong password", dialogMessage());
    }

    @Test
    public void withoutPlayServicesLoginAndRegisterAreHidden() {
        // Removing com.google.android.gms before the activity is built is enough for it to hide
        // both login and register.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        LoginActivity activity = open();
        assertEquals(View.GONE, activity.login.getVisibility());
        assertEquals(View.GONE, activity.register.getVisibility());
    }
}
