/*
 * Volley HTTP stack that opens connections with a supplied SSL socket factory and sets the default
 * hostname verifier on each HTTPS connection.
 */
package it.cnr.iit.smartmobility.toolbox.network;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class InsecureStack extends HurlStack {

    public InsecureStack(SSLSocketFactory socketFactory) {
        // Passes no URL rewriter, so URLs go through unchanged, and the socket factory is used for
        // HTTPS connections.
        super(null, socketFactory);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = super.createConnection(url);
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(
                    HttpsURLConnection.getDefaultHostnameVerifier());
        }
        return urlConnection;
    }
}
