/*
 * Receives each refreshed Firebase registration token, logs it, and sends it to the app's
 * back-office object in two steps: first a getToken request, then, from that request's response
 * listener, postCode with the new token.
 */
package pt.aldalor.turismocentroportugal.notifications;

import android.util.Log;

import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pt.aldalor.turismocentroportugal.App;

public class FirebaseInstanceService extends FirebaseInstanceIdService {
    private static final String TAG = "NOTIFICATIONS";

    private void sendRegistrationToServer(final String refreshedToken) {
        App.getInstance().getBO().getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Log.e(TAG, "OnTokenResponse");
                // Runs only after getToken answers; the listener ignores the response value and
                // uses the token captured from the enclosing call.
                App.getInstance().getBO().postCode(refreshedToken);
            }
        });
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }
}
