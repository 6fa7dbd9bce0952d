/*
 * Supplies place suggestions for an autocomplete text field, backed by Google Places autocomplete
 * predictions limited to the Tools.broadTuscanyBounds area. The filter from getFilter queries
 * Places on the filtering thread, waits for the answer and turns each prediction's description
 * into an Address; publishResults then replaces predictedAddresses and redraws. getCount, getItem
 * and getDropDownView all read predictedAddresses rather than ArrayAdapter's own storage, so that
 * list is the only source of rows.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Tools;

import java.util.ArrayList;
import java.util.List;

public class PlacesAdapter extends ArrayAdapter<Address> implements Filterable {

    private List<Address> predictedAddresses = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set while a query runs; a filter request arriving meanwhile reuses the current predictions
     * instead of starting a second query.
     */
    private boolean fetching = false;

    public PlacesAdapter(Context context, GoogleApiClient googleApiClient) {
        super(context, android.R.layout.simple_list_item_1);
        this.mGoogleApiClient = googleApiClient;
    }

    @Override
    public Address getItem(int position) {
        // Positions past the current predictions return null instead of throwing.
        if (position < predictedAddresses.size())
            return predictedAddresses.get(position);
        return null;
    }

    @Override
    public int getCount() {
        return predictedAddresses.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(predictedAddresses.get(position).description);
        return convertView;
    }

    @Override
    @NonNull
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Address> results = new ArrayList<>();
                // A null constraint also falls through to reusing the current predictions.
                if (constraint != null && !fetching) {
                    fetching = true;
                    AutocompletePredictionBuffer autocompletePredictions =
                            Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
                                    constraint.toString().trim(),
                                    Tools.broadTuscanyBounds,
                                    null).await();
                    // On a failed status nothing is added, so the result is empty and
                    // publishResults clears the list.
                    if (autocompletePredictions.getStatus().isSuccess()) {
                        for (AutocompletePrediction p : autocompletePredictions) {
                            results.add(new Address(p.getDescription(), null));
                        }
                    }
                    // The buffer is released only after every description has been copied into an
                    // Address.
                    autocompletePredictions.release();
                    fetching = false;
                } else {
                    results = predictedAddresses;
                }
                filterResults.values = results;
                filterResults.count = results.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results or a value that is not a List both lead to a fresh empty list, so
                // the dropdown empties instead of keeping old suggestions.
                if (results.count > 0 && results.values instanceof List) {
                    predictedAddresses = (List<Address>) results.values;
                } else {
                    predictedAddresses = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }
}
