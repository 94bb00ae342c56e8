package pt.aldalor.turismocentroportugal.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.ThemesName;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemFile360;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;

import timber.log.Timber;

public class BackOffice {

    public static int EVENT_ID = 2102;
    /**
     * Parâmetro "admin" para obter toda a informação do ID
     */
    static final String ADMIN = "?admin=" + BackOffice.FLAG;
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0F);
    private Context context;
    private SharedPreferences preferences;
    private BDHelper db;
    private App staticInstance;


    public void getUpdatesAndDeletesInfo(final String imageOnly, final String themeUnparsed, final int page, final int records, final Response.Listener listener) {
        final ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed);
        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");
        final String url = "http://backend.example/api/EventInfo/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&thumbnailsOnly=" + imageOnly + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);

                final ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Boolean>() {

                            JSONObject response = null;
                            boolean hasChanges = false;

                            @Override
                            protected Boolean doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {


                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        hasChanges = true;
                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar registo existente
                                            db.deleteInfoRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        hasChanges = true;

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemInfo newItem = getItemInfo(row);
                                            db.createOrUpdateItemInfo(newItem);
                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return hasChanges;
                            }

                            @Override
                            protected void onPostExecute(Boolean aVoid) {
                                super.onPostExecute(aVoid);

                                try {
                                    if (response.getJSONArray("updates").length() < 20) {

                                        String themeInfoNewDate = response.getString("date");

                                        if (themeInfoNewDate != null) {

                                            String infoFlag = "get" + theme;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme, themeInfoNewDate);
                                            editor.putBoolean("botao" + theme, false);
                                            editor.apply();
                                        }

                                        if (listener != null) listener.onResponse(hasChanges);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            if (response.getJSONArray("updates").length() >= 20) {
                                getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, page + 1, 20, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getUpdatesAndDeletesInfo", listener), (String) response);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }
        });

    }


    public void postInfo(String title, String description, String image, final Response.Listener listener) {


        final JSONObject object = new JSONObject();

        try {
            object.put("Title", title);
            object.put("Description", description);
            if (image != null) object.put("Image", image);
            object.put("emp_id", 2219);
            object.put("event_id", EVENT_ID);
            object.put("category", "2705");
            object.put("lang", preferences.getString("language", "pt"));

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = "http://backend.example/api/EventInfo/PostInfo";
        Timber.e("URL :  " + url + " " + object);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest objectRequest = new ObjectRequest(Request.Method.POST, "http://backend.example/api/EventInfo/PostInfo", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(null);
                    }
                }, errorListener("postInfo", listener), (String) response, true);

                objectRequest.setRetryPolicy(policy);

                // Add the request to the RequestQueue.
                staticInstance.addToRequestQueue(objectRequest);
            }
        });


    }

    public void getUpdatesAndDeletesGallery(final String theme2, final int page, final int records, final Response.Listener listener) {
        final ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(theme2);

        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");


        final String url = "http://backend.example/api/EventInfo/GetUpdatesAndDeletesGallery/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");


        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);

                final ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            JSONObject response = null;

                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {

                                    JSONArray deletes = response.getJSONArray("deletes");

                                    if (deletes.length() > 0) {

                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar registo existente
                                            db.deleteInfoRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            Log.e("BO", row.toString(4));
                                            ItemInfo newItem = getItemInfo(row);
                                            db.createOrUpdateItemInfo(newItem);
                                            updates.put(i, null);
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

                                    if (response.getJSONArray("updates").length() < 20) {

                                        String themeInfoNewDate = response.getString("date");

                                        if (themeInfoNewDate != null) {

                                            String infoFlag = "get" + theme;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme, themeInfoNewDate);
                                            editor.putBoolean("botao" + theme, false);
                                            editor.apply();
                                        }
                                        if (listener != null) listener.onResponse(null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            if (response.getJSONArray("updates").length() >= 20) {
                                getUpdatesAndDeletesGallery(theme2, page + 1, 20, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getUpdatesAndDeletesInfoGallery", listener), (String) response);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }
        });

    }

    public void getEventInfoById(final String id, final Response.Listener listener) {

        final String url = "http://backend.example/api/EventInfo/GetEventInfoById/" + id + ADMIN;

        Timber.e("getEventInfoById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {


                                    JSONObject response = params[0];
                                    ItemInfo newItem = getItemInfo(response);
                                    db.createOrUpdateItemInfo(newItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (listener != null) listener.onResponse(null);
                            }
                        }.execute(response);


                    }
                }, errorListener("getEventInfoById", listener), (String) response);

                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);

            }
        });


    }


    public void getFilesByTheme(final String themeID, final int page, final int records, final Response.Listener listener) {

        String date = preferences.getString(themeID, "2004-02-11T00:00:00.000Z");

        final String url = "http://backend.example/api/File/GetFileByTheme/" + EVENT_ID + "?date=" + date + "&theme=" + themeID + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);


                final ObjectRequest getFilesByTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            JSONObject response;

                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {


                                    JSONArray deletes = response.getJSONArray("deletes");

                                    if (deletes.length() > 0) {

                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar ficheiro existente
                                            db.deleteFileRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        Timber.e("URL updates" + updates);
                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemFile360 newItem = getItemFile360(row);
                                            db.createOrUpdateItemFile(newItem);
                                            updates.put(i, null);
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

                                    if (response.getJSONArray("updates").length() < 20) {

                                        String fileNewDate = response.getString("date");

                                        if (fileNewDate != null) {

                                            String infoFlag = "get" + themeID;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(themeID, fileNewDate);
                                            editor.putBoolean("botao" + themeID, false);
                                            editor.apply();
                                        }
                                        if (listener != null) listener.onResponse(null);


                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            if (response.getJSONArray("updates").length() >= 20) {
                                getFilesByTheme(themeID, page + 1, 20, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getFilesByTheme", listener), (String) response);

                getFilesByTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFilesByTheme);
            }
        });


    }

    public void getFileById(final String id, final Response.Listener listener) {

        final String url = "http://backend.example/api/File/GetFileById/" + id;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getFileById = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                try {


                                    JSONObject response = params[0];

                                    String id = response.getString("ROW_ID");
                                    ItemFile360 item = db.getFileById(id);

                                    if (item != null) {
                                        String imgBaseFile = "";
                                        if (response.has("FILE"))
                                            imgBaseFile = response.getString("FILE");
                                        if (!imgBaseFile.equals("") && !imgBaseFile.equals("null")) {
                                            byte[] bte = Base64.decode(imgBaseFile, Base64.DEFAULT);
                                            String imgLink = "file360" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImageFile360(imgLink);
                                        }
                                        db.createOrUpdateItemFile(item);

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (listener != null) listener.onResponse(null);
                            }
                        }.execute(response);


                    }
                }, errorListener("getFileById", listener), (String) response);

                getFileById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFileById);

            }
        });


    }

    public void getParamByEvent(final Response.Listener listener) {

        final String url = "http://backend.example/api/Param/GetParamsByEvent/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ArrayRequest getParamByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        if (response != null) {

                            try {
                                for (int i = 0; i != response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    SharedPreferences.Editor editor = preferences.edit();

                                    if (obj.getInt("PARAM_ID") == 6) {
                                        editor.putString("DATA_FIM", obj.getString("DATA_FIM"));
                                    } else if (obj.getInt("PARAM_ID") == 7) {
                                        editor.putString("TIME_GPS", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 8) {
                                        if (obj.getInt("EVENT_ID") == EVENT_ID) {
                                            editor.putString("MAIL_CONTACTO", obj.getString("VALOR_PARAM"));
                                        }
                                    } else if (obj.getInt("PARAM_ID") == 9) {
                                        editor.putString("FACEBOOK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 10) {
                                        editor.putString("PLAYSTORE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 11) {
                                        editor.putString("APPLESTORE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 12) {
                                        editor.putString("NUMERO_CONTACTO", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 13) {
                                        editor.putString("TWITTER", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 14) {
                                        editor.putString("INSTAGRAM", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 15) {
                                        editor.putString("YOUTUBE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 16) {
                                        editor.putString("LINKEDIN", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 20) {
                                        editor.putString("POLL_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 21) {
                                        editor.putString("GOOGLE+", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 22) {
                                        editor.putString("PASSFORUM", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 23) {
                                        editor.putString("SUGESTAOMAIL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 24) {
                                        editor.putString("SATISFACAOMAIL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 25) {
                                        editor.putString("QUIZ_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 31) {
                                        editor.putString("BUS_PACKAGE_NAME", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 32) {
                                        editor.putString("BUS_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 33) {
                                        editor.putString("RAILWAY_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 28) {
                                        editor.putString("Stream_Link", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 29) {
                                        editor.putString("TwitterName", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 38) {
                                        editor.putString("TwitterHashtag", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1044) {
                                        editor.putString("IS_FRIENDS_TRACE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1045) {
                                        editor.putString("YOUTUBE_CHANNEL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1046) {
                                        editor.putString("YOUTUBE_PLAYLIST", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1049) {
                                        editor.putString("RESULTS_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1051) {
                                        editor.putString("NOME_EVENTO", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1047) {
                                        editor.putString("CURRENT_LOCATION", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1052) {
                                        editor.putString("COORDS_COMO_CHEGAR", obj.getString("VALOR_PARAM"));
                                    }

                                    editor.apply();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        if (listener != null) listener.onResponse(null);


                    }

                }, errorListener("getParamByEvent", listener), (String) response);

                getParamByEvent.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamByEvent);

            }
        });


    }


    public void getParamById(final int paramId, final String preferencesName, final Response.Listener listener) {
        final String url = "http://backend.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + paramId;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ArrayRequest getParamById = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            if (response.length() > 0) {
                                JSONObject object = response.getJSONObject(0);

                                preferences.edit().putString(preferencesName, object.getString("VALOR_PARAM")).apply();
                                if (listener != null)
                                    listener.onResponse(object.getString("VALOR_PARAM"));
                            } else {
                                if (listener != null) listener.onResponse("");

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

}
