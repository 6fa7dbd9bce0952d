/*
 * Contract for types that convert themselves to and from org.json objects.
 */
package it.cnr.iit.smartmobility.data;

import org.json.JSONObject;

public interface JSONFriendly {
    <T> T fromJSON (JSONObject data);
    JSONObject toJSON ();
}
