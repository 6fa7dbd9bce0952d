/*
 * Shows the terms and privacy text from a raw HTML resource and records the user's acceptance in
 * preferences. ParseHtml reads the resource on a background thread and hands the text to a Ready
 * callback on the main thread, which loads it into the WebView and only then wires the checkbox
 * and accept button; the button stays disabled until the checkbox is ticked. Accepting stores the
 * flag and opens RegisterSlidePagerActivity, forwarding any "user" extra. The static helpers let
 * other screens read that flag and launch this screen in place of themselves when it is missing.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class PrivacyActivity extends AppCompatActivity {

    private static final String TAG = "PrivacyActivity";

    private static final String MIME_TYPE_HTML = "text/html";
    /**
     * Used both to decode the raw file and to re-encode it for the WebView, so characters survive
     * the round trip.
     */
    private static final String CHARSET = "ISO-8859-1";

    private LoadingView loadingView;
    private WebView mWebView;
    private Button acceptButton;
    private CheckBox disclaimerCheckBox;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.privacy_toolbar);
        loadingView = (LoadingView) findViewById(R.id.privacy_loading);
        mWebView = (WebView) findViewById(R.id.privacy_webview);
        disclaimerCheckBox = (CheckBox) findViewById(R.id.privacy_checkbox);
        acceptButton = (Button) findViewById(R.id.privacy_accept);

        setSupportActionBar(toolbar);
        // Compares the whole flag set for equality; when launched by showIfNotAccepted the flags
        // are exactly NO_HISTORY, so the close button is not added and the wrapper stays visible,
        // while other launches get the close button and hide the wrapper.
        if (Intent.FLAG_ACTIVITY_NO_HISTORY != getIntent().getFlags()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            }
            findViewById(R.id.privacy_wrapper).setVisibility(View.GONE);
        }
        setTitle(R.string.menu_terms_and_privacy);

        // Disable the button by default.
        acceptButton.setEnabled(false);
        disclaimerCheckBox.setChecked(false);

        // Parse the HTML file.
        new ParseHtml(getApplicationContext(), new Ready() {
            @Override
            public void onContentReady(String content) {
                // The text is passed base64 encoded with an explicit charset in the MIME type, so
                // loadData does not have to interpret raw HTML characters.
                mWebView.loadData(Base64.encodeToString(content.getBytes(Charset.forName(CHARSET)), Base64.NO_WRAP),
                        MIME_TYPE_HTML + "; charset=" + CHARSET, "base64");
                // Create the action for the only button.
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // commit writes synchronously, so hasAcceptedTos sees the flag right after
                        // this click.
                        Tools.writePreferences(PrivacyActivity.this).putBoolean(Tools.PREF_USER_ACCEPTED_TOS, true).commit();
                        close();
                    }
                });
                disclaimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        acceptButton.setEnabled(isChecked);
                    }
                });
                loadingView.hide();
            }
        }).execute(R.raw.privacy);

        // Stored only to be forwarded by close to the registration screen.
        if(getIntent() != null && getIntent().getParcelableExtra("user") != null) {
            user = getIntent().getParcelableExtra("user");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call finish; when started with NO_HISTORY the system drops this screen once it is
     * left.
     */
    private void close() {
        final Intent main = new Intent(PrivacyActivity.this, RegisterSlidePagerActivity.class);
        if(user != null) main.putExtra("user", user);
        startActivity(main);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Static functions.
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean hasAcceptedTos(Context context) {
        // Defaults to false when the preference was never written.
        return Tools.readPreferences(context).getBoolean(Tools.PREF_USER_ACCEPTED_TOS, false);
    }

    /**
     * Returns true after replacing the caller, which is finished, so the caller should stop its
     * own setup.
     */
    public static boolean showIfNotAccepted(AppCompatActivity activity) {
        if (!hasAcceptedTos(activity)) {
            final Intent intent = new Intent(activity, PrivacyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes.
    /////////////////////////////////////////////////////////////////////////////////////////////////

    static class ParseHtml extends AsyncTask<Integer, Void, String> {
        private Context context;
        private Ready ready;

        public ParseHtml(Context context, Ready ready) {
            this.context = context;
            this.ready = ready;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Only the first resource id passed to execute is read.
            final int resId = params[0];
            // The file is decoded with the same charset that loadData later encodes it back with.
            final InputStreamReader inputStream = new InputStreamReader(context.getResources().openRawResource(resId), Charset.forName(CHARSET));
            final StringBuilder content = new StringBuilder();
            String line;
            try (BufferedReader bufferedReader = new BufferedReader(inputStream)) {
                // readLine strips line terminators, so lines are joined with no separator between
                // them.
                line = bufferedReader.readLine();
                while (line != null) {
                    content.append(line);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                // On a read error the text read so far, possibly empty, is still returned and
                // displayed.
                Log.e(TAG, "Error reading privacy HTML file: " + e.getLocalizedMessage());
            }
            return content.toString();
        }

        @Override
        protected void onPostExecute(String content) {
            // Runs on the main thread, which is why the callback can touch views directly.
            this.ready.onContentReady(content);
        }
    }

    /**
     * Callback receiving the loaded HTML once the background read is done.
     */
    interface Ready {
        void onContentReady(String content);
    }

}
