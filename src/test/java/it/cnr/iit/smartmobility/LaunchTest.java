/*
 * Checks that the launcher entry of the app's own package opens the login activity, that the
 * application object is the app's class, and that the login screen has email and password fields
 * and a button.
 */
package it.cnr.iit.smartmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import it.cnr.iit.smartmobility.ui.activity.SocialLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches the launcher intent; setPackage limits the matches
        // to this app.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0);
        assertEquals(SocialLogin.class.getName(), launcher.activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmartMobilityApplication);

        // The login activity is started with that same launcher intent.
        Activity login = Robolectric.buildActivity(SocialLogin.class, intent).setup().get();
        assertTrue(login.findViewById(R.id.login_email) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_button) instanceof Button);
    }
}
