package pt.aldalor.turismocentroportugal.socialNetworks.facebook;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Receives BackOffice's Facebook page answers; as a Response.Listener it gets "error" on failure.
 */
public interface IFacebook extends Response.Listener {

    void getFacebookFeed(boolean isUpdate, JSONObject response);

    void getFacebookProfilePicture(JSONObject response);

    void saveFacebookPostsPictures(int i, JSONObject response);
}
