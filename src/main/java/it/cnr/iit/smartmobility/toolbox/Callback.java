package it.cnr.iit.smartmobility.toolbox;

/**
 * Utility class handling common callbacks
 */
public interface Callback<R, E> {

    void onSuccess(R result);

    void onError(E error);
}
