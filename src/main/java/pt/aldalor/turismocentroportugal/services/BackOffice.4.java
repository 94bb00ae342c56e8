package pt.aldalor.turismocentroportugal.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemBeacon;
import pt.aldalor.turismocentroportugal.beacons.BeaconsMonitoringService;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.StringRequest;

import timber.log.Timber;

public class BackOffice {

    public static int EVENT_ID = 2102;

    private Context context;

    private SharedPreferences preferences;

    private BDHelper db;

    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1);

    private App staticInstance;


    public void getUpdatesAndDeletesBeacons(final Response.Listener listener) {

        final String date = preferences.getString("beaconData", "2004-02-11T00:00:00.000Z");

        final String url = "http://backend.example/api/Beacons/GetUpdatesAndDeletes" + "?event_id=" + EVENT_ID + "&date=" + date;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                StringRequest beacons = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("LOG", url + " response: " + response);
                        //db acess
                        if (db == null) {
                            db = new BDHelper(context);
                        }

                        //handling JSON
                        try {
                            JSONObject obj = new JSONObject(response);

                            //DELETES
                            JSONArray deleteArray = obj.getJSONArray("deletes");
                            if (deleteArray.length() > 0) {
                                for (int i = 0; i < deleteArray.length(); i++) {
                                    JSONObject beaconObj = deleteArray.getJSONObject(i);
                                    //Delete beacon on service
                                    if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                        BeaconsMonitoringService.getInstance().removeMonitoringBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR"), db);
                                        Log.e("BEACON", "Fiz delete com serviço a correr");
                                    }
                                    //Delete beacon on local database
                                    if (db.getBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR")) != null) {
                                        db.deleteBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR"));
                                    }
                                }
                            }


                            //UPDATES
                            JSONArray updatesArray = obj.getJSONArray("updates");

                            if (updatesArray.length() > 0) {
                                for (int i = 0; i < updatesArray.length(); i++) {

                                    try {
                                        JSONObject beaconObj = updatesArray.getJSONObject(i);
                                        ItemBeacon itemBeacon = getItemBeacon(beaconObj);

                                        if (db.getBeacon(itemBeacon.getBeaconId(), itemBeacon.getMinor(), itemBeacon.getMajor()) != null) {
                                            //Update beacon on local database
                                            ItemBeacon beaconFromDB = db.getBeacon(itemBeacon.getBeaconId(), itemBeacon.getMinor(), itemBeacon.getMajor());
                                            String regionId = beaconFromDB.getRegionId();
                                            db.getBeaconDao().createOrUpdate(itemBeacon);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                //Update beacon on service
                                                BeaconsMonitoringService.getInstance().updateMonitoringBeacon(regionId, itemBeacon);
                                                Log.e("BEACON", "Fiz update com serviço a correr");
                                            }
                                        } else {
                                            //Add beacon to local database
                                            db.getBeaconDao().createOrUpdate(itemBeacon);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                //Add beacon on service
                                                BeaconsMonitoringService.getInstance().addMonitoringBeacon(itemBeacon);
                                                Log.e("BEACON", "Fiz add com serviço a correr");
                                            }
                                        }
                                        //Clear the handled entry in the array
                                        updatesArray.put(i, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }


                            String newDate = obj.getString("date");
                            Log.e("beaons", "Beacons date: " + newDate);
                            if (newDate != null && !newDate.equals("null")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("beaconData", newDate);
                                editor.commit();
                            }

                            listener.onResponse(null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUpdatesAndDeletesBeacons", listener), myToken);
                beacons.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(beacons);
            }
        });
    }


    public void postUserSocialNet(final String name, final String email, int traced, final String picture, final Response.Listener listener) {

        JSONObject json = new JSONObject();


        try {
            json.put("EVENT_ID", EVENT_ID);
            json.put("CREATED_BY", 2219);
            json.put("NAME", name);
            json.put("EMAIL", email);
            json.put("TRACED", traced);
            json.put("LOCATION_ID", 5);
            json.put("PLATFORM", "android");
            json.put("CODE", preferences.getString("registration_id", null));
            json.put("PICTURE", picture);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final JSONObject finalJson = json;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;

                ObjectRequest usersjsonobj = new ObjectRequest(Request.Method.POST, "http://backend.example/api/User/PostUserSN", finalJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int userid = response.getInt("ROW_ID");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("MYUSERID", userid);
                                    editor.putString("MYUSERNAME", name);
                                    editor.putString("MYUSEREMAIL", email);
                                    editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                                    editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                                    editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                                    editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                                    editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                                    if (!response.getString("FRONTAL").equals("null")) {
                                        Timber.w("postUserSocialNet, O meu frontal nao é null");
                                        editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                                    } else {
                                        Timber.w("postUserSocialNet, O meu frontal null");
                                        editor.putInt("FRONTAL", 0);
                                    }
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.apply();
                                    if (listener != null)
                                        listener.onResponse("" + userid);

                                    if (response.getInt("TRACED") == 0) { //campo TRACED, necessitamos o id do proprio user no fim do array
                                        JSONArray array = new JSONArray();
                                        JSONObject finalJsonObj = new JSONObject();
                                        finalJsonObj.put("friend_id", userid);
                                        if (response.getString("PICTURE") != null && !response.getString("PICTURE").equalsIgnoreCase("null"))
                                            finalJsonObj.put("PICTURE", response.getString("PICTURE"));
                                        else
                                            finalJsonObj.put("PICTURE", "null");
                                        finalJsonObj.put("colour", "null");
                                        Timber.w(" Saving " + finalJsonObj);
                                        array.put(finalJsonObj);
                                        putFriends(array, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Timber.w("postUserSN response: " + response);
                            }
                        }, errorListener("postUserSocialNet", listener), myToken);
                usersjsonobj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(usersjsonobj);
            }
        });
    }

    public void postCoordinate(final LatLng coord, final Response.Listener listener) {

        JSONObject jsonObj = new JSONObject();

        Timber.w("coordinates " + coord.latitude + " " + coord.longitude);

        try {
            jsonObj.put("EVENT_ID", EVENT_ID);
            jsonObj.put("CREATED_BY", 2219);
            jsonObj.put("USERS_ID", preferences.getInt("MYUSERID", 0));
            jsonObj.put("LATITUDE", coord.latitude);
            jsonObj.put("LONGITUDE", coord.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Timber.w("coordinatesJSON " + jsonObj);

        final JSONObject finalJson = jsonObj;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest pc = new ObjectRequest(Request.Method.POST, "http://backend.example/api/Time/PostTime", finalJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.e("postCoordinate response: " + response);
                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }, errorListener("postCoordinate", listener), myToken);
                pc.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pc);
            }
        });
    }

    public void getFriends(final Response.Listener listener) {

        final int userId = preferences.getInt("MYUSERID", -1);

        Timber.w(" USERID: " + userId);
        final String url = "http://backend.example/api/Friend/GetFriendsV2" + "/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriends response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getFriends", listener), myToken);
                getUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    public void getFriendsWithCoordinates(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        final String url = "http://backend.example/api/Friend/GetFriendsWithCoordV2" + "/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriendsWithCoordinates response: " + response.length());
                        if (response.length() == 0) {
                            if (listener != null)
                                listener.onResponse(null);
                        } else if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getFriendsWithCoordinates", listener), myToken);
                getUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    public void getPublicUsersCoordinates(final Response.Listener listener) {
        final String url = "http://backend.example/api/User/GetPublicUsersCoordsV2" + "/" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsersCoordinates response: " + response.length());
                        if (response.length() == 0) {
                            if (listener != null)
                                listener.onResponse(null);
                        } else if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getPublicUsersCoordinates", listener), myToken);
                getUsers.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    public void getTraceUser(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        final String url = "http://backend.example/api/User/GetTraceUser" + "/" + userId;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest getUsers = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getTraceUser response: " + response);
                        try {
                            preferences.edit().putInt("TRACEVISIBLE", response.getInt("result")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null)
                            listener.onResponse(null);
                    }
                }, errorListener("getTraceUser", listener), myToken);
                getUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }


    public void putFriends(JSONArray allFriends, final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        JSONObject json = new JSONObject();
        try {
            json.put("EVENT_ID", EVENT_ID);
            json.put("OWNER_ID", userId);
            json.put("friends", allFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = "http://backend.example/api/Friend/PutFriends" + "/" + userId;

        Timber.w("URL: \njson: " + json);

        final JSONObject finalJson = json;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest pf = new ObjectRequest(Request.Method.PUT, url, finalJson, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("putFriends response: " + response);
                        if (listener != null)
                            listener.onResponse(null);
                    }
                }, errorListener("putFriends", listener), myToken);
                pf.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pf);
            }
        });
    }

    //mapa
    public void getPublicUsersForMap(final Response.Listener listener) {
        final String url = "http://backend.example/api/User/GetPublicUsersV2" + "/" + EVENT_ID;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsers response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getPublicUsersForMap", listener), myToken);
                getUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    public void getUsersById(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        final String url = "http://backend.example/api/User/GetUserByIdV2/" + userId + "?admin=false";
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersById response: " + response.length());
                        try {
                            int userid = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userid);
                            editor.putString("MYUSERNAME", response.getString("NAME"));
                            editor.putString("MYUSEREMAIL", response.getString("EMAIL"));
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                            editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                            editor.apply();
                            if (listener != null)
                                listener.onResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUsersById", listener), myToken);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    public void getUsersByEmail(String email, final Response.Listener listener) {

        final String url = "http://backend.example/api/User/GetUserByEmail" + "/" + EVENT_ID + "?email=" + Uri.encode(email);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersByEmail response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUsersByEmail", listener), myToken);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    public void getUsersETLByPage(int page, int numeroUtilizadorPorPedido, final Response.Listener listener) {
        final String url = "http://backend.example/api/User/GetUserETLPage" + "?event_id=" + EVENT_ID + "&page=" + page + "&records=" + numeroUtilizadorPorPedido;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest userObj = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUsersETL response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUsersETLByPage", listener), myToken);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    public void getUserETLByIdent(String columnName, String value, final Response.Listener listener) {
        final String url = "http://backend.example/api/User/GetUserETLIdent" + "?event_id=" + EVENT_ID + "&parameter=" + Uri.encode(columnName) + "&valor=" + Uri.encode(value);
        Timber.w(" URL - " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest userObj = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUserETLByIdent response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUserETLByIdent", listener), myToken);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    public void getStatisticsByDistrict(final Response.Listener listener) {

        final String url = "http://backend.example/api/Statistic/GetStatistics" + "?event_id=" + EVENT_ID;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest statistic = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("FIRSTTIMEACCESS", false);
                        editor.apply();

                        ArrayList<String> alPercentage = new ArrayList<>();
                        ArrayList<String> allNames = new ArrayList<>();

                        for (int a = 0; a < response.length(); a++) {
                            try {
                                JSONObject districtObj = response.getJSONObject(a);
                                String dd = districtObj.getString("PERCENTAGE");
                                allNames.add(districtObj.getString("DISTRICT"));
                                alPercentage.add(dd);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        editor = preferences.edit();
                        editor.putString("allPERCENTAGE", alPercentage.toString());
                        editor.putString("allNames", allNames.toString());
                        editor.apply();
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getStatisticsByDistrict", listener), myToken);
                statistic.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(statistic);
            }
        });
    }

}
