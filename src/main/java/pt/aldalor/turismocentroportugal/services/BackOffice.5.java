package pt.aldalor.turismocentroportugal.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemCategory;
import pt.aldalor.turismocentroportugal.bd.ItemCategoryTrialRel;
import pt.aldalor.turismocentroportugal.bd.ItemPublicity;
import pt.aldalor.turismocentroportugal.bd.ItemRegisteredUser;
import pt.aldalor.turismocentroportugal.bd.ItemTrial;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;

import timber.log.Timber;

public class BackOffice {

    public static int EVENT_ID = 2102;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault());
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0F);
    private Context context;
    private App staticInstance;
    private SharedPreferences preferences;
    private BDHelper db;


    public void postClicksAndPrintsOfPublicity(final Response.Listener listener) {
        JSONObject obj = new JSONObject();
        JSONArray listOfAllAdds = new JSONArray();
        List<ItemPublicity> items = db.getPublicity();
        final int userId = preferences.getInt("MYUSERID", -1);

        try {
            JSONObject oneAdd = null;

            for (int i = 0; i != items.size(); i++) {
                oneAdd = new JSONObject();
                oneAdd.put("ROW_ID", items.get(i).getId());
                oneAdd.put("PRINTS", items.get(i).getNumberOfPrints());
                oneAdd.put("CLICKS", items.get(i).getNumberOfClicks());
                listOfAllAdds.put(i, oneAdd);
            }

            obj.put("EVENT_ID", EVENT_ID);

            obj.put("USER_ID", userId);

            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lv_dateFormateInUTC = dateFormat.format(new Date());

            obj.put("CREATED", lv_dateFormateInUTC);

            obj.put("PLATFORM", "android");

            obj.put("ADDS", listOfAllAdds);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest postClicksAndPrints = new ObjectRequest(Request.Method.POST, "http://backoffice-api.example/api/Publicity/CountClicksAndImpressions", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        List<ItemPublicity> items = db.getPublicity();

                        // Counters were sent, so they start again from zero
                        for (int i = 0; i != items.size(); i++) {
                            ItemPublicity publicity = items.get(i);
                            publicity.setNumberOfClicks(0);
                            publicity.setNumberOfPrints(0);
                            db.createOrUpdateItemPublicity(publicity);
                        }
                    }

                }, errorListener("postClicksAndPrints", listener), (String) response);
                postClicksAndPrints.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postClicksAndPrints);
            }
        });
    }

    public void getUpdatesAndDeletesPublicityByPage(
            final int width,
            final int page,
            final int records,
            final Response.Listener listener
    ) {

        postClicksAndPrintsOfPublicity(listener);

        String date = this.preferences.getString("pubData", "2004-02-11T00:00:00.000Z");

        final String url = new StringBuilder("http://backoffice-api.example/api/Publicity/GetUpdates/")
                .append(EVENT_ID)
                .append("?date=")
                .append(date)
                .append("&width=")
                .append(width)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records).toString();


        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");

                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deletePublicityRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {

                                            for (int i = 0; i < updates.length(); i++) {

                                                JSONObject item = updates.getJSONObject(i);
                                                ItemPublicity pubItem = getItemPublicity(item);
                                                db.createOrUpdateItemPublicity(pubItem);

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
                                        // A page with fewer than 20 updates is the last one
                                        if (this.response.getJSONArray("updates").length() < 20) {

                                            String pubNewDate = this.response.getString("date");
                                            if (pubNewDate != null && !pubNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("getPub", true);
                                                editor.putInt("ID_LISTA", 0);
                                                editor.putString("pubData", pubNewDate);
                                                editor.apply();
                                            }

                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putBoolean("PUBLICITY", true);
                                            edit.apply();

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getUpdatesAndDeletesPublicityByPage(width, page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getUpdateNewsByDate", listener), (String) response);
                newsUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }

    public void getBackground(String id, String width, String height, final Response.Listener listener) {

        final String url = new StringBuilder("http://backoffice-api.example/api/Backgrounds/GetBackground/")
                .append(id)
                .append("?event_id=")
                .append(EVENT_ID)
                .append("&width=")
                .append(width)
                .append("&height=")
                .append(height).toString();

        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest aNew = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            String id_image = response.getString("id_image");
                            String image = response.getString("image");

                            if (!image.equals("") && !image.equals("null")) {

                                byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                final String imgLink = new StringBuilder("background").append(id_image).append(".jpg").toString();
                                if (isFileName(imgLink)) {
                                    saveImageBytesOnSDCard(bte, imgLink);

                                    SharedPreferences.Editor backgroundBO = preferences.edit();
                                    backgroundBO.putString("backgroundBO", id_image);
                                    backgroundBO.apply();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getBackground", listener), (String) response);
                aNew.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }

    public void getImagesTrialsById(String id, final Response.Listener listener) {

        final String url = new StringBuilder("http://backoffice-api.example/api/Classificacoes/GetImagesTrialById/").append(id).toString();

        Timber.e("getImageTrialById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];

                                try {

                                    String id = response.getString("ROW_ID");
                                    ItemTrial item = db.getItemTrialById(id);

                                    if (item != null) {

                                        String image = response.has("IMAGE") ? response.getString("IMAGE") : "";

                                        if (!image.equals("") && !image.equals("null")) {

                                            byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                            final String imgLink = new StringBuilder("trial").append(id).append(".jpg").toString();
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage(imgLink);
                                            }
                                        }

                                        String image2 = response.has("IMAGE_2") ? response.getString("IMAGE_2") : "";

                                        if (!image2.equals("") && !image2.equals("null")) {

                                            byte[] bte = Base64.decode(image2, Base64.DEFAULT);
                                            final String imgLink = new StringBuilder("trial2").append(id).append(".jpg").toString();
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage2(imgLink);
                                            }
                                        }


                                        db.createOrUpdateItemTrial(item);
                                    }
                                } catch (JSONException e) {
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
                        }.execute(response);
                    }
                }, errorListener("getImagesTrialsById", listener), (String) response);
                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);
            }
        });

    }

    public void getClassificationTrials(int page, int records, final Response.Listener listener) {
        String date = preferences.getString("trialsData", "2004-02-11T00:00:00.000Z");
        final String url = new StringBuilder("http://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesTrials?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest trials = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            Timber.e("URL: " + url);

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");

                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteTrialRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {

                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                ItemTrial newItem = getItemTrial(item);
                                                db.createOrUpdateItemTrial(newItem);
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
                                        if (this.response.getJSONArray("updates").length() < 20) {

                                            String trialNewDate = this.response.getString("date");

                                            if (trialNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("trialsData", trialNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_etapas), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);


                            try {
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassificationTrials(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getClassificationTrials", listener), (String) response);
                trials.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(trials);
            }
        });
    }

    public void getClassificationCategory(int page, int records, final Response.Listener listener) {
        String date = preferences.getString("categoriesData", "2004-02-11T00:00:00.000Z");
        final String url = new StringBuilder("http://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesCategoriesV2?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest categories = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            Timber.e("URL: " + url);

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteCategoryRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                ItemCategory newItem = getItemCategory(item);
                                                db.createOrUpdateItemCategory(newItem);
                                                JSONArray categoriesTrialsArray = item.getJSONArray("trials");
                                                JSONObject categoryTrialRelation;
                                                ItemCategoryTrialRel relation;

                                                for (int j = 0; j < categoriesTrialsArray.length(); j++) {
                                                    categoryTrialRelation = categoriesTrialsArray.getJSONObject(j);
                                                    relation = getItemCategoryTrialRel(newItem.getId(), newItem.getName(), categoryTrialRelation);

                                                    if (db.searchItemCategoryTrialByIds(relation.getCategoryId(), relation.getTrialId())) {
                                                        db.updateCategoryTrialRel(relation);
                                                    } else {
                                                        db.insertCategoryTrialRel(relation);
                                                    }
                                                }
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
                                        if (this.response.getJSONArray("updates").length() < 20) {

                                            String categoryNewDate = this.response.getString("date");
                                            if (categoryNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("categoriesData", categoryNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassificationCategory(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationCategory", listener), (String) response);
                categories.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(categories);
            }
        });
    }

    public void getImageRegisteredUserById(String id, Response.Listener listener) {

        final String url = new StringBuilder("http://backoffice-api.example/api/Classificacoes/GetImageParticipantById/").append(id).toString();

        Timber.e("getImageRegisteredUserById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];
                                ItemRegisteredUser item;
                                String id, image, imgLink;
                                byte[] bte;
                                try {

                                    id = response.getString("ROW_ID");
                                    item = db.getRegisteredUserById(id);

                                    if (item != null) {
                                        image = response.has("IMAGE") ? response.getString("IMAGE") : "";
                                        if (!image.equals("") && !image.equals("null")) {
                                            bte = Base64.decode(image, Base64.DEFAULT);
                                            imgLink = new StringBuilder("registeredUser").append(id).append(".jpg").toString();
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage(imgLink);

                                                db.createOrUpdateItemRegisteredUser(item);
                                            }
                                        }
                                    }


                                } catch (JSONException e) {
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
                        }.execute(response);

                    }
                }, errorListener("getImageRegisteredUserById", listener), (String) response);

                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);
            }
        });
    }

    public void getClassificationRegisteredUsers(int page, int records, final Response.Listener listener) {
        String date = preferences.getString("registeredUsersData", "2004-02-11T00:00:00.000Z");
        final String url = new StringBuilder("http://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesParticipants?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest registeredUsers = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    ItemRegisteredUser newItem;

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteRegisteredUserRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");

                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                newItem = getItemRegisteredUser(item);
                                                db.createOrUpdateItemRegisteredUser(newItem);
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
                                        if (this.response.getJSONArray("updates").length() < 20) {

                                            String registeredUserNewDate = this.response.getString("date");
                                            if (registeredUserNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("registeredUsersData", registeredUserNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_ciclistas), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);


                            try {
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassificationRegisteredUsers(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getClassificationRegisteredUsers", listener), (String) response);
                registeredUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(registeredUsers);
            }
        });
    }

    private static boolean isFileName(String name) {
        return name.equals(new File(name).getName());
    }
}
