/*
 * Lets the user book a parking reservation by picking a weekday on a month calendar and whole-hour
 * start and end times, then sending them to the web service. The calendar date and the two time
 * pickers fill the shared fields day, startTime and endTime, and each change runs enableSend,
 * which unlocks the send button only once all three are set. Reservations passed in by the caller
 * are underlined on whichever month is shown. The send button validates the times and queues the
 * request, and the network callbacks either return the new Reservation to the caller and finish,
 * or show a Snackbar, often with a retry action.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.GsonBuilder;
import com.marcohc.robotocalendar.RobotoCalendarView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reservation;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.fragment.ParkingFragment;
import it.cnr.iit.smartmobility.ui.fragment.TimePickerFragment;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ParkingReservationActivity extends AppCompatActivity implements View.OnClickListener, RobotoCalendarView.RobotoCalendarListener, CustomRequest.HttpErrorListener, CustomRequest.ResponseListener {

    private static final String TAG = "ParkingReservationAct";

    private static final String EXTRA_RESERVATIONS = "extra_reservations";
    private static final String START_TIME_PICKER_TAG = "startTimePicker";
    private static final String END_TIME_PICKER_TAG = "endTimePicker";

    /**
     * Short time style in the default locale, shared by the "from" and "to" fields so both display
     * the same way.
     */
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private CoordinatorLayout mCoordinatorLayout;
    private FloatingActionButton mFAB;

    private RobotoCalendarView dateCalendar;

    private LoadingView loadingView;

    private TextView duration;

    /**
     * Instant the activity was created; it is the lower bound for selectable days and the day
     * marked as current.
     */
    private final Date today = new Date();

    /**
     * Month currently displayed by the calendar; updateCalendar shifts it by whole months and
     * redraws from it.
     */
    private final Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());

    /**
     * Each stays null until the user picks it, and enableSend needs all three before the send
     * button is enabled.
     */
    private Date day, startTime, endTime;

    /**
     * Stays null when the caller passed no reservations, which updateCalendar checks before
     * marking days.
     */
    private List<Reservation> activeReservation;
    
    private AccessToken token;

    /**
     * The cast means callers must pass an ArrayList, otherwise a ClassCastException is thrown; the
     * outcome comes back to the fragment with requestCode, RESULT_OK carrying
     * ParkingFragment.EXTRA_NEW_RESERVATION.
     */
    public static void addReservation(Fragment from, int requestCode, List<Reservation> activeReservation) {
        Intent intent = new Intent(from.getActivity(), ParkingReservationActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_RESERVATIONS, (ArrayList<Reservation>) activeReservation);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        token = AccessToken.currentToken(this);
        // Without a token the activity ends before the layout is set, so no view field is
        // initialised and nothing else in onCreate runs.
        if(token == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_parking_reservation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }
        setTitle(R.string.title_new_parking_reservation);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.new_parking_reservation_coordinator_layout);
        loadingView = (LoadingView) findViewById(R.id.new_parking_reservation_loading);
        dateCalendar = (RobotoCalendarView) findViewById(R.id.new_parking_reservation_date);

        final EditText from = (EditText) findViewById(R.id.new_parking_reservation_from);
        final EditText to = (EditText) findViewById(R.id.new_parking_reservation_to);
        duration = (TextView) findViewById(R.id.new_parking_reservation_total);
        mFAB = (FloatingActionButton) findViewById(R.id.new_parking_reservation_fab);

        dateCalendar.setRobotoCalendarListener(this);

        // Reservations are read before the first updateCalendar call so they are underlined on the
        // first draw; a move of 0 keeps the month of today.
        if(getIntent().hasExtra(EXTRA_RESERVATIONS)) activeReservation = getIntent().getParcelableArrayListExtra(EXTRA_RESERVATIONS);
        updateCalendar(0);

        final TimePickerFragment startTimePickerFragment = new TimePickerFragment();
        startTimePickerFragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minutes) {
                Calendar calendar = Calendar.getInstance();
                // Builds on the chosen day when there is one, otherwise on the current date, which
                // onDateSelected later replaces with the real day.
                if (day != null) calendar.setTime(day);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                // The minutes from the picker are dropped, so times are whole hours: picking 9:45
                // stores 9:00.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                startTime = calendar.getTime();
                Log.d(TAG, "FROM date " + DateFormat.getDateInstance().format(startTime));

                from.setText(timeFormat.format(startTime));
                enableSend();
            }
        });
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips showing when a picker with this tag is already attached, so a double tap
                // does not stack two dialogs.
                if (getSupportFragmentManager().findFragmentByTag(START_TIME_PICKER_TAG) == null) {
                    // Reopens the picker on the previously chosen time instead of its default.
                    if (startTime != null) startTimePickerFragment.setCalendar(startTime);
                    startTimePickerFragment.show(getSupportFragmentManager(), START_TIME_PICKER_TAG);
                }
            }
        });

        final TimePickerFragment endTimePickerFragment = new TimePickerFragment();
        endTimePickerFragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minutes) {
                Calendar calendar = Calendar.getInstance();
                if (day != null) calendar.setTime(day);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                endTime = calendar.getTime();
                Log.d(TAG, "TO date " + DateFormat.getDateInstance().format(endTime));

                to.setText(timeFormat.format(endTime));
                enableSend();
            }
        });
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSupportFragmentManager().findFragmentByTag(END_TIME_PICKER_TAG) == null) {
                    if (endTime != null) endTimePickerFragment.setCalendar(endTime);
                    endTimePickerFragment.show(getSupportFragmentManager(), END_TIME_PICKER_TAG);
                }
            }
        });

        // Starts disabled; only enableSend turns it on once day and both times exist.
        mFAB.setEnabled(false);
        mFAB.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        // The button is enabled only when all values exist, but the null check also guards the
        // send path directly; equal start and end times pass validation.
        if(startTime == null || endTime == null) {
            showMessage(R.string.error_reservation_select_day);
        } else if(startTime.after(endTime)) {
            showMessage(R.string.error_reservation_start_after_end);
        } else {
            sendAddReservationRequest();
        }
    }

    @Override
    public void onDateSelected(Date date) {
        Calendar sCalendar = Calendar.getInstance();
        sCalendar.setTime(date);
        Log.d(TAG, "Reservation date: " + DateFormat.getDateInstance().format(sCalendar.getTime()));

        // Ignores dates before the creation instant as well as Saturdays and Sundays, leaving the
        // previous selection unchanged.
        if (!date.before(today) && sCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && sCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            this.day = date;
            dateCalendar.markDayAsSelectedDay(day);

            // Move the already chosen times to the new day, keeping their hour.
            if (startTime != null) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(startTime);
                // set(year, month, day) touches only the date fields, so a start of 10:00 on
                // Monday stays 10:00 when Wednesday is chosen.
                newCalendar.set(sCalendar.get(Calendar.YEAR), sCalendar.get(Calendar.MONTH), sCalendar.get(Calendar.DAY_OF_MONTH));
                startTime = newCalendar.getTime();
            }
            if (endTime != null) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(endTime);
                newCalendar.set(sCalendar.get(Calendar.YEAR), sCalendar.get(Calendar.MONTH), sCalendar.get(Calendar.DAY_OF_MONTH));
                endTime = newCalendar.getTime();
            }

            enableSend();
        }
    }

    @Override
    public void onRightButtonClick() {
        // Calendar arrows move the displayed month one step forward or back and re-mark today and
        // reservations.
        updateCalendar(1);
    }
    @Override
    public void onLeftButtonClick() {
        updateCalendar(-1);
    }

    @Override
    public void onError(HttpError error) {
        Log.e(TAG, "Failed to add reservation: " + error);
        loadingView.hide();
        // Each known HTTP error maps to its own message; only network unavailability and
        // unrecognised errors offer a retry.
        if(HttpError.FORBIDDEN == error) {
            showMessage(R.string.error_not_enough_coins);
        } else if(HttpError.BAD_REQUEST == error) {
            showMessage(R.string.error_day_not_available);
        } else if(HttpError.NETWORK_UNAVAILABLE == error) {
            showMessage(R.string.error_network_unavailable, R.string.action_retry, retryListener);
        } else if(HttpError.INTERNAL_SERVER_ERROR == error) {
            showMessage(R.string.error_internal_server);
        } else {
            showMessage(R.string.error_failed_to_add_reservation, R.string.action_retry, retryListener);
        }
    }
    @Override
    public void onResponse(Object data) {
        Log.d(TAG, "Got response: " + data);
        loadingView.hide();
        // Any payload other than a Reservation is treated as a failed add and offers a retry
        // instead of closing.
        if(data instanceof Reservation) {
            Intent intent = new Intent();
            intent.putExtra(ParkingFragment.EXTRA_NEW_RESERVATION, (Reservation) data);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showMessage(R.string.error_failed_to_add_reservation, R.string.action_retry, retryListener);
        }
    }

    private void cancel() {
        // Tells the starting fragment nothing was added; called from the toolbar's home button.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void enableSend() {
        if (day == null || startTime == null || endTime == null) {
            mFAB.setEnabled(false);
            duration.setText(null);
        } else {
            mFAB.setEnabled(true);
            // Duration between the two times truncated to whole hours: 9:00 to 12:00 gives 3 and
            // shows "3" with the plural string, 9:00 to 10:00 gives the singular one.
            long hours = new Duration(new DateTime(startTime), new DateTime(endTime)).getStandardHours();
            if (hours > 0) {
                duration.setText(String.format("%d %s", hours, (getString(hours > 1 ? R.string.hours : R.string.hour))));
            }
        }
    }

    private void sendAddReservationRequest() {
        loadingView.show();
        Log.d(TAG, "Sending add reservation request from " + startTime + " to " + endTime);
        // Sends the token with start and end through the put builder; the reply is parsed into a
        // Reservation with the given date pattern and routed to onResponse or onError on this
        // activity.
        Networking.getInstance(this).addToQueue(
                CustomRequest.Builder.put(WebServiceHelper.getAddParkingReservationUrl(token.getToken(), startTime, endTime))
                        .setReturnType(Reservation.class)
                        .setResponseGson(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create())
                        .setErrorListener(this)
                        .setListener(this)
                        .build());
    }

    /**
     * Resends using whatever startTime and endTime hold when the retry action is tapped.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendAddReservationRequest();
        }
    };
    
    /**
     * With both an action and a listener the Snackbar stays until dismissed and shows the action;
     * otherwise it is a plain long message.
     */
    private void showMessage(@StringRes int message, @StringRes Integer action, View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG);
        if(action != null && listener != null) {
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(action, listener);
        }
        snackbar.show();
    }
    
    private void showMessage(@StringRes int message) {
        showMessage(message, null, null);
    }

    /**
     * Shifts the displayed month by move, redraws the calendar, marks today only when the
     * displayed month and year match the current ones, then underlines each reservation whose
     * start falls in that same month and year.
     */
    private void updateCalendar(int move) {
        currentCalendar.add(Calendar.MONTH, move);
        dateCalendar.initializeCalendar(currentCalendar);

        final Calendar sCalendar = Calendar.getInstance();
        int month = sCalendar.get(Calendar.MONTH);
        int year = sCalendar.get(Calendar.YEAR);
        if (month == currentCalendar.get(Calendar.MONTH) && year == currentCalendar.get(Calendar.YEAR)) {
            dateCalendar.markDayAsCurrentDay(today);
        }

        if (activeReservation != null) {
            int currentMonth = currentCalendar.get(Calendar.MONTH);
            int currentYear = currentCalendar.get(Calendar.YEAR);
            for (Reservation reservation : activeReservation) {
                Log.d(TAG, "Marking reservation for " + reservation.start + " -- " + currentMonth + "-" + currentYear);
                // The same Calendar used for today's month is reused to read each reservation's
                // start month and year.
                sCalendar.setTime(reservation.start);
                if (currentMonth == sCalendar.get(Calendar.MONTH) && currentYear == sCalendar.get(Calendar.YEAR)) {
                    dateCalendar.markFirstUnderlineWithStyle(R.color.primary, reservation.start);
                }
            }
        }
    }

}
