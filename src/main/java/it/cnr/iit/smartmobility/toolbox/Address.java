/*
 * Represents a place as a description plus coordinates, built directly, through the platform
 * Geocoder in either direction, or from the local recent-addresses table. It travels between
 * components as a Parcelable. addToRecent and getRecentAddresses keep a most-recent list in
 * SQLite, ordered by insertion date. Equality looks only at coordinates, so two addresses with
 * different descriptions but the same LatLng are equal, and an Address can equal a GeoPoint with
 * identical latitude and longitude.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.db.SmartMobilityContract.AddressEntry;
import it.cnr.iit.smartmobility.data.db.SmartMobilityDbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Simple wrapper for an Address data.
 */
public class Address implements Parcelable{

    public String description;
    /**
     * Set to true for entries loaded by getRecentAddresses.
     */
    public boolean isHistory;
    public LatLng latLng;

    public Address(String description, LatLng latLng, boolean isHistory) {
        this.description = description;
        this.latLng = latLng;
        this.isHistory = isHistory;
    }

    public Address(String description, LatLng latLng) {
        this(description, latLng, false);
    }

    /**
     * Reads in the exact order writeToParcel writes: string, int flag, then LatLng; changing one
     * side requires changing the other.
     */
    private Address(Parcel parcel) {
        description = parcel.readString();
        isHistory = (1 == parcel.readInt());
        latLng = parcel.readParcelable(LatLng.class.getClassLoader());
    }

    public static Address getCNRAddress() {
        return new Address("CNR", new LatLng(43.719492, 10.423909));
    }

    /**
     * Returns null when the description is null or geocoding yields no coordinates.
     */
    public static Address fromDescription(@NonNull Context context, String description) {
        if (description == null) return null;
        LatLng latLng = Tools.geocodeAddress(new Geocoder(context, Locale.getDefault()), description);
        if (latLng == null) return null;
        return new Address(description, latLng);
    }

    /**
     * Unlike fromDescription, a failed reverse lookup does not give null: the Address is built
     * with whatever geocodePoint returned as its description.
     */
    public static Address fromPoint(Context context, GeoPoint point) {
        if (point == null) return null;
        String address = Tools.geocodePoint(new Geocoder(context, Locale.getDefault()), point);
        return new Address(address, point.toLatLng());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(isHistory? 1 : 0);
        dest.writeParcelable(latLng, flags);
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Address) {
            // This side needs a non-null latLng, so a Google entry, built with null coordinates,
            // equals nothing.
            return this.latLng != null && this.latLng.equals(((Address) other).latLng);
        } else if (other instanceof GeoPoint) {
            return this.latLng != null && this.latLng.latitude == ((GeoPoint) other).latitude
                    && this.latLng.longitude == ((GeoPoint) other).longitude;
        }
        return false;
    }


    /**
     * Inserts a row when none matches either these coordinates or this description. Otherwise it
     * refreshes dateInserted on the rows selected by AddressEntry.WHERE_PRIMARY_KEY, bound to this
     * latitude and longitude. Reads latLng, so it must be set.
     */
    public void addToRecent(Context context) {
        SmartMobilityDbHelper dbHelper = new SmartMobilityDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query(AddressEntry.TABLE_NAME,
                AddressEntry.PROJECTION_ALL_FIELDS,
                "(latitude LIKE ? AND longitude LIKE ?) OR description LIKE ?",
                new String[]{String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), String.valueOf(description)},
                null, null, null);

        if (cursor.getCount() == 0) {

            ContentValues values = new ContentValues();
            values.put(AddressEntry.COLUMN_NAME_DESCRIPTION, description);
            values.put(AddressEntry.COLUMN_NAME_LATITUDE, latLng.latitude);
            values.put(AddressEntry.COLUMN_NAME_LONGITUDE, latLng.longitude);
            values.put(AddressEntry.COLUMN_NAME_DATE_INSERTED, new Date().getTime());

            db.insert(AddressEntry.TABLE_NAME, null, values);

        } else {

            ContentValues values = new ContentValues();
            values.put(AddressEntry.COLUMN_NAME_DATE_INSERTED, new Date().getTime());

            db.update(AddressEntry.TABLE_NAME, values,
                    AddressEntry.WHERE_PRIMARY_KEY,
                    new String[]{String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)});

        }

        cursor.close();
        db.close();
    }


    /**
     * Returns at most 10 addresses, newest dateInserted first, each flagged as history; an empty
     * table gives an empty list.
     */
    public static List<Address> getRecentAddresses(Context context) {
        List<Address> addressList = new ArrayList<>();

        SmartMobilityDbHelper dbHelper = new SmartMobilityDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(AddressEntry.TABLE_NAME,
                AddressEntry.PROJECTION_ALL_FIELDS,
                null,
                null,
                null, null,
                "dateInserted DESC",
                "10");

        // The count check matters because the do-while reads a row before testing moveToNext; on
        // an empty cursor there is no first row to read.
        if (cursor.getCount() > 0) {

            int addressColumn = cursor.getColumnIndex(AddressEntry.COLUMN_NAME_DESCRIPTION);
            int latitudeColumn = cursor.getColumnIndex(AddressEntry.COLUMN_NAME_LATITUDE);
            int longitudeColumn = cursor.getColumnIndex(AddressEntry.COLUMN_NAME_LONGITUDE);

            cursor.moveToFirst();
            do {
                String address = cursor.getString(addressColumn);
                double latitude = cursor.getDouble(latitudeColumn);
                double longitude = cursor.getDouble(longitudeColumn);

                addressList.add(new Address(address, new LatLng(latitude, longitude), true));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return addressList;
    }

    /**
     * Parcelable factory; delegates to the private parcel constructor so field order stays in one
     * place.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * An entry known by placeId only: latLng stays null, so equals is false for it, and
     * coordinates must be set before addToRecent, which reads latLng.
     */
    public static class Google extends Address {

        public String placeId;

        public Google(String description, String placeId) {
            super(description, null);
            this.placeId = placeId;
        }
    }
}
