/*
 * Shows the user's parking coins, the free parking slots and the user's reservations, each loaded
 * by its own request. fetchData starts all three requests, once 500 ms after the view is created
 * and again on each swipe refresh. Each request has a busy flag that stops a second copy while one
 * is pending, and setRefreshing keeps the spinner on while any flag is set. The reservation list
 * lives in the nested adapter. New reservations come back through onActivityResult, and deletions
 * go through onPress and the deletion listeners, which share deletedReservation. The fetched coins
 * decide whether the add action appears in the menu and whether it may open the reservation
 * screen.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reservation;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.SmartParkingManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.ParkingReservationActivity;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.ReservationViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Receives swipe-to-refresh gestures and presses on a row's delete icon, which the adapter passes
 * to each view holder.
 */
public class ParkingFragment extends Fragment
  implements SwipeRefreshLayout.OnRefreshListener,
             ReservationViewHolder.OnDeleteIconPressListener
{

  /** extra which will contain a new reservation inside the Intent
   * received when a new reservation is added by the user via
   * $ParkingReservationActivity */
  public static final String EXTRA_NEW_RESERVATION = "extra_new_reseration";

  /** fragment log tag */
  private static final String TAG = "ParkingFragment";
  /** request code used when requesting data to $ParkingReservationActivity */
  private static final int REQUEST_CODE = 1536;

  /**
   * Text the server sends back with a failed reservation answer; when it matches exactly,
   * fetchParkingReservations treats the user as having no reservations yet and shows no error.
   */
  private static final String RESERVATION_RESPONSE_UNRECOGNIZED_USER = "Utente non riconosciuto";
  /** string templace when user has no coins */
  private static final String NULL_COINS = "#";

  /** parking coins */
  private TextView totalCoins;
  /**
   * Shows ParkingCoins.availableCoins, or NULL_COINS when that value is null or no coins have ever
   * been fetched.
   */
  private TextView availableCoins;

  /** parking slots */
  private TextView freeSlots;
  /**
   * Shows free_slot_H from the parking info, followed by the slots label.
   */
  private TextView handicapSlots;
  /**
   * Shows the device's local time when the last slot answer or error arrived, not a time sent by
   * the server.
   */
  private TextView slotLastUpdate;

  /** wrapper view */
  private View coinsWrapper;

  /** reservations */
  private RecyclerView reservations;
  /**
   * Shown in place of the list when the adapter has no items; checkIfReservationListIsEmpty
   * switches between the two.
   */
  private View emptyReservations;

  /** view container */
  private CoordinatorLayout mCoordinatorLayout;
  /**
   * Its spinner is driven only by setRefreshing, and a swipe calls onRefresh.
   */
  private SwipeRefreshLayout mSwipeRefreshLayout;

  /** this reservation will be deleted from the list of reservation */
  private Reservation deletedReservation;

  /** parking coins */
  private User.ParkingCoins coins;

  /**
   * Owns the list shown on screen; getReservations hands that same list to the reservation screen.
   */
  private ReservationAdapter reservationAdapter;

  /**
   * Read once per view creation; its token is put into the coins URL.
   */
  private AccessToken accessToken;
  /**
   * Passed to the reservation list and delete requests.
   */
  private User user;
  private SmartParkingManager smartParkingManager;
  /**
   * Locale short time format used for the last-update text.
   */
  private DateFormat timeFormat;
  /**
   * Label appended after each slot count.
   */
  private String slots;
  /**
   * Format template that receives the formatted current time.
   */
  private String lastUpdate;

  /** animation for hiding the coins TextViews */
  private Animation shrinkCoins;
  /** animation for showing the coins TextViews */
  private Animation expandCoins;

  /**
   * Set to false on each view creation and to true after the first valid coins answer; from then
   * on, failures keep the last shown values instead of NULL_COINS.
   */
  private boolean hasCoins;
  /**
   * Same rule as hasCoins, applied to the slot texts.
   */
  private boolean hasSlots;

  /** runs the first fetch; what it still holds is dropped with the view */
  private final Handler handler = new Handler();

  /** flag for checking when a response is received */
  private boolean fetchingCoins = false;
  /**
   * Each flag is set when its request is queued and cleared by both its error and response
   * listeners.
   */
  private boolean fetchingSlots = false;
  private boolean fetchingReservations = false;

  /** if a http error occours while deleting a reservation then
   * show a message to the user */
  private final CustomRequest.HttpErrorListener deletionError = new CustomRequest.HttpErrorListener()
  {
    @Override
    public void onError(HttpError error)
    {
      Log.e(TAG, "Failed to delete reservation: " + error);
      // deletedReservation is left as it is here; the next onPress overwrites it.
      showMessage(R.string.error_failed_to_remove_reservation);
    }
  };

  /** response callback for a request to delete a reservation */
  private final CustomRequest.ResponseListener deletionSuccessful = new CustomRequest.ResponseListener()
  {
    @Override
    public void onResponse(Object response)
    {
      // check if we have received a response and its outcome
      if (response instanceof SmartParkingManager.Response &&
        ((SmartParkingManager.Response) response).esito)
      {
        // reservation deleted
        showMessage(R.string.message_reservation_deleted);
        // Removes the reservation recorded by onPress; the adapter matches it with equals and does
        // nothing if it is no longer in the list.
        reservationAdapter.remove(deletedReservation);
        deletedReservation = null;
        checkIfReservationListIsEmpty();
      } else
      {
        showMessage(R.string.error_failed_to_remove_reservation);
      }
    }
  };

  /**
   * Binds the views and wires up the refresh listener and the adapter. It loads the user, token
   * and manager, resets hasCoins and hasSlots, and then schedules the first fetch.
   */
  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    View fragmentView = inflater.inflate(R.layout.fragment_parking, container, false);
    mCoordinatorLayout = (CoordinatorLayout) fragmentView.findViewById(R.id.parking_coordinator_layout);
    mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.parking_swipe_refresh_layout);

    coinsWrapper = fragmentView.findViewById(R.id.parking_coins_wrapper);
    availableCoins = (TextView) fragmentView.findViewById(R.id.parking_available_coins);
    totalCoins = (TextView) fragmentView.findViewById(R.id.parking_total_coins);

    freeSlots = (TextView) fragmentView.findViewById(R.id.parking_free_slots);
    handicapSlots = (TextView) fragmentView.findViewById(R.id.parking_handicap_slots);
    slotLastUpdate = (TextView) fragmentView.findViewById(R.id.parking_last_update);

    reservations = (RecyclerView) fragmentView.findViewById(R.id.parking_reservations);
    emptyReservations = fragmentView.findViewById(R.id.parking_empty_reservation);

    // Makes onCreateOptionsMenu run; the menu stays empty until coins are known.
    setHasOptionsMenu(true);

    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.accent);
    // The coins stay hidden until the first coins answer or error runs expandCoins.
    coinsWrapper.setVisibility(View.INVISIBLE);

    reservationAdapter = new ReservationAdapter(this);
    reservations.setLayoutManager(new LinearLayoutManager(getActivity()));
    reservations.setAdapter(reservationAdapter);
    user = User.getCurrentUser(getActivity());
    accessToken = AccessToken.currentToken(getActivity());

    smartParkingManager = SmartParkingManager.getDefault(getActivity());
    timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    slots = getString(R.string.slots);
    lastUpdate = getString(R.string.text_last_update);

    hasCoins = false;
    hasSlots = false;

    // Initialises the Joda-Time Android time zone data before any reservation dates are handled.
    JodaTimeAndroid.init(getActivity());

    setupAnimations();

    // Posted on this fragment's handler so that onDestroyView can drop it if the view goes away
    // within the 500 ms.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        fetchData();
      }
    }, 500);

    return fragmentView;
  }

  @Override
  public void onDestroyView()
  {
    // the first fetch and the answers of a screen that is gone are dropped
    handler.removeCallbacksAndMessages(null);
    // Cancels queued requests tagged with TAG, which includes the coins request built in
    // fetchParkingCoins.
    Networking.getInstance(getActivity()).cancelAllRequest(TAG);
    super.onDestroyView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
  {
    super.onCreateOptionsMenu(menu, menuInflater);
    // The menu is rebuilt from scratch. After coins arrive, invalidateOptionsMenu calls this
    // again, so the add action appears only once coins is non-null.
    menu.clear();
    if (coins != null)
    {
      menuInflater.inflate(R.menu.parking, menu);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result from the reservation screen started with REQUEST_CODE is handled; a
    // cancelled screen changes nothing.
    if (REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode)
    {
      Log.d(TAG, "New reservation added");
      if (data.hasExtra(EXTRA_NEW_RESERVATION))
      {
        Reservation newReservation = data.getParcelableExtra(EXTRA_NEW_RESERVATION);
        // Appended at the end of the list; the adapter ignores a null reservation.
        reservationAdapter.add(newReservation);
        checkIfReservationListIsEmpty();

        // Reloads the coins so the shown balance follows the new reservation; this is skipped if a
        // coins request is already pending.
        fetchParkingCoins();
      }
    }
  }

  @Override
  public void onPress(final Reservation reservation)
  {
    // Stored before the dialog opens, because deletionSuccessful removes this field's value and
    // not the dialog's argument.
    deletedReservation = reservation;
    // The message shows the reservation start in the default locale date-time format; only the Yes
    // button sends the delete request, and No just closes the dialog.
    new AlertDialog.Builder(getActivity())
      .setTitle(R.string.alert_title_delete_reservation)
      .setMessage(String.format(
        getActivity().getString(R.string.alert_message_delete_reservation),
        DateFormat.getDateTimeInstance().format(reservation.start)))
      .setNegativeButton(R.string.alert_button_nope, null)
      .setPositiveButton(R.string.alert_button_yes,
                         new DialogInterface.OnClickListener()
                         {
                           @Override
                           public void onClick(DialogInterface dialog,
                                               int which)
                           {
                             SmartParkingManager.getDefault(getActivity())
                               .deleteReservation(reservation, user,
                                                  deletionError,
                                                  deletionSuccessful);
                           }
                         })
      .create()
      .show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    if (R.id.action_add_reservation == item.getItemId())
    {
      // Order matters: smartParkingAvailable == 0 blocks a new reservation even when coins remain.
      // For example, 3 available coins with smartParkingAvailable 0 shows the blocked dialog. Null
      // coins, null availableCoins or 0 coins fall through to the no-coins dialog.
      if (coins != null && coins.smartParkingAvailable == 0)
      {
        new AlertDialog.Builder(getActivity())
          .setTitle(R.string.alert_title_parking_reservation_blocked)
          .setMessage(R.string.alert_message_parking_reservation_blocked)
          .setPositiveButton(R.string.button_ok, null).create().show();
      } else if (coins != null && coins.availableCoins != null && coins.availableCoins > 0)
      {
        // user has enough coins to start a new reservation
        ParkingReservationActivity.addReservation(this, REQUEST_CODE,
                                                  reservationAdapter.getReservations());
      } else // user doesn't have enough coins to require a reservation
      {
        new AlertDialog.Builder(getActivity())
          .setTitle(R.string.alert_title_no_coins)
          .setMessage(R.string.alert_message_no_coins)
          .setPositiveButton(R.string.button_ok, null).create().show();
      }
    } else
    { result = super.onOptionsItemSelected(item); }

    return result;
  }

  @Override
  public void onRefresh()
  {
    Log.d(TAG, "onRefresh");
    // Requests that are still pending are skipped by their flags, so a repeated swipe does not
    // queue duplicates.
    fetchData();
  }

  /** checks if the reservation list is empty, and if it is then shows
   * the empty_reserved "message" */
  private void checkIfReservationListIsEmpty()
  {
    // Called after every reservation answer, error, add and delete, so the placeholder matches the
    // adapter count.
    if (reservationAdapter.getItemCount() == 0)
    {
      reservations.setVisibility(View.GONE);
      emptyReservations.setVisibility(View.VISIBLE);
    } else
    {
      reservations.setVisibility(View.VISIBLE);
      emptyReservations.setVisibility(View.GONE);
    }
  }

  /** fetch coins, slots and reservations */
  private void fetchData()
  {
    Log.d(TAG, "Fetching parking data");

    // show refresh bar
    setRefreshing();

    // setRefreshing above only posts its check, so the check runs after these three calls have set
    // their flags and the spinner comes on. If every request was already pending, nothing new
    // starts and the spinner reflects the flags that were already set.
    fetchParkingCoins();
    fetchParkingSlots();
    fetchParkingReservations();
  }

  /**
   * Skips the call when a coins request is pending. Otherwise it shrinks away visible coin views,
   * marks the request busy, and queues a GET built from the access token whose answer is parsed as
   * ParkingCoins.
   */
  private synchronized void fetchParkingCoins()
  {
    if (!fetchingCoins)
    {
      // if the coin views were already visible then hide them
      if (coinsWrapper.getVisibility() == View.VISIBLE)
      {
        // The shrink animation's end listener sets the wrapper to INVISIBLE.
        coinsWrapper.startAnimation(shrinkCoins);
      }

      // fetching coins
      fetchingCoins = true;

      // build http request
      CustomRequest customRequest =
        CustomRequest.Builder
          .get(WebServiceHelper.getParkingCoinsUrl(accessToken.getToken()))
          .setReturnType(User.ParkingCoins.class)
          .setErrorListener(new CustomRequest.HttpErrorListener()
          {
            @Override
            public void onError(HttpError error)
            {
              Log.e(TAG, "Failed to fetch parking info: " + error);
              // The flag is cleared before setRefreshing so that the posted check sees this
              // request as finished.
              fetchingCoins = false;
              setRefreshing();
              showMessage(R.string.error_failed_to_fetch_parking_coins);

              // Placeholders appear only if coins never loaded; otherwise the last values stay on
              // screen.
              if (!hasCoins)
              {
                totalCoins.setText(NULL_COINS);
                availableCoins.setText(NULL_COINS);
              }

              // Runs even after an error, because fetchParkingCoins may have shrunk the wrapper
              // away and the expand animation's start listener makes it visible again.
              coinsWrapper.startAnimation(expandCoins);
            }
          })
          .setListener(new CustomRequest.ResponseListener()
          {
            @Override
            public void onResponse(Object response)
            {
              Log.d(TAG, "Got coins response: " + response);
              fetchingCoins = false;
              setRefreshing();

              // Any other response type shows an error and leaves coins unchanged.
              if (response instanceof User.ParkingCoins)
              {
                hasCoins = true;

                // coins fetched
                coins = (User.ParkingCoins) response;
                // Null fields are shown as NULL_COINS, for example a null totalCoins next to an
                // available count of 2.
                totalCoins.setText(coins.totalCoins != null ? coins.totalCoins.toString() : NULL_COINS);
                availableCoins.setText(coins.availableCoins != null ? coins.availableCoins.toString() : NULL_COINS);

                // invalidate the options menu to show new button (if any)
                ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
              } else
              {
                showMessage(R.string.error_failed_to_fetch_parking_coins);
              }

              // This covers a first answer of the wrong type, which still needs placeholders
              // before the views expand.
              if (!hasCoins)
              {
                totalCoins.setText(NULL_COINS);
                availableCoins.setText(NULL_COINS);
              }

              coinsWrapper.startAnimation(expandCoins);
            }
          })
          .build();

      // The tag lets onDestroyView cancel this request.
      customRequest.setTag(TAG);

      Networking.getInstance(getActivity()).addToQueue(customRequest);
    }
  }

  private synchronized void fetchParkingReservations()
  {
    if (!fetchingReservations)
    {
      // Cleared by both listeners below, which also update the spinner and the empty-list view.
      fetchingReservations = true;
      smartParkingManager.getReservationList(user,
                                             new CustomRequest.HttpErrorListener()
                                             {
                                               @Override
                                               public void onError(HttpError error)
                                               {
                                                 Log.e(TAG, "Failed to fetch parking reservations: " + error);
                                                 fetchingReservations = false;
                                                 setRefreshing();
                                                 showMessage(R.string.error_failed_to_fetch_parking_reservations);

                                                 checkIfReservationListIsEmpty();
                                               }
                                             }, new CustomRequest.ResponseListener()
                                             {
                                               @Override
                                               public void onResponse(Object response)
                                               {
                                                 Log.d(TAG, "Got reservation response: " + response);
                                                 fetchingReservations = false;
                                                 setRefreshing();

                                                 if (response instanceof SmartParkingManager.Response &&
                                                   ((SmartParkingManager.Response) response).esito)
                                                 {
                                                   Log.d(TAG, "Found reservations " + ((SmartParkingManager.Response) response).reservations);
                                                   // Replaces the whole list with the returned one, and
                                                   // a null list becomes empty.
                                                   reservationAdapter.setData(((SmartParkingManager.Response) response).reservations);
                                                 } else if (RESERVATION_RESPONSE_UNRECOGNIZED_USER.equals(((SmartParkingManager.Response) response).response))
                                                 {
                                                   // no reservations for the user yet
                                                   Log.d(TAG, "User has no reservations yet");
                                                 } else
                                                 {
                                                   // Any other failed answer leaves the current list as
                                                   // it is and only shows a message.
                                                   showMessage(R.string.error_failed_to_fetch_parking_reservations);
                                                 }
                                                 // Runs for every answer, so the placeholder also
                                                 // appears when the server reports an unknown user.
                                                 checkIfReservationListIsEmpty();
                                               }
                                             });
    }
  }

  private void fetchParkingSlots()
  {
    // Works like the other fetches: the flag blocks a duplicate request and both listeners clear
    // it.
    if (!fetchingSlots)
    {
      // fetching slots
      fetchingSlots = true;

      smartParkingManager.getParkingInfo(new CustomRequest.HttpErrorListener()
      {
        @Override
        public void onError(HttpError error)
        {
          Log.e(TAG, "Failed to fetch parking slots: " + error);
          fetchingSlots = false;
          setRefreshing();
          showMessage(R.string.error_failed_to_fetch_parking_slots);

          // On error, placeholders are shown only if slots never loaded, and the last-update text
          // then shows the time of the failure.
          if (!hasSlots)
          {
            freeSlots.setText(R.string.text_unknown);
            handicapSlots.setText(R.string.text_unknown);
            slotLastUpdate.setText(String.format(lastUpdate,
                                                 timeFormat
                                                   .format(new Date())));
          }
        }
      }, new CustomRequest.ResponseListener()
      {
        @Override
        public void onResponse(Object response)
        {
          Log.d(TAG, "Got parking slot response: " + response);
          fetchingSlots = false;
          setRefreshing();

          if (response instanceof SmartParkingManager.ParkingInfo)
          {
            hasSlots = true;

            SmartParkingManager.ParkingInfo parking =
              (SmartParkingManager.ParkingInfo) response;
            // For example, free_slot 12 gives "12 " followed by the slots label.
            freeSlots.setText(String.format("%d %s", parking.free_slot,
                                            slots));
            handicapSlots.setText(String.format("%d %s",
                                                parking.free_slot_H,
                                                slots));
            // Uses the device clock at the moment the answer arrives.
            slotLastUpdate.setText(String.format(lastUpdate,
                                                 timeFormat
                                                   .format(new Date())));
          } else
          {
            showMessage(R.string.error_failed_to_fetch_parking_slots);
          }

          // A first answer of the wrong type still needs placeholders in place of the layout's
          // initial text.
          if (!hasSlots)
          {
            freeSlots.setText(R.string.text_unknown);
            handicapSlots.setText(R.string.text_unknown);
            slotLastUpdate.setText(
              String.format(lastUpdate, timeFormat.format(new Date())));

          }
        }
      });
    }
  }

  private void showMessage(@StringRes int message)
  {
    // Attached to the coordinator layout, and shown long.
    Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
  }

  private void setRefreshing()
  {
    Log.d(TAG, "setRefreshing: c" + fetchingCoins + " s" + fetchingSlots + " r" + fetchingReservations);
    // Posting defers the check until the current work on the main thread ends, so flags set later
    // in the same call, as in fetchData, are seen.
    mSwipeRefreshLayout.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The spinner stays on while any of the three requests is pending, and turns off only when
        // all have answered.
        mSwipeRefreshLayout
          .setRefreshing(fetchingCoins || fetchingSlots || fetchingReservations);
      }
    });
  }

  /**
   * The shrink animation hides the wrapper when it ends, and the expand animation shows it when it
   * starts, so the wrapper is visible for the whole expansion.
   */
  private void setupAnimations()
  {
    shrinkCoins = AnimationUtils.loadAnimation(getActivity(), R.anim.shrink);
    shrinkCoins.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        coinsWrapper.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });
    expandCoins = AnimationUtils.loadAnimation(getActivity(), R.anim.expand);
    expandCoins.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        coinsWrapper.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });
  }

  /**
   * Holds the reservations in a single list. Rows are bound through ReservationViewHolder, and
   * each holder gets the fragment as its delete listener.
   */
  static class ReservationAdapter extends RecyclerView.Adapter<ReservationViewHolder>
  {

    /**
     * The fragment itself, so a press on a row's delete icon reaches onPress.
     */
    private ReservationViewHolder.OnDeleteIconPressListener listener;
    private List<Reservation> reservationList = new ArrayList<>();

    public ReservationAdapter(ReservationViewHolder.OnDeleteIconPressListener listener)
    { this.listener = listener; }

    @Override
    public ReservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new ReservationViewHolder(
        LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_parking_reservation, parent, false),
        listener);
    }

    @Override
    public void onBindViewHolder(ReservationViewHolder holder, int position)
    {
      holder.populate(reservationList.get(position));
    }

    @Override
    public int getItemCount()
    { return reservationList.size(); }

    public void add(Reservation data)
    {
      if (data != null)
      {
        this.reservationList.add(data);
        // Only the new last position is rebound.
        notifyItemInserted(reservationList.size() - 1);
      }
    }

    /**
     * Returns the adapter's own list, so changes made through it change what is displayed.
     */
    public List<Reservation> getReservations()
    { return reservationList; }

    public void remove(Reservation reservation)
    {
      // indexOf compares with equals and returns -1 when the reservation is absent, in which case
      // nothing is removed or notified.
      int index = reservationList.indexOf(reservation);
      if (index >= 0)
      {
        reservationList.remove(index);
        notifyItemRemoved(index);
      }
    }

    public void setData(List<Reservation> data)
    {
      if (data != null)
      {
        // Keeps the caller's list itself; later add and remove calls change that same list.
        this.reservationList = data;
      } else
      {
        this.reservationList = new ArrayList<>();
      }
      // The whole list is rebound, since its size and contents may both have changed.
      notifyDataSetChanged();
    }
  }
}
