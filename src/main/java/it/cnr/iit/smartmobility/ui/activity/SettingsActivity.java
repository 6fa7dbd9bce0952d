/*
 * Shows two switches for the e-mail and push settings, starting from the locally saved values. Any
 * change saves both switch states locally at once and then sends them in a PUT to the current
 * user's settings URL. A failed PUT logs and shows a snackbar, but the local values stay as saved.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;

/**
 * The e-mail and push settings: each change is kept locally and sent to the backend.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    private SwitchCompat mailSwitch, pushSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The switches start from the stored values, not from the server.
        User.UserSettings settings = User.UserSettings.get(this);
        mailSwitch = (SwitchCompat) findViewById(R.id.settings_mail);
        pushSwitch = (SwitchCompat) findViewById(R.id.settings_push);
        mailSwitch.setChecked(settings.mailSetting);
        pushSwitch.setChecked(settings.pushSetting);
    }

    /**
     * Rebuilds both fields from the switches' current states, so a change to either one sends the
     * full pair.
     */
    public void onSettingChanged(View view) {
        final User.UserSettings settings = new User.UserSettings();
        settings.mailSetting = mailSwitch.isChecked();
        settings.pushSetting = pushSwitch.isChecked();
        // Saved before the request, so the local value holds even when the server call fails.
        settings.save(this);

        CustomRequest request = CustomRequest.Builder
                .put(WebServiceHelper.getUserSettingsUrl(User.getCurrentUser(this).userId))
                .setBody(settings)
                .setHeaderContentTypeJson()
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        // settings is final so both listeners can log the values this request
                        // carried.
                        Log.e(TAG, "Failed to save settings " + settings + ": " + error);
                        // The switch positions are not rolled back after the failure.
                        Snackbar.make(mailSwitch, R.string.error_whoops, Snackbar.LENGTH_LONG).show();
                    }
                })
                .setListener(new CustomRequest.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Settings saved: " + settings);
                    }
                })
                .build();
        // Each change queues its own PUT; earlier ones are not cancelled.
        request.setTag(TAG);
        request.setShouldCache(false);
        Networking.getInstance(this).addToQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
