/*
 * Checks that switching off the mail setting reaches the backend and survives a new session. Both
 * switches start on after register, then one click turns mail off. The test then polls the
 * backend's user record for this e-mail until it holds mailSetting false. After login(EMAIL), the
 * settings screen must show mail off and push still on.
 */
package it.cnr.iit.smartmobility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;

import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.SettingsActivity;

import org.junit.Test;

public class SettingsTest extends AppTestCase {

    private static final String EMAIL = "sara.verdi@example.com";

    @Test
    public void aChangedSettingIsSavedToTheBackendAndComesBackAtTheNextLogin() {
        SettingsActivity settings = openSettings(register(EMAIL, "Sara", "Verdi", "CNR"));
        assertTrue(mail(settings).isChecked());
        assertTrue(push(settings).isChecked());

        mail(settings).performClick();
        // The test polls the user's JSON until it shows the new value, because a login made before
        // the save lands could read the old mail setting.
        idleUntil("the backend to keep the e-mail setting",
                () -> http("GET", WebServiceHelper.USER_FOR_EMAIL_URL + EMAIL, null).contains("\"mailSetting\":false"));

        settings = openSettings(login(EMAIL));
        assertFalse(mail(settings).isChecked());
        assertTrue(push(settings).isChecked());
    }

    /**
     * Fires the settings item of the navigation drawer's menu on main and returns the
     * SettingsActivity that next gives back.
     */
    private static SettingsActivity openSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        return next(main, SettingsActivity.class);
    }

    private static SwitchCompat mail(Activity settings) {
        return (SwitchCompat) settings.findViewById(R.id.settings_mail);
    }

    private static SwitchCompat push(Activity settings) {
        return (SwitchCompat) settings.findViewById(R.id.settings_push);
    }
}
