package it.cnr.iit.smartmobility.ui;

import android.support.v4.app.Fragment;

import it.cnr.iit.smartmobility.data.User;

/**
 * Defines a number of abstract methods
 * that will be implemented by the two Fragment classes
 * taking care of filling the registration/update forms
 */
public abstract class RegisterFragment extends Fragment {

    /**
     * Fetch the data from the correct form given
     * the sub-class that implements this method and fills it
     * into the destination object
     *
     * @param data the User object to fill
     */
    abstract public void fillNewData(User data);

    /**
     * Checks if all required fields are valid
     * given the form the sub-class fills
     *
     * @return <code>true</code> the form is valid
     */
    abstract public boolean checkForm();

}
