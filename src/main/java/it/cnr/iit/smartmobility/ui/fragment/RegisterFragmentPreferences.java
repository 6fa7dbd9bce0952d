/*
 * Registration page that collects four ratings: smoking, colleagues, neighbours and music.
 * checkForm requires each bar to have at least one star and reports the first unset one through
 * the activity, and fillNewData copies the ratings into the User as whole numbers.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.ui.RegisterFragment;
import it.cnr.iit.smartmobility.ui.activity.RegisterSlidePagerActivity;

public class RegisterFragmentPreferences extends RegisterFragment {

    /**
     * Set in onCreateView; checkForm relies on it, so it can only run after the view has been
     * created.
     */
    private RegisterSlidePagerActivity activity;
    private RatingBar prefSmoker;
    private RatingBar prefColleagues;
    private RatingBar prefNeighbors;
    private RatingBar prefMusic;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.register_preferences_fragment, container, false);

        // Find views
        prefSmoker = (RatingBar) rootView.findViewById(R.id.user_preferences_smoker);
        prefColleagues = (RatingBar) rootView.findViewById(R.id.user_preferences_colleagues);
        prefNeighbors = (RatingBar) rootView.findViewById(R.id.user_preferences_neighbors);
        prefMusic = (RatingBar) rootView.findViewById(R.id.user_preferences_music);

        activity = (RegisterSlidePagerActivity) getActivity();

        return rootView;
    }

    /**
     * A rating below 1 counts as unanswered. The checks run top to bottom and only the first
     * failure is reported; for example, smoker 3, colleagues 0 and neighbours 0 reports only the
     * colleagues error.
     */
    @Override
    public boolean checkForm() {
        // check smoker preference
        if(prefSmoker.getRating() < 1) {
            activity.handleError(R.string.error_missing_smoke);

            // check colleagues preference
        } else if(prefColleagues.getRating() < 1) {
            activity.handleError(R.string.error_missing_colleagues);

            // check neighbors preference
        } else if(prefNeighbors.getRating() < 1) {
            activity.handleError(R.string.error_missing_neighbors);

            // check music preference
        } else if(prefMusic.getRating() < 1) {
            activity.handleError(R.string.error_missing_music);

        } else
            return true;

        return false;
    }

    /**
     * The int cast truncates, so a half-star rating of 2.5 is stored as 2. Nothing is validated
     * here, so call checkForm first.
     */
    @Override
    public void fillNewData(User user) {
        user.smoke = (int) prefSmoker.getRating();
        user.colleagues = (int) prefColleagues.getRating();
        user.neighbors = (int) prefNeighbors.getRating();
        user.music = (int) prefMusic.getRating();
    }
}
