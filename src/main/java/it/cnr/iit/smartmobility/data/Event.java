package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The start or end event of a trip. It carries no field of its own yet.
 */
public class Event implements Parcelable {

    public Event() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event();
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
