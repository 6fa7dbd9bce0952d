/*
 * Downloads the Ciclopi station list from the web service and keeps it in a process-wide
 * singleton. fetchData answers from memory when the last successful download is less than three
 * minutes old. The manager is itself the request's listener: downloadData queues the request and
 * records the caller, and onResponse stores the stations and the time, then notifies that caller.
 * Only the most recently recorded caller is notified, and failures are only logged.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;
import android.util.Log;

import it.cnr.iit.smartmobility.data.Ciclopi;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;

import java.util.List;

import org.joda.time.LocalTime;
import org.joda.time.Minutes;

public class CiclopiManager implements CustomRequest.HttpErrorListener, CustomRequest.ResponseListener {


    /**
     * Pairs a flag with a message; toString prints OK or ERROR, then the message.
     */
    public static class Response {
        public boolean esito;
        public String response;

        @Override
        public String toString() {
            return String.format("%s: %s", esito ? "OK" : "ERROR", response);
        }
    }

    public interface CiclopiInterface{
        /**
         *
         * @param ciclopi the list of ciclopi stations
         */
        void onDataAvailable(List<Ciclopi> ciclopi);
    }

    private static final String TAG = CiclopiManager.class.getSimpleName();
    private static final int CICLOPI_UPDATE_MINS = 3;

    /**
     * Created with the first context given to getDefault and kept for the life of the process;
     * contexts passed later are ignored.
     */
    private static CiclopiManager instance;
    private Context context;
    private LocalTime lastUpdate;
    private List<Ciclopi> ciclopiStations;
    private CiclopiInterface caller;

    private CiclopiManager(Context context) {
        this.context = context;
    }

    public static CiclopiManager getDefault(Context context){
        if (instance == null)
            instance = new CiclopiManager(context);

        return instance;
    }

    public void fetchData(CiclopiInterface caller){
        LocalTime now = LocalTime.now();
        // Example: last update at 10:00, a call at 10:02 gives 2 minutes and returns the cached
        // list; at 10:03 it downloads again.
        if (lastUpdate == null || Minutes.minutesBetween(lastUpdate, now).getMinutes() >= CICLOPI_UPDATE_MINS) {
            downloadData(caller);
        } else {
            // Answered synchronously, before fetchData returns, unlike the download path.
            caller.onDataAvailable(ciclopiStations);
        }
    }

    public void downloadData(CiclopiInterface caller){
        CustomRequest request = CustomRequest.Builder.get(WebServiceHelper.getCiclopiInfoUrl())
                .setReturnType(Ciclopi.ResultWrapper.class)
                .setGson(Ciclopi.getGson())
                .setErrorListener(this)
                .setListener(this).build();
        request.setTag(TAG);
        request.setShouldCache(false);
        Networking.getInstance(context).addToQueue(request);
        // A second downloadData before the first response replaces this caller, so only the latest
        // one is called back.
        this.caller = caller;
    }

    @Override
    public void onError(HttpError error) {
        // The waiting caller gets no callback and lastUpdate is unchanged, so the next fetchData
        // downloads again.
        Log.e(TAG, "Failed to update ciclopi info: " + error);
    }

    @Override
    public void onResponse(Object response) {
        if (response instanceof Ciclopi.ResultWrapper) {
            Ciclopi.ResultWrapper wrapper = (Ciclopi.ResultWrapper) response;
            // The time is recorded only for a well-formed response, which starts the three-minute
            // cache window.
            lastUpdate = LocalTime.now();
            ciclopiStations = wrapper.network.stations;
            if (caller != null) caller.onDataAvailable(ciclopiStations);

        } else {
            Log.e(TAG, "Ciclopi info is not in ResultWrapper format.");
        }
    }
}
