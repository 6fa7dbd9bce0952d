/*
 * Fragment that holds the empty-slots, free-bikes and last-update text views. onCreateView
 * inflates the layout, finds those views, loads the current user, access token, manager, a locale
 * time format and the label strings, and initialises Joda-Time. It then schedules fetchData to run
 * 500 ms later. A pull-to-refresh through onRefresh also leads to fetchData, which, as it stands,
 * writes a debug log line.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.CiclopiManager;

import java.text.DateFormat;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * A simple {@link Fragment} subclass.
 */
public class CiclopiFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "CiclopiFragment";
    private static final int REQUEST_CODE = 1536;
    private static final String NULL_COINS = "#";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mCoordinatorLayout;

    private TextView ciclopiEmptySlots;
    private TextView ciclopiFreeBikes;
    private TextView ciclopiLastUpdate;

    private User user;
    private AccessToken accessToken;
    private CiclopiManager ciclopiManager;
    /**
     * Comes from Android's DateFormat.getTimeFormat, so it follows the device's 12- or 24-hour
     * setting.
     */
    private DateFormat timeFormat;

    /**
     * Label texts read once in onCreateView from string resources.
     */
    private String emptySlots;
    private String freeBikes;
    private String lastUpdate;

    public CiclopiFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ciclopi, container, false);

        mCoordinatorLayout = (RelativeLayout) v.findViewById(R.id.ciclopi_coordinator_layout);
        ciclopiEmptySlots = (TextView) v.findViewById(R.id.ciclopi_empty_slots);
        ciclopiFreeBikes = (TextView) v.findViewById(R.id.ciclopi_free_bikes);
        ciclopiLastUpdate = (TextView) v.findViewById(R.id.ciclopi_last_update);

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // SwipeRefreshLayout.OnRefreshListener
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.accent);
        }

        user = User.getCurrentUser(getActivity());
        accessToken = AccessToken.currentToken(getActivity());
        ciclopiManager = CiclopiManager.getDefault(getActivity());
        // getString and these lookups require the fragment to be attached, which holds during
        // onCreateView.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        emptySlots = getString(R.string.text_empty_slots);
        freeBikes = getString(R.string.text_free_bikes);
        lastUpdate = getString(R.string.text_last_update);

        // initializing joda time library
        JodaTimeAndroid.init(getActivity());

        // A Handler built with no arguments posts to the current thread's looper, here the UI
        // thread. fetchData therefore runs there after 500 ms, even if the view has been destroyed
        // by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchData();
            }
        }, 500);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, including those added by the activity, so this
        // screen shows an empty options menu.
        menu.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // Refresh items
        fetchData();
    }

    private void fetchData() {
        Log.d(TAG, "Fetching parking data");
    }

    /**
     * Shows a long Snackbar anchored to the fragment's RelativeLayout, taking the message as a
     * string resource id.
     */
    private void showMessage(@StringRes int messageResId) {
        Snackbar.make(mCoordinatorLayout, messageResId, Snackbar.LENGTH_LONG).show();
    }
}
