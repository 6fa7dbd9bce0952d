/*
 * Shows a pull-to-refresh list of route clusters loaded from a web service, and lets the user open
 * one cluster to see its trips in the same RecyclerView by swapping the adapter. Selecting a
 * cluster stores it in selectedCluster, turns off pull-to-refresh and loads that cluster's trips.
 * A back press, a failed trip fetch or an unusable trip response puts the cluster adapter back and
 * clears that state. Tapping a trip opens a details screen for a result, and a joined trip that
 * comes back is passed to the hosting MainActivity. Failures show an indefinite Snackbar, and only
 * the cluster fetch offers a retry action.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.RouteCluster;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.BackButtonHandler;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;
import it.cnr.iit.smartmobility.toolbox.TripManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;
import it.cnr.iit.smartmobility.ui.adapter.SimpleAdapter;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.ClusterViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.MainRouteDetailViewHolder;

import java.util.List;

import org.acra.ACRA;

public class MainRoutesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		BackButtonHandler {

	private static final String TAG = "MainRoutesFragment";

	private CoordinatorLayout mCoordinatorLayout;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView rideClusters;
	private TrendsAdapter clusterAdapter;
	private Snackbar snackbar;
	private View emptyView;
	private AccessToken accessToken;
	/**
	 * Both error paths in fetchData reuse this listener, so a retry always reruns the whole
	 * cluster fetch.
	 */
	private final View.OnClickListener fetchDataRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fetchData();
		}
	};
	/**
	 * Every TripAdapter shares this listener. It asks for REQUEST_CODE_JOIN_RIDE so that
	 * onActivityResult can recognise the result of the details screen.
	 */
	private final BaseViewHolder.OnItemSelectedListener<Trip> tripSelectedListener
			= new BaseViewHolder.OnItemSelectedListener<Trip>() {
		@Override
		public void onItemSelected(Trip trip) {
			// selectedCluster is set before the trip list is fetched, so it is non-null while
			// trips can be tapped.
			startActivityForResult(
					RideDetailsActivity.showTripFromCluster(getActivity(), trip,
							selectedCluster.startCity, selectedCluster.destCity),
					RideDetailsActivity.REQUEST_CODE_JOIN_RIDE);
		}
	};
	/**
	 * A non-null tripAdapter means the trip list is on screen. handleBackPressed reads this, and
	 * onBackPressed resets it to null.
	 */
	private TripAdapter tripAdapter = null;
	private RouteCluster selectedCluster = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The token is read once at attach and reused for every trip fetch made while the fragment
		// stays attached.
		accessToken = AccessToken.currentToken(activity);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_routes, container, false);
		mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.trends_coordinator_layout);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.trends_swipe_refresh_layout);
		rideClusters = (RecyclerView) view.findViewById(R.id.trends_cluster_list);
		emptyView = view.findViewById(R.id.trends_empty);

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
		rideClusters.setLayoutManager(new LinearLayoutManager(getActivity()));
		rideClusters.setItemAnimator(new BaseItemAnimator());
		// The listener sets selectedCluster before it starts the fetch, because the trip listener
		// later reads the cluster's start and destination cities.
		clusterAdapter = new TrendsAdapter(new BaseViewHolder.OnItemSelectedListener<RouteCluster>() {
			@Override
			public void onItemSelected(RouteCluster item) {
				Log.d(TAG, "onItemSelected: " + item.tripsIds);
				selectedCluster = item;
				fetchTripsInCluster(item);
			}
		});
		rideClusters.setAdapter(clusterAdapter);

		// The fetch runs on every view creation, so a recreated view always reloads the clusters.
		fetchData();
		return view;
	}

	@Override
	public void onRefresh() {
		fetchData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is forwarded only when it comes from the join-ride request, is RESULT_OK and
		// carries a trip extra. Any other result goes to the default handling.
		if (RideDetailsActivity.REQUEST_CODE_JOIN_RIDE == requestCode
				&& Activity.RESULT_OK == resultCode && data.hasExtra(RideDetailsActivity.EXTRA_TRIP)) {
			Log.d(TAG, "User joined a ride from cluster");
			((MainActivity) getActivity()).showAcceptedRidesAdding(data.<Trip>getParcelableExtra
					(RideDetailsActivity.EXTRA_TRIP));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Returns true only between fetchTripsInCluster and onBackPressed, while the trip list
	 * replaces the clusters. It is synchronized with onBackPressed, so the check and the reset do
	 * not interleave.
	 */
	@Override
	public synchronized boolean handleBackPressed() {
		return tripAdapter != null;
	}

	@Override
	public synchronized void onBackPressed() {
		// clusterAdapter keeps its items while hidden, so going back shows the old clusters
		// without a new request. This also re-enables the refresh that fetchTripsInCluster turned
		// off.
		rideClusters.setAdapter(clusterAdapter);
		tripAdapter = null;
		selectedCluster = null;
		mSwipeRefreshLayout.setEnabled(true);
	}

	/**
	 * Only the cluster count is checked. After a failed refresh, clusters loaded earlier stay in
	 * the adapter, so the empty view stays hidden.
	 */
	private void checkIfEmpty() {
		if (clusterAdapter == null || clusterAdapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void fetchData() {
		// setRefreshing is posted to the view's queue so that the spinner also appears when this
		// runs from onCreateView, before the layout has been drawn.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
		// An earlier error Snackbar is dismissed so it does not stay on screen during the new
		// attempt.
		if (snackbar != null) {
			snackbar.dismiss();
		}
		// The TypeToken supplies the generic type List<RouteCluster>, so the response arrives as a
		// list of clusters.
		Networking
				.getInstance(getActivity())
				.addToQueue(
						CustomRequest.Builder.get(WebServiceHelper.getMonthRoutesClusters())
								.setReturnType(new TypeToken<List<RouteCluster>>() {
								}.getType())
								.setErrorListener(new CustomRequest.HttpErrorListener() {
									@Override
									public void onError(HttpError error) {
										mSwipeRefreshLayout.setRefreshing(false);
										Log.e(TAG, "Failed to fetch route cluster: " + error);
										handleError(getErrorMessageForClusterError(error),
												fetchDataRetryListener);
										checkIfEmpty();
									}
								})
								.setListener(new CustomRequest.ResponseListener() {
									@Override
									public void onResponse(Object response) {
										mSwipeRefreshLayout.setRefreshing(false);
										// A response that is not a list is treated as
										// HttpError.UNKNOWN and so falls back to the main-routes
										// message. The current clusters stay, since clear runs
										// only on success.
										if (response instanceof List) {
											// The adapter is cleared first, so a refresh drops the
											// old clusters before the new ones are set.
											clusterAdapter.clear();
											clusterAdapter.setData((List<RouteCluster>) response);
										} else {
											handleError(
													getErrorMessageForClusterError(HttpError.UNKNOWN),
													fetchDataRetryListener
											);
										}
										checkIfEmpty();
									}
								})
								.build()
				);
	}

	private void fetchTripsInCluster(final RouteCluster cluster) {
		// Refresh is turned off while trips are shown, because onRefresh would reload clusters
		// into clusterAdapter while the trip adapter is attached.
		mSwipeRefreshLayout.setEnabled(false);
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
		// A new adapter is made for each selection, so trips from an earlier cluster never appear.
		// The list stays empty under the spinner until the response arrives.
		tripAdapter = new TripAdapter(tripSelectedListener);
		rideClusters.setAdapter(tripAdapter);
		TripManager.fetchTripByMultipleId(getActivity(), cluster.tripsIds, accessToken,
				new CustomRequest.HttpErrorListener() {
					@Override
					public void onError(HttpError error) {
						Log.e(TAG, "Failed to fetch trips for cluster ");
						mSwipeRefreshLayout.setRefreshing(false);
						// Trip errors pass a null listener, so the Snackbar has no retry action.
						// onBackPressed then returns to the cluster list.
						handleError(getErrorMessageForTripError(error), null);
						onBackPressed();
					}
				},
				new CustomRequest.ResponseListener() {
					@Override
					public void onResponse(Object response) {
						mSwipeRefreshLayout.setRefreshing(false);
						// Only a non-empty list whose first element is a Trip is shown. An empty
						// list also takes the else branch: it returns to the clusters and sends a
						// silent ACRA report.
						if (response instanceof List && !((List) response).isEmpty() &&
								((List) response).get(0) instanceof Trip) {
							tripAdapter.setData((List<Trip>) response);
						} else {
							onBackPressed();
							ACRA.getErrorReporter().handleSilentException(
									new Exception("Error fetching trip list in cluster " +
											cluster.toString() + ": response isn't a list"));
						}
					}
				});
	}

	@StringRes
	private int formatErrorMessage(HttpError error, @StringRes int defaultRes) {
		// For example, NETWORK_UNAVAILABLE during a trip fetch gives error_network_unavailable.
		// Every other value, UNKNOWN included, gives defaultRes.
		if (HttpError.INTERNAL_SERVER_ERROR == error) {
			return R.string.error_internal_server;
		} else if (HttpError.NETWORK_UNAVAILABLE == error) {
			return R.string.error_network_unavailable;
		}
		return defaultRes;
	}

	@StringRes
	private int getErrorMessageForClusterError(HttpError error) {
		return formatErrorMessage(error, R.string.error_failed_to_fetch_main_routes);
	}

	@StringRes
	private int getErrorMessageForTripError(HttpError error) {
		return formatErrorMessage(error, R.string.error_failed_to_fetch_cluster_trips);
	}

	/**
	 * Each call replaces the snackbar field, so fetchData can dismiss only the latest Snackbar.
	 */
	private void handleError(@StringRes int messageRes, View.OnClickListener listener) {
		snackbar = Snackbar
				.make(mCoordinatorLayout, messageRes, Snackbar.LENGTH_INDEFINITE);
		if (listener != null) {
			snackbar.setAction(R.string.action_retry, listener);
		}
		snackbar.show();
	}

	/**
	 * The class is inner, so getActivity in onCreateViewHolder returns this fragment's activity,
	 * which the ClusterViewHolder receives. TripAdapter instead relies on SimpleAdapter to build
	 * its holders from the class and layout it is given.
	 */
	final class TrendsAdapter extends SimpleAdapter<ClusterViewHolder, RouteCluster> {

		public TrendsAdapter(
				BaseViewHolder.OnItemSelectedListener<RouteCluster> onItemSelectedListener) {
			super(ClusterViewHolder.class, R.layout.list_item_main_routes,
					onItemSelectedListener);
		}

		@Override
		public ClusterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_main_routes, parent, false);
			return new ClusterViewHolder(v, mOnItemSelectedListener, getActivity());
		}
	}

	final class TripAdapter extends SimpleAdapter<MainRouteDetailViewHolder, Trip> {

		public TripAdapter(BaseViewHolder.OnItemSelectedListener<Trip> onItemSelectedListener) {
			super(MainRouteDetailViewHolder.class, R.layout.list_item_main_route_detail,
					onItemSelectedListener);
		}
	}
}
