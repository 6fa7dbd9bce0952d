/*
 * Receives the trip preference ratings and the same-sex choice from a dialog.
 */
package it.cnr.iit.smartmobility.ui.fragment.listener;

public interface OnTripPreferencesSelected {
    void tripPreferencesSelected(Integer smoke, Integer neighbors, Integer music, Integer colleagues, boolean sameSex);
}
