/*
 * Checks the settings screen under Robolectric. One test opens it from the player toolbar's menu
 * entry and finds the push-notification title on the first row. The other toggles the notification
 * switch, restarts the activity, and checks that the state comes back from default shared
 * preferences and reaches PushNotifications' subscription. The helpers idle the main looper so the
 * fragment is attached before it is looked up. They click the list row rather than calling
 * setChecked, so the preference's own click handling runs.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void optionsMenuSettingsOpensThePreferences() {
        // The host answers the player's service bindings, so the player can come up fully.
        Audio624025 player = new ScreenHost().startScreen();
        Toolbar toolbar = (Toolbar) player.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        // Robolectric records the started activity instead of launching it, and this recorded
        // intent builds the settings screen below.
        Intent started = shadowOf(player).getNextStartedActivity();

        // Built from the recorded intent, so the settings screen is checked as the menu entry
        // actually opens it.
        AndromoPreferencesFragment fragment = fragment(Robolectric.buildActivity(SettingsActivity.class, started).setup().get());
        TextView title = (TextView) fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals(fragment.getString(R.string.pref_push_notifications_title), title.getText().toString());
    }

    @Test
    public void notificationsSwitchIsKeptAcrossRestartAndReachesPushService() {
        // Set before the activity is built; the switch is then expected to open checked, which
        // ties its first state to the subscription.
        PushNotifications.setSubscription(true);
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        AndromoPreferencesFragment fragment = fragment(first.get());
        assertTrue(notifications(fragment).isChecked());
        clickNotifications(fragment);
        assertFalse(PushNotifications.isSubscribed());
        // Tears the first instance down fully, so the second one has only persisted state to start
        // from.
        first.pause().stop().destroy();

        AndromoPreferencesFragment again = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // After the restart the switch shows the unchecked state the first click stored.
        assertFalse(notifications(again).isChecked());
        clickNotifications(again);
        assertTrue(PushNotifications.isSubscribed());
        // The default false makes a missing key fail the assertion, so the value must actually
        // have been written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_push_notifications), false));
    }

    private static AndromoPreferencesFragment fragment(SettingsActivity activity) {
        // Lets the fragment transaction posted during setup complete, so findFragmentById can find
        // the fragment in the content view.
        shadowOf(Looper.getMainLooper()).idle();
        return (AndromoPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SwitchPreferenceCompat notifications(AndromoPreferencesFragment fragment) {
        // The key comes from resources, the same string the check against shared preferences uses.
        return (SwitchPreferenceCompat) fragment.findPreference(fragment.getString(R.string.pref_key_push_notifications));
    }

    // Taps the switch's row in the fragment's list, as a user does.
    private static void clickNotifications(AndromoPreferencesFragment fragment) {
        // Exactly one row guarantees that child 0 is the notification switch.
        assertEquals(1, fragment.getListView().getChildCount());
        fragment.getListView().getChildAt(0).performClick();
    }
}
