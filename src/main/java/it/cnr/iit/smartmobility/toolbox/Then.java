/*
 * Callback with a single no-argument method, done().
 */
package it.cnr.iit.smartmobility.toolbox;

public interface Then {

    void done();
}
