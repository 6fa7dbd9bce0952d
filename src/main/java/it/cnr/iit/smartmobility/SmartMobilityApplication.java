/*
 * Sets up the application process: multidex and ACRA crash reporting are installed as the base
 * context attaches, and the Facebook SDK is initialized in onCreate. Crash reports go out as JSON
 * by HTTP PUT with basic authentication. On every start the installed version code is compared
 * with the one stored in shared preferences, so preference migrations can run once per upgrade.
 */
package it.cnr.iit.smartmobility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;

import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.fragment.SearchFragment;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "http://crashreports.example:5984/acra-gotogether/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "REPORT_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "REPORT_PASSWORD_PLACEHOLDER",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON)
public class SmartMobilityApplication extends MultiDexApplication {
    private static final String TAG = "SmartMobilityApp";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are installed before ACRA starts, and both run here rather than in
        // onCreate so crash reporting is active before onCreate runs.
        MultiDex.install(this);
        ACRA.init(this);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        try {
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int previousVersion = Tools.readPreferences(this).getInt(Tools.PREF_CURRENT_APP_VERSION,0);
            // A stored value of 0 is the getInt default, meaning no version was ever recorded;
            // this branch also runs on a fresh install, not only on an upgrade from version 4.
            if (previousVersion == 0) {
                Log.i(TAG, "Upgrading from version 4: removing SearchFragment preferences");
                // The two search keys are dropped and the current version is stored in one apply,
                // so this cleanup happens once.
                Tools.writePreferences(this).remove(SearchFragment.SP_KEY_LAST_SEARCH_DISTANCE)
                        .remove(SearchFragment.SP_KEY_LAST_SEARCH_WAITING)
                        .putInt(Tools.PREF_CURRENT_APP_VERSION, currentVersion)
                        .apply();
            }
            else if (currentVersion > previousVersion) {
                // Reached only when a version is stored and it is lower than the installed one,
                // e.g. stored 5 and installed 6 stores 6. An equal or higher stored value writes
                // nothing.
                Log.i(TAG, "Upgrading from version " + previousVersion + " to version " + currentVersion);
                Tools.writePreferences(this).putInt(Tools.PREF_CURRENT_APP_VERSION, currentVersion).apply();
            }
        } catch(PackageManager.NameNotFoundException e) {
            // On this failure no preference is written, so the version check runs again on the
            // next start.
            Log.e(TAG, "Failed to find package name \"" + getPackageName() + "\": " + e.getLocalizedMessage());
        }
    }
}
