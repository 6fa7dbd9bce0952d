package it.cnr.iit.smartmobility.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.os.Build;
import android.os.HandlerThread;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

/**
 * This is a simple class that provides some useful functions
 *
 */
@SuppressWarnings("ALL")
public class Tools {
    private static final String TAG = "Tools";

    /**
     * These strings are the stored preference keys. Changing one leaves values saved under the old
     * key unreadable.
     */
    public static final String PREF_USER_HOME_ADDRESS = "PrefUserHome";
    public static final String PREF_USER_WORKPLACE_ADDRESS = "PrefUserWorkplace";
    public static final String PREF_TRIP_REASON = "PrefTripReason";
    public static final String PREF_USER_ACCEPTED_TOS = "PrefAcceptedTos";
    public static final String PREF_PUSH_TOKEN = "PrefPushToken";
    public static final String PREF_CURRENT_APP_VERSION = "PrefCurrentVersion";
    public static final String PREF_N_SEATS = "defaultNSeats";
    public static final String PREF_ACTIVE_CHAT_TRIP_ID = "ActiveChatTripId";

    public static final int MAP_DEFAULT_ZOOM_LEVEL = 13;

    /**
     * Cached by getStaticMapUrlForMarkers. It stays null until a call succeeds in reading the API
     * key.
     */
    private static String googleMapsStaticUrl = null;

    private static final String URL_DATE_FORMAT_I = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String URL_DATE_FORMAT_O = "HH:mm";

    /**
     * Upper bound in pixels for the static map height.
     */
    private static final int STATIC_MAP_MAX_HEIGHT = 300;
    private static final int STATIC_SCALE_THRESHOLD = 640;
    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?size=%dx%d&key=%s&format=JPEG";
    private static final String STATIC_MAP_PART_MARKERS = "&markers=size:normal";
    private static final String STATIC_MAP_MARKER_SEPARATOR = "%7C";
    private static final String STATIC_MAP_MARKER_LABEL_A = "label:A";
    private static final String STATIC_MAP_MARKER_LABEL_B = "label:B";

    /**
     * Keys run from 1 to 5. get() returns null for any other level.
     */
    public static final Map<Integer, Integer> SmokeIconMapping = new HashMap<>();
    public static final Map<Integer, Integer> MusicIconMapping = new HashMap<>();
    public static final Map<Integer, Integer> ColleaguesIconMapping = new HashMap<Integer, Integer>();
    public static final Map<Integer, Integer> NeighborsIconMapping = new HashMap<Integer, Integer>();

    /**
     * PolylineOptions.width takes screen pixels, not dp.
     */
    private static final int CAR_ROUTE_DEFAULT_WIDTH = 10;

    static {
        // Fill smoke icon mapping
        SmokeIconMapping.put(1, R.drawable.ic_smoke_20_50dp);
        SmokeIconMapping.put(2, R.drawable.ic_smoke_40_50dp);
        SmokeIconMapping.put(3, R.drawable.ic_smoke_60_50dp);
        SmokeIconMapping.put(4, R.drawable.ic_smoke_80_50dp);
        SmokeIconMapping.put(5, R.drawable.ic_smoke_100_50dp);

        // Fill music icon mapping
        MusicIconMapping.put(1, R.drawable.ic_music_20_50dp);
        MusicIconMapping.put(2, R.drawable.ic_music_40_50dp);
        MusicIconMapping.put(3, R.drawable.ic_music_60_50dp);
        MusicIconMapping.put(4, R.drawable.ic_music_80_50dp);
        MusicIconMapping.put(5, R.drawable.ic_music_100_50dp);

        // Fill colleagues icon mapping
        ColleaguesIconMapping.put(1, R.drawable.ic_colleagues_20_50dp);
        ColleaguesIconMapping.put(2, R.drawable.ic_colleagues_40_50dp);
        ColleaguesIconMapping.put(3, R.drawable.ic_colleagues_60_50dp);
        ColleaguesIconMapping.put(4, R.drawable.ic_colleagues_80_50dp);
        ColleaguesIconMapping.put(5, R.drawable.ic_colleagues_100_50dp);

        // Fill neighbors icon mapping
        NeighborsIconMapping.put(1, R.drawable.ic_neighbors_20_50dp);
        NeighborsIconMapping.put(2, R.drawable.ic_neighbors_40_50dp);
        NeighborsIconMapping.put(3, R.drawable.ic_neighbors_60_50dp);
        NeighborsIconMapping.put(4, R.drawable.ic_neighbors_80_50dp);
        NeighborsIconMapping.put(5, R.drawable.ic_neighbors_100_50dp);
    }
    
    /**
     * Geographic constant representing the south-west corner of a broad rectangle containing Tuscany
     */
    public static final LatLng southWestBound = new LatLng(42.209829, 9.705708);
    
    /**
     * Geographic constant representing the north-east corner of a broad rectangle containing Tuscany
     */
    public static final LatLng northEastBound = new LatLng(44.605706, 12.35102);

    /**
     * Geographic constant representing a broad rectangle containing Tuscany
     */
    public static final LatLngBounds broadTuscanyBounds= new LatLngBounds(southWestBound, northEastBound);

    /**
     * Geographic constant representing a default target position for the maps in the app
     */
    public static final LatLng MAP_DEFAULT_TARGET = Address.getCNRAddress().latLng;
    
    /**
     * Formats an address to a user friendly string
     * @param   address The address to be formatted
     * @return  A string with the formatted address
     */
    public static String formatAddress(android.location.Address address) {
        // Null fields are skipped. "Via Roma", "12", "Pisa", "PI" gives "Via Roma, 12, Pisa, PI".
        String [] addressFields = {
                address.getThoroughfare(),
                address.getFeatureName(),
                address.getLocality(),
                address.getSubAdminArea()
        };

        String formattedAddress = "";

        for(String field : addressFields) {
            if(field != null) {
                formattedAddress += field + ", ";
            }
        }

        // Strip the trailing separator, if any field was added
        if (formattedAddress.length() >= 2) {
            formattedAddress = formattedAddress.substring(0, formattedAddress.length() - 2);
        }

        // Returns null, not "", when every field is null.
        return formattedAddress.length() > 0 ? formattedAddress : null;

    }

    public static String geocodePoint(Geocoder geocoder, GeoPoint point) {
        return geocodePoint(geocoder, point.latitude, point.longitude);
    }

    public static String geocodePoint(Geocoder geocoder, LatLng point) {
        return geocodePoint(geocoder, point.latitude, point.longitude);
    }

    public static String geocodePoint(Geocoder geocoder, double latitude, double longitude) {
        List<android.location.Address> addresses;
        String formatted;

        try {
            // Tries up to 3 results and returns the first that formats to something. Never returns
            // null: without a usable result it returns the raw coordinates, e.g. "43.7, 10.4".
            addresses = geocoder.getFromLocation(latitude, longitude, 3);
            if (addresses != null && addresses.size() > 0) {
                int i = 0;
                while (i < addresses.size()) {
                    formatted = Tools.formatAddress(addresses.get(i));
                    if (formatted != null) {
                        return formatted;
                    }
                    i++;
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error geocoding point " + latitude + ", " + longitude + ": " + ioe.getMessage());
        }

        formatted = String.format("%s, %s", latitude, longitude);

        return formatted;
    }

    public static LatLng geocodeAddress(Geocoder geocoder, String query) {
        int count = 0;
        List<android.location.Address> addresses = new ArrayList<>();
        try {
            // Retries up to 10 times while the result list is empty. Any exception ends the
            // attempts and returns null.
            while (count < 10 && addresses.size() == 0) {
                addresses = geocoder.getFromLocationName(query, 3);
                count++;
            }
            if (addresses.size() > 0) {
                // Only the first match is used.
                double latitude = addresses.get(0).getLatitude();
                double longitude = addresses.get(0).getLongitude();
                return new LatLng(latitude, longitude);
            }
        } catch(Exception e) {
            System.out.print(e.getMessage());
        }

        return null;
    }


    /**
     * Group 1 is the first number, group 2 "hour", group 3 the second number and group 4 "min".
     * Every part is optional, so find() always succeeds, possibly on an empty match at index 0;
     * the number must therefore open the description. For example, "about 20 mins" adds nothing.
     */
    static private final Pattern patternEta = Pattern.compile("(\\d{1,2})*\\s*(hour)*s?\\s*(\\d{1,2})*\\s*(min)*s?");

    /**
     * Returns a new Timestamp offset from ts. "1 hour 20 mins" gives +1 h +20 min, and "25 mins"
     * gives +25 min. Text with neither unit returns ts unchanged in value. "hour" with no number
     * before it throws NumberFormatException.
     */
    static public Timestamp parseETA(Timestamp ts, String description) {
        Timestamp eta = null;

        // Extract hours and minutes from the ETA description
        Matcher matcher = patternEta.matcher(description);

        if (matcher.find()) {

            int hours = 0, minutes = 0;

            // When there is no "hour", the minutes sit in group 1, not group 3, because the first
            // number group captured them.
            if ("hour".equals(matcher.group(2))) {
                hours = Integer.parseInt(matcher.group(1));
                if ("min".equals(matcher.group(4))) {
                    minutes = Integer.parseInt(matcher.group(3));
                }
            } else if ("min".equals(matcher.group(4))) {
                minutes = Integer.parseInt(matcher.group(1));
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(ts);
            cal.add(Calendar.HOUR_OF_DAY, hours);
            cal.add(Calendar.MINUTE, minutes);
            eta = new Timestamp(cal.getTimeInMillis());
        }
        return eta;

    }


    /**
     * Same parsing as the Timestamp overload, but this one mutates the given Calendar and returns
     * that same instance.
     */
    static public Calendar parseETA(Calendar ts, String description) {

        // Extract hours and minutes from the ETA description
        Matcher matcher = patternEta.matcher(description);

        if (matcher.find()) {

            int hours = 0, minutes = 0;

            if ("hour".equals(matcher.group(2))) {
                hours = Integer.parseInt(matcher.group(1));
                if ("min".equals(matcher.group(4))) {
                    minutes = Integer.parseInt(matcher.group(3));
                }
            } else if ("min".equals(matcher.group(4))) {
                minutes = Integer.parseInt(matcher.group(1));
            }
            ts.add(Calendar.HOUR_OF_DAY, hours);
            ts.add(Calendar.MINUTE, minutes);

        }

        return ts;
    }

    public static void loadUserImageInView(Context context, User user, ImageView imgView){
        // Gender 1 picks the female placeholder, and every other value the male one.
        int placeHolder = user.gender.intValue() == User.GENDER_FEMALE ? R.drawable.user_female : R.drawable.user_male;
        // An empty URL is treated like a null one and shows only the placeholder.
        if (user.imageUrl != null && user.imageUrl.length() > 0) {
            Picasso.with(context)
                    .load(user.imageUrl)
                    .placeholder(placeHolder)
                    .into(imgView);
        } else {
            Picasso.with(context)
                    .load(placeHolder)
                    .into(imgView);
        }
    }
    
    /**
     * Returns a SharedPreferences instance linked to the default shared preferences file of the app
     * @param   context The context that requests the preferences instance 
     * @return  A SharedPreferences instance for the app 
     */
    public static SharedPreferences readPreferences(Context context) {
        // The file name comes from a string resource. readPreferences and writePreferences must
        // share it, or written values will not be read back.
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
    }

    /**
     * Returns a SharedPreferences.Editor instance linked to the default shared preferences file of the app
     * @param   context The context that requests the preferences instance
     * @return  A SharedPreferences.Editor instance for the app
     */
    public static SharedPreferences.Editor writePreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).edit();
    }

    /**
     * Rounds a Calendar object by its hours and minutes to the next half hour. The returned time is
     * adjusted to next 0 or 30 minutes.
     * @param   cal The Calendar instance on which the rounding operation is executed
     * @return  The rounded Date object
     */
    public static Date timeRoundedByNextHalf(Calendar cal) {
        // The instance is modified in place. 10:00 becomes 10:30, while 10:30 and 10:45 both
        // become 11:00. Seconds and milliseconds are kept, so 10:29:45 becomes 10:30:45.
        if (cal.get(Calendar.MINUTE) < 30) {
            cal.set(Calendar.MINUTE, 30);

        } else {
            // Adding an hour rolls over the day, so 23:40 becomes 00:00 of the next day.
            cal.add(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
        }
        return cal.getTime();
    }
    
    /**
     * Rounds a Date object by its hours and minutes to the next half hour. The returned time is
     * adjusted to next 0 or 30 minutes.
     * @param   date    The Date instance on which the rounding operation is executed
     * @return  The rounded Date object
     */    
    public static Date timeRoundedByNextHalf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        return Tools.timeRoundedByNextHalf(cal);
    }
    
    /**
     * Rounds the current hour and minutes to the next half hour. The returned time is
     * adjusted to next 0 or 30 minutes.
     * @return  The Date representing the current hour and minutes rounded to the next half hour
     */
    public static Date timeRoundedByNextHalf() {
        return Tools.timeRoundedByNextHalf(Calendar.getInstance());
    }

    /**
     * Extracts a Bitmap from the given URL
     * @param   src The URL where the image to be extracted is located
     * @return  The Bitmap instance loaded from the URL, or null if an error occurs
     */
    public static Bitmap getBitmapFromURL (String src) {
        // Blocking network call: it must run off the main thread. Returns null on IOException or
        // when the stream cannot be decoded.
        Bitmap img = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(src).openConnection();
            con.setDoInput(true);
            con.connect();

            img = BitmapFactory.decodeStream(con.getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Stores a given user-defined address as a JSON string in the default shares preference file
     * @param context    The context that invokes this method
     * @param address    The address to be stored
     */
    public static void storeUserHomeAddress(Context context, Address address) {

        Gson gson = new Gson();
        String addressString = gson.toJson(address);
        Log.d(TAG, "Storing home address: " + addressString);

        // apply() writes to disk asynchronously. A read straight after still sees the new value in
        // memory.
        writePreferences(context)
                .putString(PREF_USER_HOME_ADDRESS, addressString)
                .apply();
    }

    /**
     * Stores a given user-defined address as a JSON string in the default shares preference file
     * @param context    The context that invokes this method
     * @param address    The address to be stored
     */
    public static void storeUserWorkplaceAddress(Context context, Address address) {

        Gson gson = new Gson();
        String addressString = gson.toJson(address);
        Log.d(TAG, "Storing workplace address: " + addressString);

        writePreferences(context)
                .putString(PREF_USER_WORKPLACE_ADDRESS, addressString)
                .apply();
    }

    /**
     * Loads the saved user-defined home address from the default shared preferences file
     * @param context   The context that invokes this method
     * @return          An instance of the Address object that contains the home address of the user,
     *                  or null if no such address has been saved so far.
     */
    public static Address getUserHomeAddress(Context context) {

        Address homeAddress = null;

        // Null when nothing has been stored under the key.
        String jsonAddress = readPreferences(context).getString(Tools.PREF_USER_HOME_ADDRESS, null);
        Log.d(TAG, "Saved user home address: " + jsonAddress);

        if (jsonAddress != null) {
            try {
                Gson gson = new Gson();
                homeAddress = gson.fromJson(jsonAddress, Address.class);
            } catch (JsonSyntaxException jsex) {
                Log.e(TAG, "Syntax error deserializing user address '" + jsonAddress + "': " +
                        jsex.getLocalizedMessage());
            } catch (JsonParseException jpex) {
                Log.e(TAG, "Parse error deserializing user address '" + jsonAddress + "': " +
                        jpex.getLocalizedMessage());
            }
        }

        return homeAddress;
    }

    /**
     * Loads the saved user-defined workplace address from the default shared preferences file
     * @param context   The context that invokes this method
     * @return          An instance of the Address object that contains the workplace address of the
     *                  user, or null if no such address has been saved so far.
     */
    public static Address getUserWorkplace(Context context) {

        Address workplace = null;

        // Null when nothing has been stored under the key. A malformed value is logged and also
        // yields null.
        String jsonAddress = readPreferences(context).getString(Tools.PREF_USER_WORKPLACE_ADDRESS, null);
        Log.d(TAG, "Saved user workplace address: " + jsonAddress);

        if (jsonAddress != null) {
            try {
                Gson gson = new Gson();
                workplace = gson.fromJson(jsonAddress, Address.class);
            } catch (JsonSyntaxException jsex) {
                Log.e(TAG, "Syntax error deserializing user workplace '" + jsonAddress + "': " +
                        jsex.getLocalizedMessage());
            } catch (JsonParseException jpex) {
                Log.e(TAG, "Parse error deserializing user workplace '" + jsonAddress + "': " +
                        jpex.getLocalizedMessage());
            }
        }

        return workplace;
    }

    /**
     * The image is resized to icon_size_small in both dimensions, so its width is also its height.
     * The result arrives only through the callback, on success or failure.
     */
    public static void markerWithUserImage(final Context context, String imageUrl, final Callback<BitmapDescriptor, String> callback) {
        Picasso.with(context).load(imageUrl)
                .resizeDimen(R.dimen.icon_size_small, R.dimen.icon_size_small)
                .into(new Target() {

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                        // Load place mark background
                        Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_location_on_black_24dp);
                        Bitmap bmOverlay = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), backgroundBitmap.getConfig());
                        Canvas canvas = new Canvas(bmOverlay);
                        int colorGrey = context.getResources().getColor(R.color.dark_grey);
                        Paint paint = new Paint();
                        // SRC_ATOP keeps the alpha of the pin drawable, so only its opaque pixels
                        // turn grey.
                        paint.setColorFilter(new PorterDuffColorFilter(colorGrey, PorterDuff.Mode.SRC_ATOP));
                        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

                        // Load the circular user image
                        int targetImageSize = bitmap.getWidth();
                        Bitmap profileRound = Bitmap.createBitmap(targetImageSize, targetImageSize, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(profileRound);
                        paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);
                        paint.setColor(colorGrey);
                        canvas.drawCircle(targetImageSize / 2f, targetImageSize / 2f, targetImageSize / 2f, paint);
                        // SRC_IN keeps the user image only where the circle was drawn, which clips
                        // it round.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(bitmap, 0, 0, paint);

                        // Compose marker image of user image over place mark background
                        canvas = new Canvas(bmOverlay);
                        canvas.drawBitmap(profileRound, 0, 0, new Paint());

                        // Return the bitmap descriptor in the callback
                        callback.onSuccess(BitmapDescriptorFactory.fromBitmap(bmOverlay));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.e(TAG, "Failed to load bitmap");
                        callback.onError("Failed to load given image");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Log.d(TAG, "onPrepareLoad");
                    }
                });
    }

    /**
     * Asynchronously initializes the Google Map in the given container via a custom Handler.
     * @param activity  The AppCompatActivity containing a fragment where the map will be loaded
     */
    public static void initMapIn(AppCompatActivity activity, @IdRes int res) {
        // Returns at once. The map fragment is added to the container with id res after the
        // background thread commits it.
        new InitMap(activity, res).start();
    }

    public static void initMapIn(AppCompatActivity activity, @IdRes int res, GoogleMapOptions options) {
        new InitMap(activity, res, options).start();
    }

    /**
     * This static class will asynchronously load an instance of the map in the map container
     * layout view via its own thread.
     */
    static class InitMap extends HandlerThread {

        private FragmentManager fragmentManager;
        private int container;
        private GoogleMapOptions options;
        private SupportMapFragment mapFragment = null;

        public InitMap(AppCompatActivity activity, @IdRes int container, GoogleMapOptions options) {
            super("InitMap in " + activity.getClass().getSimpleName());
            // Only the FragmentManager is kept, not the activity.
            this.fragmentManager = activity.getSupportFragmentManager();
            this.container = container;
            this.options = options;
        }

        public InitMap(AppCompatActivity activity, @IdRes int container) {
            this(activity, container, defaultMapOptions());
        }

        @Override
        public void run() {
            // run() is overridden, so no Looper is prepared on this thread. It only creates the
            // fragment and queues the commit, which the FragmentManager runs on the main thread,
            // and then the thread ends.
            mapFragment = SupportMapFragment.newInstance(options);
            fragmentManager.beginTransaction().add(container, mapFragment).commit();
        }

        public static GoogleMapOptions defaultMapOptions() {
            // Centres on MAP_DEFAULT_TARGET at zoom 13, with rotation, tilt, compass and the map
            // toolbar turned off.
            return new GoogleMapOptions()
                    .camera(CameraPosition.fromLatLngZoom(MAP_DEFAULT_TARGET, MAP_DEFAULT_ZOOM_LEVEL))
                    .mapToolbarEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .compassEnabled(false);
        }
    }

    public static PolylineOptions getCarRoutePolylineOptions(Context context) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(context.getResources().getColor(R.color.accent));
        polylineOptions.width(CAR_ROUTE_DEFAULT_WIDTH);

        return polylineOptions;
    }

    /**
     * The base URL is built once and cached in a static field, using the display width of the
     * first activity that calls this. Later calls reuse it even if the display size changes. The
     * method returns null while the key or package lookup fails, and then the cache stays null so
     * the next call tries again.
     */
    public static String getStaticMapUrlForMarkers(Activity activity, String markerA_location, String markerB_location) {

        String url = null;

        if (googleMapsStaticUrl == null) {

            try {
                String apiKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.google.android.geo.API_KEY");

                Display display = activity.getWindowManager().getDefaultDisplay();
                int width;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    width = display.getWidth();  // deprecated
                } else {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                }

                // Map width is the screen width minus the default horizontal margin on both sides.
                // For example, 1080 px - 2 × 48 px = 984 px.
                int map_width = width - 2 * activity.getResources().getDimensionPixelSize(R.dimen.horizontal_space_default);
                // The height is capped at 300 px whatever the dimension resource says.
                int map_height = Math.min(STATIC_MAP_MAX_HEIGHT, (int) activity.getResources().getDimension(R.dimen.cluster_map_height));

                Log.d(TAG, "Init Google Maps static URL with size: " + map_width + "x" + map_height);

                googleMapsStaticUrl = String.format(STATIC_MAP_URL, map_width, map_height, apiKey);
                // Widths above 640 add scale=2. The 984 px example would get it, while a 600 px
                // width would not.
                if (map_width > STATIC_SCALE_THRESHOLD) {
                    googleMapsStaticUrl += "&scale=2";
                }

            } catch (PackageManager.NameNotFoundException nnfex) {
                Log.e(TAG, "Failed to load Google API key (NameNotFound): " + nnfex.getMessage());
                return url;
            } catch (NullPointerException npex) {
                Log.e(TAG, "Failed to load Google API key (NullPointer): " + npex.getMessage());
                return url;
            }
        }

        String encodedLocation_A = null;
        String encodedLocation_B = null;

        // "%7C" is the percent-encoded "|" that separates marker options within one markers
        // parameter.
        url = googleMapsStaticUrl + STATIC_MAP_PART_MARKERS + STATIC_MAP_MARKER_SEPARATOR;

        // URL encode markers location A and B
        try {
            // URLEncoder turns spaces into "+". The fallback below only replaces spaces with
            // "%20".
            encodedLocation_A = URLEncoder.encode(markerA_location, "UTF-8");
            url += STATIC_MAP_MARKER_LABEL_A + STATIC_MAP_MARKER_SEPARATOR + encodedLocation_A;
        } catch (UnsupportedEncodingException uneex) {
            Log.e(TAG, "UTF-8 encoding not supported: " + uneex.getLocalizedMessage());
            encodedLocation_A = markerA_location.replace(" ", "%20");
            url += STATIC_MAP_MARKER_LABEL_A + STATIC_MAP_MARKER_SEPARATOR + encodedLocation_A;
        }

        try {
            encodedLocation_B = URLEncoder.encode(markerB_location, "UTF-8");
            // Marker B starts its own markers parameter. The result looks like
            // "...&markers=size:normal%7Clabel:A%7CPisa&markers=size:normal%7Clabel:B%7CLucca".
            url += STATIC_MAP_PART_MARKERS + STATIC_MAP_MARKER_SEPARATOR + STATIC_MAP_MARKER_LABEL_B + STATIC_MAP_MARKER_SEPARATOR + encodedLocation_B;
        } catch (UnsupportedEncodingException uneex) {
            Log.e(TAG, "UTF-8 encoding not supported: " + uneex.getLocalizedMessage());
            encodedLocation_B = markerB_location.replace(" ", "%20");
            url += STATIC_MAP_MARKER_LABEL_B + STATIC_MAP_MARKER_SEPARATOR + encodedLocation_B;
        }

        return url;

    }

    /**
     * Dates are compared by calendar day in the device zone. Today and tomorrow use string
     * resources, and any other day uses the locale's default date format, followed by the "at"
     * resource and a short time.
     */
    public static String getDateTimeTripString(Timestamp date, Context context){
        LocalDate expirationDate = new LocalDate(date);
        LocalDate dateNow = new LocalDate();
        LocalDate dateTomorrow = dateNow.plusDays(1);

        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();

        String day = "";

        if(expirationDate.compareTo(dateNow)==0){
            day = context.getResources().getString(R.string.date_time_today);
        } else if (expirationDate.compareTo(dateTomorrow)==0){
            day = context.getResources().getString(R.string.date_time_time_tomorrow);
        } else {
            day = dateFormat.format(date);
        }

        return day +" " + context.getResources().getString(R.string.date_time_time_at) +
                " " + timeFormat.format(date);

    }

    public static String getHourAndMinuteFromDate(String dataInput){

        String dateOut = null;

        // The 'Z' is quoted, so it is matched as a literal character, and the text is read in the
        // Europe/Rome zone.
        SimpleDateFormat formatInput = new SimpleDateFormat(URL_DATE_FORMAT_I);
        formatInput.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        SimpleDateFormat formatOutput = new SimpleDateFormat(URL_DATE_FORMAT_O);
        formatOutput.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

        try {
            Date date = formatInput.parse(dataInput);
            // Adds a fixed 2 hours (7,200,000 ms). An input of "...T08:15:00.000Z" gives "10:15"
            // in any device zone. Returns null if the input does not match the pattern.
            date.setTime(date.getTime()+2*60*60*1000);

            dateOut = formatOutput.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateOut;
    }

    /**
     * Converts a given String to the respective MD5 equivalent
     * @param   clear   The String to be converted
     * @return  The String in its MD5 hash representation, or null if an error occurs
     */
    public static String md5(String clear) {
        String encrypted = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes differently
            // if that charset changes.
            messageDigest.update(clear.getBytes());
            byte[] messageDigestMD5 = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255 before hex conversion. For
                // example, -13 becomes 243, which prints as "f3".
                stringBuffer.append(Integer.toHexString(messageDigestMD5[i] & 0xFF));
            }
            encrypted = stringBuffer.toString();
        } catch (NoSuchAlgorithmException nsaex) {
            nsaex.printStackTrace();
        }

        // Null if the MD5 algorithm is not available.
        return encrypted;
    }
}
