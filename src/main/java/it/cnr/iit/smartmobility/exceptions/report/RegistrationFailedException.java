package it.cnr.iit.smartmobility.exceptions.report;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

/**
 * An Exception caused by an error during user registration
 */
public final class RegistrationFailedException extends Exception {
    /**
     * Same message layout as CompleteProfileFailedException, naming the registration step.
     */
    public RegistrationFailedException(HttpError error, User user) {
        super("Failed to complete registration (error " + error + ") for user " +
                User.getGson().toJson(user));
    }
}
