package it.cnr.iit.smartmobility.toolbox.network;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

public class Networking {
    private static final String TAG = "Networking";

    /**
     * Contain the single instance of this object
     */
    private static Networking instance;
    /**
     * Queue used to send HTTP request to the server
     */
    private static RequestQueue mRequestQueue;
    /**
     * ImageLoader used to fetch images from the server
     */
    private static ImageLoader mImageLoader;

    private static final String CERTIFICATE_TYPE = "X.509";
    private static final String CERTIFICATE_ALIAS = "ca";
    private static final String CERTIFICATE_PASSWORD = "<CERTIFICATE_PASSWORD>";
    private static final String SSL_PROTOCOL = "TLS";

    /**
     * Size of the Cache directory in bytes, used to memorize the get requests
     */
    private static final int CACHE_SIZE = 2 * 1024 * 1024;
    /**
     * Timeout time used by {@link com.android.volley.DefaultRetryPolicy}
     */
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * Max n of retries used by {@link com.android.volley.DefaultRetryPolicy}
     */
    private static final int MAX_RETRIES = 3;
    private static final int BACKOFF_MULTIPLIER = 2;

    /**
     * Initialize mRequestQueue with various VolleyLib classes.
     * <p/>
     * <ul>
     * <li>{@link com.android.volley.toolbox.DiskBasedCache} stored in the app cache directory
     * <li>{@link com.android.volley.toolbox.HurlStack}
     * <li>{@link com.android.volley.toolbox.BasicNetwork}
     * <li>{@link com.android.volley.RequestQueue}
     * <li>{@link com.android.volley.toolbox.ImageLoader}
     * </ul>
     *
     * @param context used to resolve mem paths
     */

    private Networking(Context context) {
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), CACHE_SIZE);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(context));
        mRequestQueue.start();
    }

    /**
     * Retrieve the single instance of this object
     *
     * @param context Context used to create the object
     * @return the instance of this object
     */
    public static synchronized Networking getInstance(Context context) {
        if (instance == null)
            instance = new Networking(context.getApplicationContext());
        return instance;
    }

    /**
     * Add a request to the queue, override the default
     * {@link com.android.volley.DefaultRetryPolicy} to customize the timeout and
     * the max number of retries
     *
     * @param request {@link com.android.volley.Request} to send
     * @see com.android.volley.DefaultRetryPolicy
     */
    public void addToQueue(Request request) {
        Log.d(TAG, "Sending request " + request.getUrl());
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                SOCKET_TIMEOUT,
                MAX_RETRIES,
                BACKOFF_MULTIPLIER);
        request.setRetryPolicy(retryPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Cancel all the request with the same tag as the provided tag
     *
     * @param tag the tag used to bind some requests
     */
    public void cancelAllRequest(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Cancel all the request associated with this queue
     */
    public void cancelAllRequests() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Returns the instance of the request queue used to communicate
     *
     * @return the instance of the request queue used to communicate
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Returns the instance of the image loader used to fetch online images
     *
     * @return the instance of the image loader used to fetch online images
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Stop all threads associated with mRequestQueue, call {@link RequestQueue#stop()}
     */
    public void stopQueue() {
        mRequestQueue.stop();
    }

    /**
     * Calculates the acceptable size of the BitmapCaches based on the screen dimensions
     *
     * @param context context used to obtain the display metrics
     * @return the size in bytes
     */
    protected static int getBitmapCacheSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return 4 * width * height * 10;
    }
}
