/*
 * Application subclass that keeps a static handle to itself and lazily builds the shared
 * back-office client and Volley request queue on first use. getInstance returns null until
 * onCreate has stored the instance. onCreate also plants a debug logging tree, but only when none
 * is planted. Preferences and the database helper are looked up on each call rather than held
 * here.
 */
package pt.aldalor.turismocentroportugal;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.services.BackOffice;

import timber.log.Timber;

/**
 * The app singleton: preferences, the BackOffice, the database and the Volley queue.
 */
public class App extends Application {

    /**
     * Set in onCreate, so static callers must run after the application has been created.
     */
    private static App instance;

    private BackOffice bo;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Without this check a second plant would add another tree, and Timber would write every
        // log line once per tree.
        if (Timber.treeCount() == 0)
            Timber.plant(new Timber.DebugTree());
    }

    public static App getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public BackOffice getBO() {
        // Built on the first call and reused after that; the application context outlives any
        // screen that asks for it.
        if (bo == null)
            bo = new BackOffice(getApplicationContext());
        return bo;
    }

    public BDHelper getDatabase() {
        return BDHelper.getHelper();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            // The system property backoffice.url (e.g. "http://127.0.0.1:8080/") takes the place of
            // the scheme, host and port of every request URL ('|', which the JDK's HTTP server refuses
            // raw, goes percent-encoded).
            String server = System.getProperty("backoffice.url");
            if (server == null) {
                requestQueue = Volley.newRequestQueue(this);
            } else {
                final String base = server.replaceAll("/+$", "");
                requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String url) {
                        return base + url.replaceFirst("^[^:/?#]+://[^/?#]*", "").replace("|", "%7C");
                    }
                }));
            }
        }
        // The queue is created once, so the property is read only on the first request and later
        // changes to it have no effect.
        requestQueue.add(request);
    }
}
