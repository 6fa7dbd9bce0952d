package it.cnr.iit.smartmobility.toolbox;

/**
 * Helper interface when implementing custom back button anywhere inside the app
 */
public interface BackButtonHandler {

    boolean handleBackPressed(); // override this instead to override back behaviour

    void onBackPressed(); // back behaviour once back is handled
}
