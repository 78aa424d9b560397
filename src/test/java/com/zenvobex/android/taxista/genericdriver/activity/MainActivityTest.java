/*
 * Logs the seeded driver in through the inherited logIn helper, then checks that MainActivity
 * shows his name and plate, shows the available state, hides the trip actions and starts
 * PushLocationService. It also checks that the chat, balance and create-trip buttons each open
 * their own screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zenvobex.android.taxista.genericdriver.DriverTestCase;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends DriverTestCase {

    @Test
    public void showsTheDriverStartsTheServiceAndOpensItsScreens() {
        logIn("carlos@radiotaxi.example", "carlos123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Carlos Gomez - AB123CD", activity.tvDriver.getText().toString());
        assertEquals(activity.getString(R.string.state_available), activity.tvState.getText().toString());
        assertEquals(View.GONE, activity.tripActions.getVisibility());
        assertEquals(PushLocationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The arrays are parallel, so clicking buttons[i] must start screens[i].
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from its own click.
        int[] buttons = {R.id.btnChat, R.id.btnBalance, R.id.btnCreateTrip};
        Class<?>[] screens = {ChatActivity.class, BalanceActivity.class, CreateTripActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
