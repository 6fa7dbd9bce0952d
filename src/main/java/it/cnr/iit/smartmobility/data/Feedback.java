/*
 * Holds a scored text rating one user gives another for a trip. It can be parceled between Android
 * components and is parsed with User's Gson setup.
 */
package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class Feedback implements Parcelable {
    public String text;
    public Float score;
    public User from;
    public User to;
    public Integer tripId;

    public Feedback() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only sender id, receiver id and trip id, so a rewritten text or score
        // still counts as the same feedback. from, to, their userId and tripId must be non-null.
        return o instanceof Feedback && from.userId.equals(((Feedback) o).from.userId) &&
                to.userId.equals(((Feedback) o).to.userId) && tripId.equals(((Feedback) o).tripId);
    }

    @Override
    public String toString() {
        return String.format("From %s to %s, trip %d: [%.1f] %s",
                from, to, tripId, score, text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. score and tripId
        // must be non-null, because writeFloat and writeInt unbox them.
        dest.writeString(text);
        dest.writeFloat(score);
        dest.writeParcelable(from,flags);
        dest.writeParcelable(to,flags);
        dest.writeInt(tripId);
    }

    public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>() {
        public Feedback createFromParcel(Parcel in ) {
            return new Feedback(in);
        }

        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    public Feedback(Parcel in ) {
        text = in.readString();
        score = in.readFloat();
        from = in.readParcelable(User.class.getClassLoader());
        to = in.readParcelable(User.class.getClassLoader());
        tripId = in.readInt();
    }

    public static Gson getGson () {
        return User.getGson();
    }
}
