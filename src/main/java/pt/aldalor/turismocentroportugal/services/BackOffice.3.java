package pt.aldalor.turismocentroportugal.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.ThemesName;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemPoint;
import pt.aldalor.turismocentroportugal.bd.ItemSubcategory;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.StringRequest;

import timber.log.Timber;

public class BackOffice {

    public static int EVENT_ID = 2102;

    private Context context;
    private App staticInstance;
    private BDHelper db;
    private SharedPreferences preferences;
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    public void getParamById(int param_id, final String preferencesName, final Response.Listener listener, String EVENT_ID) {
        String url = "http://backoffice.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + param_id;

        Timber.e("URL " + url);

        final String finalUrl = url;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ArrayRequest getParamById = new ArrayRequest(finalUrl,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(final JSONArray response) {

                                try {

                                    if (response.length() > 0) {
                                        JSONObject object = response.getJSONObject(0);
                                        BackOffice.this.preferences.edit().putString(preferencesName, object.getString("VALOR_PARAM")).apply();
                                        if (listener != null) {
                                            listener.onResponse(object.getString("VALOR_PARAM"));
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, errorListener("getParamById", listener), (String) response);

                getParamById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamById);
            }
        });
    }

    /**
     * POINTS
     */

    public void getUpdatesAndDeletesPointsByEvent(final int page, final int records, final Response.Listener listener) {

        String date = preferences.getString("pointsData", "2004-02-11T00:00:00.000Z");

        String url = "http://backoffice.example/api/Point/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records;
        final String finalUrl = url;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                StringRequest getUpdatesPointsByEvent = new StringRequest(Request.Method.GET, finalUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String res) {

                                try {
                                    JSONObject response = new JSONObject(res);
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {

                                            JSONObject row = deletes.getJSONObject(i);
                                            BackOffice.this.db.deletePointRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemPoint itempoint = getItemPoint(row);

                                            BackOffice.this.db.createOrUpdateItemPoint(itempoint);
                                            updates.put(i,null);
                                        }
                                    }


                                    if (response.getJSONArray("updates").length() >= records) {
                                        getUpdatesAndDeletesPointsByEvent(page + 1, records, listener);
                                    } else {
                                        String newdate = response.getString("date");
                                        if (newdate != null && !newdate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("pointsData", newdate);
                                            editor.apply();
                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (listener != null) {
                                    listener.onResponse(null);
                                }

                            }
                        }, errorListener("getUpdatesAndDeletesPointsByEvent", listener), (String) response);

                getUpdatesPointsByEvent.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUpdatesPointsByEvent);
            }
        });

    }

    public void getPointById(String id_point, int width, int height, final Response.Listener listener) {
        String url = "http://backoffice.example/api/Point/GetPointById/" + id_point + "?width=" + width + "&height=" + height;

        final String finalUrl = url;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ObjectRequest getPointById = new ObjectRequest(Request.Method.GET, finalUrl,
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {

                            AsyncTask task = new AsyncTask<JSONObject, Void, Void>() {
                                @Override
                                protected Void doInBackground(JSONObject... params) {
                                    JSONObject response = params[0];

                                    try {
                                        ItemPoint itemPoint = getItemPoint(response);
                                        BackOffice.this.db.createOrUpdateItemPoint(itemPoint);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    if (listener != null) {
                                        listener.onResponse(null);
                                    }
                                }
                            };

                            task.execute(new JSONObject[]{response});
                        }
                    }
                }, errorListener("getPointById", listener), (String) response);

                getPointById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getPointById);
            }
        });

    }

    /**
     * EVENT INFORMATION
     */

    public void getUpdatesAndDeletesSubcategory(String onlyImage, String themeUnparsed, final int page, final int records, final Response.Listener listener) {

        ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed) + "SUBCATS"; //Rename Theme

        //Take values from Share Prefs based on Theme
        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");

        String url = "http://backoffice.example/api/EventInfo/GetUpdatesAndDeletesSubcategory/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");
        final String finalUrl = url;

         /*Authentication*/
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                    Log.e("BO", "URL " + finalUrl);

                ObjectRequest getUpdatesSubcategory = new ObjectRequest(Request.Method.GET, finalUrl,
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AsyncTask task = new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];
                                try {

                                    Log.e("BO","Response BO "+response.toString(4));
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {

                                            JSONObject row = deletes.getJSONObject(i);
                                            BackOffice.this.db.deleteSubcategoryRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemSubcategory itemsubcat = getItemSubcategory(row.getJSONObject("subcat"));
                                            itemsubcat.setEvent_id(EVENT_ID + "");
                                            BackOffice.this.db.createOrUpdateItemSubcategory(itemsubcat);
                                            updates.put(i,null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                try {
                                    if (response.getJSONArray("updates").length()<20) {

                                        String themeInfoNewDate = response.getString("date");
                                        if (themeInfoNewDate != null) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(theme, themeInfoNewDate);
                                            editor.apply();
                                        }



                                        if (onlyImage==null) {
                                            getUpdatesAndDeletesGallery(themeUnparsed, 0,20, listener);
                                        } else {
                                            getUpdatesAndDeletesInfo(onlyImage,themeUnparsed, 0,20,listener);
                                        }

                                    }
                                }catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        };
                        task.execute(new JSONObject[]{response});
                        try {
                            if (response.getJSONArray("updates").length() >=20) {
                                getUpdatesAndDeletesSubcategory(onlyImage,theme, page + 1, 20, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getUpdatesAndDeletesSubcategory", listener), (String) response);

                getUpdatesSubcategory.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUpdatesSubcategory);
            }
        });


    }

    public void postAnswerEventInfo(final String category, String subCategoryId, String username, String answer, final Response.Listener listener) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("question_id", subCategoryId);
            obj.put("name", username);
            obj.put("answer", answer);

            obj.put("user_id", preferences.getInt("MYUSERID", -1));
            obj.put("emp_id", 2219);

            Timber.w("empID 2219");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Timber.w("JSON " + obj);

        String url = "http://backoffice.example/api/EventInfo/PostAnswer/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language","pt");
        final String finalUrl = url;
        final JSONObject json = obj;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest getUpdatesSubcategory = new ObjectRequest(Request.Method.POST, finalUrl,
                        json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // No HTTP response (e.g. timeout or no connection)
                        if (error.networkResponse == null) {
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                            return;
                        }
                         String erro = new String(error.networkResponse.data);
                        Timber.e("Erro " + erro);
                        if (error.networkResponse.statusCode==401) {
                            getTokenFromService(listener);
                        }
                        else if (error.networkResponse.statusCode==400) {
                            try {
                                JSONObject j = new JSONObject(erro);
                                Timber.e("Erro " + erro);
                            if (listener != null) {
                                listener.onResponse(j.getString("Message"));
                            }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                            else {
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                        }

                    }
                }, (String) response);

                getUpdatesSubcategory.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUpdatesSubcategory);
            }
        });

    }


    /**
     *
     * USER
     *
     */

    public void postUser(final String name, final String email, final int traced, final Response.Listener listener) {

         final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", 2219);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("TRACED", traced);
            user.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String url = "http://backoffice.example/api/User/PostUser";

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                    ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {

                                final int userID = response.getInt("ROW_ID");
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("MYUSERID", userID);
                                editor.putString("MYUSERNAME", name);
                                editor.putString("MYUSEREMAIL", email);
                                editor.putInt("TRACEVISIBLE", traced);
                                editor.apply();

                                if (listener != null) {
                                    listener.onResponse(null);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Timber.w("postUser response: " + response);

                        }
                    }, errorListener("postUser", listener), (String) response);

                getUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUser);

            }
        });

    }

    public void putUser(final JSONObject traced, final Response.Listener listener) {

        final int userID = preferences.getInt("MYUSERID", -1);

        try {
            traced.put("EMP_ID", 2219);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url  = "http://backoffice.example/api/User/PutUserV2/" +userID;

        Timber.e("URL :  " + url + traced );

        final String finalUrl = url;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getUser = new ObjectRequest(Request.Method.PUT, finalUrl, traced, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("Backoffice","PutUser response");

                        if (!preferences.getString("USER_PROFILE_IMG_TEMP","").equals("")) {
                            preferences.edit().putString("USER_PROFILE_IMG", preferences.getString("USER_PROFILE_IMG_TEMP", "")).apply();
                            preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
                        }

                        listener.onResponse(null);

                    }
                }, errorListener("putUser", listener), (String) response,true);

                getUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUser);
            }
        });


    }

    public void postImageToFiles(final int userID, final String image, final Response.Listener listener) {

        final String url = "http://backoffice.example/api/File/PostImage/"+EVENT_ID+"?name=" + userID + "&emp_id=2219";
        final JSONObject tmp = new JSONObject();
        try {
            tmp.put("image", image);
        }catch (Exception e) {
            e.printStackTrace();
        }
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Timber.e("URL :  " + url  );


                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, tmp, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            preferences.edit().putString("USER_PROFILE_IMG_TEMP",response.getString("image")).apply();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("postImageToFiles", listener), (String) response,true);

                getUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUser);
            }
        });
    }

    /**
     *
     * REGISTER
     *
     */

    public void postUserByRegister(final String name, final String email,final String pass, final int traced,final Response.Listener listener) {

        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", 2219);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("PASS", pass);
            user.put("TRACED", traced);
            user.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String url = "http://backoffice.example/api/User/GetUserByRegister";

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            final int userID = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userID);
                            editor.putString("MYUSERNAME", name);
                            editor.putString("MYUSEREMAIL", email);
                            editor.putString("MYPASSWORD", pass);
                            editor.putInt("TRACEVISIBLE", traced);
                            editor.putInt("FRONTAL", 0);
                            editor.putBoolean("FIRSTTIMEMAP", true);
                            editor.putString("OPTION1",response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2",response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3",response.getString("X_VARCHAR_3"));


                            editor.apply();

                            if (listener != null) {
                                listener.onResponse(userID + "");
                            }

                            if (response.getInt("TRACED") == 0) {

                                JSONArray array = new JSONArray();
                                JSONObject tmp = new JSONObject();
                                tmp.put("friend_id", userID);
                                if (response.getString("PICTURE")!=null && !response.getString("PICTURE").equalsIgnoreCase("null")) tmp.put("PICTURE",response.getString("PICTURE")); else tmp.put("PICTURE", "null");
                                tmp.put("colour","null");


                                Timber.w(" Saving " + tmp);
                                array.put(tmp);
                                putFriends(array, null);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("postUserByRegister", listener), (String) response);

                getUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getUser);

            }
        });

    }

    public void getLoginUser(final String email, String pass, final Response.Listener listener) {



        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("EMAIL", email);
            user.put("PASSWORD", pass);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String url = "http://backoffice.example/api/User/LoginUser";
        Timber.e("LoginWithoutLoggedin "+url);
        Timber.e("LoginWithoutLoggedin email "+ email);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url,
                        user, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            final int userID = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userID);

                            // Keep only the first and last name
                            String[] names = response.getString("NAME").split("\\s+");
                            String first = names[0];
                            if (names.length>1) {
                                first =first +" "+names[names.length-1];
                            }
                            editor.putString("MYUSERNAME", first);
                            editor.putString("OPTION1",response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2",response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3",response.getString("X_VARCHAR_3"));
                            editor.putString("MYUSEREMAIL", email);
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            if (!response.getString("FRONTAL").equals("null")) {
                                editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                            }
                            else {
                                editor.putInt("FRONTAL", 0);
                            }

                            editor.putString("USER_PROFILE_IMG",response.getString("PICTURE"));

                            editor.putBoolean("FIRSTTIMEMAP",true);
                            editor.apply();

                            Timber.w("TRACED "+ preferences.getInt("TRACEVISIBLE", -1));

                            if (preferences.getString("registration_id", null) != null) {
                                getCodesByUser(userID, null);
                            }
                            
                            if (response.getInt("TRACED") == 0) {

                                JSONArray array = new JSONArray();
                                JSONObject tmp = new JSONObject();
                                tmp.put("friend_id", userID);
                                if (response.getString("PICTURE")!=null && !response.getString("PICTURE").equalsIgnoreCase("null")) tmp.put("PICTURE",response.getString("PICTURE")); else tmp.put("PICTURE", "null");
                                tmp.put("colour","null");

                                Timber.w(" Saving " + tmp);
                                array.put(tmp);
                                putFriends(array, null);
                            }

                            if (listener != null) {
                                listener.onResponse(userID + "");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getLoginUser", listener),(String) response);

                staticInstance.addToRequestQueue(getUser);
            }
        });

    }

}
