/*
 * Holds a booking of a slot over a time span, identified by id and carried between components as a
 * Parcelable.
 */
package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Reservation implements Parcelable {
    public Integer id;
    public Integer idSlot;
    public Date start;
    public Date end;

    public Reservation () {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only id decides equality, so two bookings with the same id but different times are
        // equal. id must be non-null.
        return o instanceof Reservation && this.id.equals(((Reservation) o).id);
    }

    @Override
    public String toString() {
        try {
            return String.format("[%s] %s: %s - %s", id, idSlot, start, end);
        } catch (Exception e) {
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All four fields must be non-null, since the ints are unboxed and the dates are read with
        // getTime. Dates travel as epoch milliseconds.
        dest.writeInt(id);
        dest.writeInt(idSlot);
        dest.writeLong(start.getTime());
        dest.writeLong(end.getTime());
    }

    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        public Reservation createFromParcel(Parcel in ) {
            return new Reservation(in);
        }

        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Reads in the same order writeToParcel wrote, rebuilding the dates from milliseconds.
     */
    public Reservation (Parcel in) {
        id = in.readInt();
        idSlot = in.readInt();
        start = new Date(in.readLong());
        end = new Date(in.readLong());
    }
}
