package it.cnr.iit.smartmobility.exceptions.report;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

/**
 * An Exception caused by an error during profile completion
 */
public final class CompleteProfileFailedException extends Exception {
    /**
     * The message embeds the whole user, serialised with User's Gson instance.
     */
    public CompleteProfileFailedException(HttpError error, User user) {
        super("Failed to complete profile (error " + error + ") for user " +
                User.getGson().toJson(user));
    }
}
