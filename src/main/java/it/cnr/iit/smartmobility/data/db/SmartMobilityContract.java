/*
 * Defines the names, column lists and CREATE TABLE statements of three SQLite tables: user,
 * reminders and address. Each nested entry class builds its CREATE_TABLE_SQL by joining its column
 * names with the private type and separator constants below. SmartMobilityDbHelper runs these
 * statements in onCreate. Each PROJECTION_ALL_FIELDS array fixes the column order of cursors
 * queried with it, and that order is not always the same as the table's declared order.
 */
package it.cnr.iit.smartmobility.data.db;

import android.provider.BaseColumns;

/**
 * ==== SmartMobilityContract ====
 * ======================
 * <p/>
 * Defines the structure of the SmartMobility database.
 */
public final class SmartMobilityContract {
    //it's convention to make the contract constructor private; this avoid anyone instantiating one by mistake
    private SmartMobilityContract() {
    }

    /**
     * Internal constants
     */
    private static final String TYPE_TEXT = " TEXT";
    /**
     * Each type constant starts with a space so it can follow a column name directly, e.g.
     * "reputation" + " REAL" gives "reputation REAL".
     */
    private static final String TYPE_REAL = " REAL";
    private static final String TYPE_INTEGER = " INTEGER";
    /**
     * Goes between column definitions only; the last column of each table is followed straight by
     * ")".
     */
    private static final String COMMA_SEPARATOR = ", ";
    /**
     * With its leading space this fits both after a type ("email TEXT PRIMARY KEY") and as a table
     * constraint after a separator.
     */
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    /**
     * Public because callers build selections with it; each use adds one "?" placeholder, which
     * needs one selection argument.
     */
    public final static String LIKE = " LIKE ?";


    /**
     * The actual table contract. Defines the columns and structure of our database table.
     */
    public abstract static class UserEntry implements BaseColumns {
        /**
         * Shared by CREATE_TABLE_SQL and by queries, so renaming it here renames the table only
         * for new databases.
         */
        public static final String TABLE_NAME = "user";

        /**
         * These two columns come last in both lists, but the projection puts reputation before
         * imageUrl while the table declares imageUrl first.
         */
        public static final String COLUMN_NAME_IMAGE_URL = "imageUrl";
        public static final String COLUMN_NAME_REPUTATION = "reputation";

        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_FIRST_NAME = "firstName";
        public static final String COLUMN_NAME_LAST_NAME = "lastName";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_PHONE = "phone";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * The constant's name and its stored column name differ; queries must use this constant,
         * not the string "institute".
         */
        public static final String COLUMN_NAME_INSTITUTE = "workplace";

        /**
         * Stored with REAL affinity.
         */
        public static final String COLUMN_NAME_BIRTH_DATE = "birthDate";
        public static final String COLUMN_NAME_SMOKE = "smoke";
        public static final String COLUMN_NAME_MUSIC = "music";
        public static final String COLUMN_NAME_NEIGHBORS = "neighbors";
        public static final String COLUMN_NAME_COLLEAGUES = "colleagues";

        /**
         * Projection of all the db fields.
         */
        public static final String[] PROJECTION_ALL_FIELDS = {COLUMN_NAME_USER_ID,
                COLUMN_NAME_FIRST_NAME, COLUMN_NAME_LAST_NAME, COLUMN_NAME_EMAIL, COLUMN_NAME_PHONE,
                COLUMN_NAME_ADDRESS, COLUMN_NAME_GENDER, COLUMN_NAME_TYPE, COLUMN_NAME_INSTITUTE,
                COLUMN_NAME_BIRTH_DATE, COLUMN_NAME_SMOKE,
                COLUMN_NAME_MUSIC, COLUMN_NAME_NEIGHBORS, COLUMN_NAME_COLLEAGUES, COLUMN_NAME_REPUTATION, COLUMN_NAME_IMAGE_URL
        };

        /**
         * Builds "CREATE TABLE user (email TEXT PRIMARY KEY, userId INTEGER, firstName TEXT,
         * ...)". Because email is the primary key, a second insert with the same email breaks the
         * uniqueness constraint; a new user therefore needs a distinct email, not a distinct
         * userId.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_EMAIL + TYPE_TEXT + PRIMARY_KEY + COMMA_SEPARATOR +
                COLUMN_NAME_USER_ID + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_FIRST_NAME + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_LAST_NAME + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_PHONE + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_ADDRESS + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_GENDER + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_TYPE + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_INSTITUTE + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_BIRTH_DATE + TYPE_REAL + COMMA_SEPARATOR +
                COLUMN_NAME_SMOKE + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_MUSIC + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_NEIGHBORS + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_COLLEAGUES + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_IMAGE_URL + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_REPUTATION + TYPE_REAL +
                ")";
    }

    /**
     * Table of reminders keyed by reminderId.
     */
    public abstract static class ReminderEntry implements BaseColumns {
        public static final String TABLE_NAME = "reminders";

        public static final String COLUMN_NAME_REMINDER_ID = "reminderId";
        public static final String COLUMN_NAME_START_POINT = "startPoint";
        public static final String COLUMN_NAME_DEST_POINT = "destPoint";
        /**
         * Stored with REAL affinity.
         */
        public static final String COLUMN_NAME_START_TIME = "startTime";
        public static final String COLUMN_NAME_MAX_WALKING_DISTANCE = "maxWalkingDistance";
        public static final String COLUMN_NAME_WAITING_TIME = "waitingTime";

        /**
         * Lists all six columns in the same order as CREATE_TABLE_SQL, so cursor indices match the
         * declaration.
         */
        public static final String[] PROJECTION_ALL_FIELDS = {COLUMN_NAME_REMINDER_ID,
                COLUMN_NAME_START_POINT, COLUMN_NAME_DEST_POINT, COLUMN_NAME_START_TIME,
                COLUMN_NAME_MAX_WALKING_DISTANCE, COLUMN_NAME_WAITING_TIME};

        /**
         * reminderId is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid; an insert
         * that omits it gets a new id assigned.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_REMINDER_ID + TYPE_INTEGER + PRIMARY_KEY + COMMA_SEPARATOR +
                COLUMN_NAME_START_POINT + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_DEST_POINT + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_START_TIME + TYPE_REAL + COMMA_SEPARATOR +
                COLUMN_NAME_MAX_WALKING_DISTANCE + TYPE_INTEGER + COMMA_SEPARATOR +
                COLUMN_NAME_WAITING_TIME + TYPE_INTEGER + ")";
    }

    /**
     * Table of addresses identified by their coordinates rather than by an id column.
     */
    public abstract static class AddressEntry implements BaseColumns {
        public static final String TABLE_NAME = "address";

        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        /**
         * Present in the table but left out of PROJECTION_ALL_FIELDS.
         */
        public static final String COLUMN_NAME_DATE_INSERTED = "dateInserted";

        /**
         * Queries with this projection return three columns, without dateInserted.
         */
        public static final String[] PROJECTION_ALL_FIELDS = {COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE};
        /**
         * Ends with a table constraint, giving "..., dateInserted REAL,  PRIMARY KEY (latitude,
         * longitude))". No two rows may share the same latitude and longitude pair.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_DESCRIPTION + TYPE_TEXT + COMMA_SEPARATOR +
                COLUMN_NAME_LATITUDE + TYPE_REAL + COMMA_SEPARATOR +
                COLUMN_NAME_LONGITUDE + TYPE_REAL + COMMA_SEPARATOR +
                COLUMN_NAME_DATE_INSERTED + TYPE_REAL + COMMA_SEPARATOR +
                PRIMARY_KEY + " (" + COLUMN_NAME_LATITUDE + COMMA_SEPARATOR + COLUMN_NAME_LONGITUDE + ")" + ")";

        /**
         * Expands to "latitude LIKE ? AND longitude LIKE ?". It takes two selection arguments,
         * latitude first, and matches the composite primary key.
         */
        public static final String WHERE_PRIMARY_KEY = COLUMN_NAME_LATITUDE + LIKE + " AND " +
                COLUMN_NAME_LONGITUDE + LIKE;
    }
}
