/*
 * Holds a user profile and keeps one process-wide current user in a static field. That user is
 * built from a CAS validation response by regex, loaded lazily from the SQLite user table by the
 * email saved in shared preferences, or stored there by save, which also sets the cache.
 * invalidate clears the cache so the next getCurrentUser reloads it. Users cross Android
 * components as Parcelables, with -1 standing for null numbers, and are serialized with the Gson
 * from getGson. The nested helpers turn a user into a CasUser with a string gender and read or
 * write the mail and push settings kept in the same preferences.
 */
package it.cnr.iit.smartmobility.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cnr.iit.smartmobility.data.db.SmartMobilityContract;
import it.cnr.iit.smartmobility.data.db.SmartMobilityContract.UserEntry;
import it.cnr.iit.smartmobility.data.db.SmartMobilityDbHelper;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.Adapters;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User implements Parcelable {

    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    private static final String MALE = "male";
    private static final String FEMALE = "female";
    /**
     * Maps the gender strings "male" and "female" to GENDER_MALE and GENDER_FEMALE; any other
     * string gets null from get.
     */
    public static final Map<String, Integer> UserGenderMapping = new HashMap<>();
    static {
        UserGenderMapping.put(MALE, GENDER_MALE);
        UserGenderMapping.put(FEMALE, GENDER_FEMALE);
    }

    /**
     * password and socialToken are parceled along with the rest, while devices, loginDevice,
     * mailSetting and pushSetting are not.
     */
    public String email, socialId, socialToken, firstname, lastname, phone, address, workplace, password, imageUrl;
    public Integer userId, smoke, colleagues, neighbors, music, gender;
    public Device loginDevice;
    public Date dob;
    public float reputation;
    public List<Device> devices;

    /**
     * These are boxed so save can skip settings that were never set.
     */
    public Boolean mailSetting, pushSetting;

    public static class CasUser {
        public String email, password, firstname, lastname, gender, institute, mobile;

        /**
         * Copies profile fields and the given password. Gender becomes female only for
         * GENDER_FEMALE and male for any other value, and a null gender throws when it is unboxed
         * for the comparison.
         */
        public static CasUser fromUser(User user, String password) {
            CasUser casUser = new CasUser();

            casUser.email = user.email;
            casUser.password = password;
            casUser.firstname = user.firstname;
            casUser.lastname = user.lastname;
            casUser.gender = user.gender == GENDER_FEMALE ? FEMALE : MALE;
            casUser.institute = user.workplace;
            casUser.mobile = user.phone;

            return casUser;
        }
    }

    public static class UserSettings {
        public boolean mailSetting, pushSetting;

        /**
         * Both settings default to true when their preference keys are absent.
         */
        public static UserSettings get(Context ctx) {
            UserSettings us = new UserSettings();
            SharedPreferences sp = Tools.readPreferences(ctx);
            us.mailSetting = sp.getBoolean(SP_KEY_SETTING_MAIL, true);
            us.pushSetting = sp.getBoolean(SP_KEY_SETTING_PUSH, true);

            return us;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof UserSettings)
                    && pushSetting == ((UserSettings) obj).pushSetting
                    && mailSetting == ((UserSettings) obj).mailSetting;
        }

        @Override
        public String toString() {
            // Marks a disabled setting with '!', so push on and mail off gives "<P, !M>".
            return String.format("<%sP, %sM>", pushSetting ? "" : "!", mailSetting ? "" : "!");
        }

        public void save(Context ctx) {
            SharedPreferences.Editor spe = Tools.writePreferences(ctx);
            // Writes the same keys that User.save writes and getCurrentUser's sibling
            // UserSettings.get reads.
            spe.putBoolean(SP_KEY_SETTING_MAIL, mailSetting).apply();
            spe.putBoolean(SP_KEY_SETTING_PUSH, pushSetting).apply();
        }
    }

    public static class ParkingCoins {
        public Integer availableCoins, totalCoins;
        public Integer smartParkingAvailable;
    }

    public User() {
        imageUrl = "";
    }

    /**
     * Reads in the same order writeToParcel writes, turning each -1 back into null.
     */
    public User(Parcel in) {
        imageUrl = "";
        // -1 marks a missing value
        this.userId = in.readInt();
        this.userId = -1 == this.userId ? null : this.userId;
        this.gender = in.readInt();
        this.gender = -1 == this.gender ? null : this.gender;
        this.socialId = in.readString();
        this.socialToken = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.address = in.readString();
        this.password = in.readString();
        this.workplace = in.readString();
        long d = in.readLong();
        // dob travels as epoch milliseconds, with -1 meaning no date.
        this.dob = -1 == d ? null : new Date(d);
        this.smoke = in.readInt();
        this.smoke = -1 == smoke ? null : this.smoke;
        this.music = in.readInt();
        this.music = -1 == this.music ? null : this.music;
        this.neighbors = in.readInt();
        this.neighbors = -1 == this.neighbors ? null : this.neighbors;
        this.colleagues = in.readInt();
        this.colleagues = -1 == this.colleagues ? null : this.colleagues;
        this.reputation = in.readFloat();
        this.imageUrl = in.readString();
    }

    /**
     * '#' is replaced by a tag name, so "user" yields "<cas:user>(.*)</cas:user>". Group 1 is the
     * tag's text, and because '.' stops at line ends, the element must sit on one line.
     */
    private static final String BASE_CAS_PATTERN = "<cas:#>(.*)</cas:#>";
    private static final String PLACEHOLDER = "#";

    private static final Pattern CasPatternEmail = Pattern.compile(BASE_CAS_PATTERN.replace(PLACEHOLDER, "user"));
    private static final Pattern CasPatternFirstName = Pattern.compile(BASE_CAS_PATTERN.replace(PLACEHOLDER, "first_name"));
    private static final Pattern CasPatternLastName = Pattern.compile(BASE_CAS_PATTERN.replace(PLACEHOLDER, "last_name"));
    private static final Pattern CasPatternInstitute = Pattern.compile(BASE_CAS_PATTERN.replace(PLACEHOLDER, "user_institute"));
    private static final Pattern CasPatternGender = Pattern.compile(BASE_CAS_PATTERN.replace(PLACEHOLDER, "gender"));

    /**
     * This cache is shared by createUserFromCasValidation, getCurrentUser, save and invalidate.
     */
    private static User currentUser = null;

    /**
     * Replaces the cached user with a new one even when no tag matches, and fields whose tags are
     * absent stay null. The result reaches the database only when save is called.
     */
    public static User createUserFromCasValidation(String response) {
        currentUser = new User();

        // Email
        Matcher m = CasPatternEmail.matcher(response);
        if (m.find()) {
            currentUser.email = m.group(1);
        }

        // FirstName
        m = CasPatternFirstName.matcher(response);
        if (m.find()) {
            currentUser.firstname = m.group(1);
        }

        // LastName
        m = CasPatternLastName.matcher(response);
        if (m.find()) {
            currentUser.lastname = m.group(1);
        }

        // Gender
        m = CasPatternGender.matcher(response);
        if (m.find()) {
            // An unrecognized gender string gives null rather than a default.
            currentUser.gender = UserGenderMapping.get(m.group(1));
        }

        // Institute
        m = CasPatternInstitute.matcher(response);
        if (m.find()) {
            currentUser.workplace = m.group(1);
        }

        return currentUser;
    }

    public static User getCurrentUser(Context context) {
        // Only a null cache triggers a load, so a user already cached is returned without touching
        // the database.
        if (currentUser == null) {
            String username = Tools.readPreferences(context).getString(SP_KEY_USER_EMAIL, null);
            // With no stored email there is no current user; the cache stays null and the next
            // call tries again.
            if (username != null) {
                final SQLiteDatabase db = new SmartMobilityDbHelper(context).getReadableDatabase();
                // Matches the stored email with LIKE and uses only the first row; with no rows the
                // cache stays null and null is returned.
                final Cursor c = db.query(UserEntry.TABLE_NAME,
                        UserEntry.PROJECTION_ALL_FIELDS,
                        UserEntry.COLUMN_NAME_EMAIL + SmartMobilityContract.LIKE,
                        new String[]{username},
                        null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    currentUser = new User();
                    currentUser.userId = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_USER_ID));
                    currentUser.gender = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_GENDER));
                    currentUser.firstname = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_FIRST_NAME));
                    currentUser.lastname = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_LAST_NAME));
                    currentUser.email = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_EMAIL));
                    currentUser.phone = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_PHONE));
                    currentUser.address = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_ADDRESS));
                    currentUser.workplace = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_INSTITUTE));
                    currentUser.dob = new Date(c.getLong(c.getColumnIndex(UserEntry.COLUMN_NAME_BIRTH_DATE)));
                    currentUser.smoke = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_SMOKE));
                    currentUser.music = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_MUSIC));
                    currentUser.neighbors = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_NEIGHBORS));
                    currentUser.colleagues = c.getInt(c.getColumnIndex(UserEntry.COLUMN_NAME_COLLEAGUES));
                    currentUser.reputation = c.getFloat(c.getColumnIndex(UserEntry.COLUMN_NAME_REPUTATION));
                    currentUser.imageUrl = c.getString(c.getColumnIndex(UserEntry.COLUMN_NAME_IMAGE_URL));
                }
                // The cursor and database are closed whether or not a row was found.
                c.close();
                db.close();
            }
        }

        return currentUser;
    }

    public static void invalidate() {
        currentUser = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Emails are compared through String.valueOf, so a null email becomes the text "null" and
        // two users with null emails are equal.
        return (obj instanceof User) && String.valueOf(email).equals(String.valueOf(((User) obj).email));
    }

    @Override
    public String toString() {
        return String.format("%s %s <%s>", firstname, lastname, email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null numbers and dates are written as -1 so the Parcel constructor can restore them as
        // null; a real -1 would also come back as null.
        dest.writeInt(userId == null ? -1 : userId);
        dest.writeInt(gender == null ? -1 : gender);
        dest.writeString(socialId);
        dest.writeString(socialToken);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(password);
        dest.writeString(workplace);
        dest.writeLong(dob == null ? -1 : dob.getTime());
        dest.writeInt(smoke == null ? -1 : smoke);
        dest.writeInt(music == null ? -1 : music);
        dest.writeInt(neighbors == null ? -1 : neighbors);
        dest.writeInt(colleagues == null ? -1 : colleagues);
        dest.writeFloat(reputation);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Every required text field must be set and all four preferences must be positive, so a smoke
     * value of 0, for example, leaves the profile incomplete. phone and dob are not checked.
     */
    public boolean hasCompleteProfile() {
        return this.email != null
                && this.firstname != null
                && this.lastname != null
                && this.gender != null
                && this.workplace != null
                && this.colleagues != null && this.colleagues > 0
                && this.address != null
                && this.smoke != null && this.smoke > 0
                && this.music != null && this.music > 0
                && this.neighbors != null && this.neighbors > 0;
    }

    public String fullName() {
        return String.format("%s %s", this.firstname, this.lastname);
    }

    /**
     * These preference keys are shared by getCurrentUser, save and UserSettings.
     */
    private static final String SP_KEY_USER_EMAIL = "user", SP_KEY_SETTING_MAIL = "mail", SP_KEY_SETTING_PUSH = "push";

    public void save(Context context) {
        // Caches this instance first, so getCurrentUser returns it from then on without reading
        // the database.
        currentUser = this;

        final SQLiteDatabase db = new SmartMobilityDbHelper(context).getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put(UserEntry.COLUMN_NAME_USER_ID, this.userId);
        cv.put(UserEntry.COLUMN_NAME_GENDER, this.gender);
        cv.put(UserEntry.COLUMN_NAME_FIRST_NAME, this.firstname);
        cv.put(UserEntry.COLUMN_NAME_LAST_NAME, this.lastname);
        cv.put(UserEntry.COLUMN_NAME_EMAIL, this.email);
        cv.put(UserEntry.COLUMN_NAME_PHONE, this.phone);
        cv.put(UserEntry.COLUMN_NAME_ADDRESS, this.address);
        cv.put(UserEntry.COLUMN_NAME_INSTITUTE, this.workplace);
        // A missing dob is stored as SQL NULL.
        cv.put(UserEntry.COLUMN_NAME_BIRTH_DATE, this.dob != null ? this.dob.getTime() : null);
        cv.put(UserEntry.COLUMN_NAME_SMOKE, this.smoke);
        cv.put(UserEntry.COLUMN_NAME_MUSIC, this.music);
        cv.put(UserEntry.COLUMN_NAME_NEIGHBORS, this.neighbors);
        cv.put(UserEntry.COLUMN_NAME_COLLEAGUES, this.colleagues);
        cv.put(UserEntry.COLUMN_NAME_REPUTATION, this.reputation);
        cv.put(UserEntry.COLUMN_NAME_IMAGE_URL, this.imageUrl);

        // Insert the user if not stored yet, otherwise update the existing row
        Cursor c = db.query(UserEntry.TABLE_NAME,
                UserEntry.PROJECTION_ALL_FIELDS,
                UserEntry.COLUMN_NAME_EMAIL + SmartMobilityContract.LIKE,
                new String[]{this.email},
                null, null, null);
        // Looks up rows by email with LIKE: with no match the values are inserted, otherwise every
        // matching row is updated with them.
        if (c.getCount() == 0) {
            db.insert(UserEntry.TABLE_NAME, null, cv);
        } else {
            db.update(UserEntry.TABLE_NAME, cv, UserEntry.COLUMN_NAME_EMAIL + SmartMobilityContract.LIKE, new String[]{this.email});
        }

        c.close();
        db.close();

        SharedPreferences.Editor spe = Tools.writePreferences(context);
        // Settings left null are not written, so earlier stored values, or the true defaults of
        // UserSettings.get, remain.
        if (mailSetting != null) spe.putBoolean(SP_KEY_SETTING_MAIL, this.mailSetting).apply();
        if (pushSetting != null) spe.putBoolean(SP_KEY_SETTING_PUSH, this.pushSetting).apply();
        // Storing the email lets getCurrentUser find this row again after invalidate clears the
        // cache or a new process starts.
        spe.putString(SP_KEY_USER_EMAIL, this.email).apply();
    }

    public void setLoginDevice(Device loginDevice) {
        this.loginDevice = loginDevice;
    }

    /**
     * Unlike Trip.getGson, this registers only a Date adapter, which applies to dob.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new Adapters.DateTypeAdapter())
                .create();
    }
}
