// Stand-in for com.google.android.gms.location.places.GeoDataApi (old Places API of Google Play services):
// searches a small list of places in the Pisa and Florence area that the stand-in holds.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers from the fixed PLACES table without the network, ignoring the bounds and filter; each
 * result is ready at once and still holds every match when the client is not connected.
 */
public class GeoDataApi {

    /** Status code of a call made while the client is not connected. */
    private static final int API_NOT_CONNECTED = 17;

    private static final KnownPlace[] PLACES = {
            new KnownPlace("pisa-via-moruzzi-1", "Via Giuseppe Moruzzi 1, Pisa, Italy", 43.719492, 10.423909),
            new KnownPlace("pisa-cnr", "CNR Area della Ricerca di Pisa, Via Giuseppe Moruzzi 1, Pisa, Italy", 43.719492, 10.423909),
            new KnownPlace("pisa-centrale", "Pisa Centrale, Piazza della Stazione, Pisa, Italy", 43.708997, 10.398212),
            new KnownPlace("pisa-airport", "Pisa International Airport Galileo Galilei, Pisa, Italy", 43.698950, 10.399450),
            new KnownPlace("pisa-piazza-miracoli", "Piazza dei Miracoli, Pisa, Italy", 43.722952, 10.396597),
            new KnownPlace("pisa-cisanello", "Ospedale di Cisanello, Via Paradisa 2, Pisa, Italy", 43.705695, 10.441702),
            new KnownPlace("pisa-santa-chiara", "Ospedale Santa Chiara, Via Roma 67, Pisa, Italy", 43.719798, 10.392929),
            new KnownPlace("pisa-borgo-stretto", "Borgo Stretto, Pisa, Italy", 43.717833, 10.402722),
            new KnownPlace("pisa-corso-italia", "Corso Italia, Pisa, Italy", 43.713139, 10.400944),
            new KnownPlace("pisa-lungarno-pacinotti", "Lungarno Pacinotti, Pisa, Italy", 43.716583, 10.399861),
            new KnownPlace("firenze-smn", "Firenze Santa Maria Novella, Piazza della Stazione, Florence, Italy", 43.776389, 11.247778),
            new KnownPlace("firenze-airport", "Florence Airport Amerigo Vespucci, Florence, Italy", 43.802049, 11.201362),
            new KnownPlace("firenze-duomo", "Piazza del Duomo, Florence, Italy", 43.773142, 11.255834),
            new KnownPlace("firenze-ponte-vecchio", "Ponte Vecchio, Florence, Italy", 43.767960, 11.253150),
            new KnownPlace("sesto-madonna-del-piano", "Via Madonna del Piano 10, Sesto Fiorentino, Italy", 43.818383, 11.200856),
            new KnownPlace("lucca", "Lucca, Italy", 43.842966, 10.502665),
            new KnownPlace("livorno", "Livorno, Italy", 43.548473, 10.310567),
    };

    /** Places whose description has, for every word of the query, a word starting with it (case-insensitive). */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> found = new ArrayList<>();
        for (KnownPlace place : PLACES) {
            if (matches(words(place.description), words(query))) found.add(place);
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(status(client), found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        // Unknown ids are skipped under a success status, and a repeated id yields its place
        // twice.
        for (String id : placeIds) {
            for (KnownPlace place : PLACES) {
                if (place.id.equals(id)) found.add(place);
            }
        }
        return new PendingResult<>(new PlaceBuffer(status(client), found));
    }

    private static Status status(GoogleApiClient client) {
        return new Status(client.isConnected() ? 0 : API_NOT_CONNECTED);
    }

    private static String[] words(String text) {
        return text.toLowerCase(Locale.ROOT).trim().split("[^\\p{L}\\p{N}]+");
    }

    private static boolean matches(String[] placeWords, String[] queryWords) {
        boolean any = false;
        for (String queryWord : queryWords) {
            // A leading separator gives an empty word, as ", pisa" splits into "" and "pisa"; a
            // query with no words matches nothing.
            if (queryWord.isEmpty()) continue;
            any = true;
            boolean found = false;
            for (String placeWord : placeWords) found |= placeWord.startsWith(queryWord);
            if (!found) return false;
        }
        return any;
    }

    private static final class KnownPlace implements AutocompletePrediction, Place {
        final String id;
        final String description;
        final LatLng latLng;

        KnownPlace(String id, String description, double latitude, double longitude) {
            this.id = id;
            this.description = description;
            this.latLng = new LatLng(latitude, longitude);
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getPlaceId() {
            return id;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }
}
