package pt.aldalor.turismocentroportugal.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemBeacon;
import pt.aldalor.turismocentroportugal.bd.ItemCountry;
import pt.aldalor.turismocentroportugal.bd.ItemRanking;
import pt.aldalor.turismocentroportugal.bd.ItemTeam;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.StringRequest;
import pt.aldalor.turismocentroportugal.socialNetworks.facebook.IFacebook;

import timber.log.Timber;

public class BackOffice
{
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
   public static int EVENT_ID = 2102;
   private App staticInstance;
   private Context context;
   private BDHelper db;
   private SharedPreferences preferences;
   private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0f);

   public void getImageTeamById(String id, final Response.Listener listener) {
      final String url = "http://backoffice.example/api/Classificacoes/GetImageTeamById/" + id;
      Timber.e("getImageTeamById " + url);
      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {

            ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {

                  new AsyncTask<JSONObject, Void, Void>() {
                     @Override
                     protected Void doInBackground( JSONObject... params) {
                        JSONObject response = params[0];
                        try {
                           String id = response.getString("ROW_ID");
                           ItemTeam item = db.getTeamById(id);

                           if (item != null) {
                              String string = "";
                              if (response.has("IMAGE"))
                                 string = response.getString("IMAGE");

                              if (!string.equals("") && !string.equals("null")) {
                                 byte[] bte = Base64.decode(string, 0);

                                 String imgLink = "team" + id + ".jpg";
                                 saveImageBytesOnSDCard(bte, imgLink);
                                 item.setImage(imgLink);
                                 db.createOrUpdateItemTeam(item);
                              }
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                        return null;
                     }

                     @Override
                     protected void onPostExecute( Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (listener != null)
                           listener.onResponse(null);
                     }
                  }.execute(response);
               }
            }, BackOffice.this.errorListener("getImageTeamById", listener), (String) o);
            staticInstance.addToRequestQueue(eventTheme);
         }
      });
   }

   public void getClassificationTeams(final int page, final int records, final Response.Listener listener) {
      String date = preferences.getString("teamsData", "2004-02-11T00:00:00.000Z");

      final String url = "http://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesTeams?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");


      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {

            ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  Timber.e("URL: " + url);
                  if (response != null) {
                     new AsyncTask<JSONObject, Void, Void>() {
                        JSONObject response;

                        @Override
                        protected Void doInBackground( JSONObject... params) {
                           response = params[0];
                           try {
                              JSONArray deletes = response.getJSONArray("deletes");

                              if (deletes.length() > 0) {
                                 for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject item = deletes.getJSONObject(i);
                                    db.deleteTeamRow(item.getString("DELETED_ROW_ID"));
                                 }
                              }

                              JSONArray updates = response.getJSONArray("updates");
                              if (updates.length() > 0) {
                                 for (int i = 0; i < updates.length(); i++) {
                                    JSONObject item = updates.getJSONObject(i);
                                    ItemTeam newItem = getItemTeam(item);
                                    db.createOrUpdateItemTeam(newItem);
                                    updates.put(i, null);
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           return null;
                        }

                        @Override
                        protected void onPostExecute( Void aVoid) {
                           super.onPostExecute(aVoid);
                           try {
                              if (response.getJSONArray("updates").length() < 20) {
                                 String teamNewDate = response.getString("date");
                                 if (teamNewDate != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("teamsData", teamNewDate);
                                    editor.putBoolean("botao" + context.getString(R.string.menu_equipas), false);
                                    editor.apply();
                                 }
                                 if (listener != null)
                                    listener.onResponse(null);
                              }
                           } catch (JSONException e) {
                              e.printStackTrace();
                           }
                        }
                     }.execute(response);

                     try {


                        if (response.getJSONArray("updates").length() >= 20) {
                           BackOffice.this.getClassificationTeams(page + 1, 20, listener);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }, BackOffice.this.errorListener("getClassificationTeams", listener), (String) o);
            teams.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(teams);
         }
      });
   }

   public void getClassifications(final int page, final int records, final Response.Listener listener) {

      String dateBefore = preferences.getString("classificationsData", "2004-02-11T00:00:00.000Z");
      String date = dateBefore;
      try {

         // Query from 10 seconds before the last stored sync date
         Date dataD = dateFormat.parse(dateBefore);
         dataD.setTime(dataD.getTime() - 10000);
         date = dateFormat.format(dataD);

      } catch (ParseException e) {
         e.printStackTrace();
      }

      final String url = "http://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesClassifications?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {

            ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  if (response != null) {
                     Timber.e("URL: " + url);
                     new AsyncTask<JSONObject, Void, Void>() {
                        JSONObject response;

                        @Override
                        protected Void doInBackground( JSONObject... params) {
                           response = params[0];
                           try {
                              JSONArray deletes = response.getJSONArray("deletes");

                              if (deletes.length() > 0)
                                 for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject item = deletes.getJSONObject(i);
                                    db.deleteRankingRow(item.getString("DELETED_ROW_ID"));
                                 }

                              JSONArray updates = response.getJSONArray("updates");
                              if (updates.length() > 0) {
                                 for (int i = 0; i < updates.length(); i++) {
                                    JSONObject item = updates.getJSONObject(i);
                                    ItemRanking newItem = getItemRanking(item);
                                    db.createOrUpdateItemRanking(newItem);
                                    updates.put(i, null);
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           return null;
                        }

                        @Override
                        protected void onPostExecute( Void aVoid) {
                           super.onPostExecute(aVoid);
                           try {
                              if (response.getJSONArray("updates").length() < 20) {
                                 String classificationsNewDate = response.getString("date");
                                 if (classificationsNewDate != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("classificationsData", classificationsNewDate);
                                    editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                    editor.apply();
                                 }
                                 if (listener != null)
                                    listener.onResponse(null);
                              }
                           } catch (JSONException e) {
                              e.printStackTrace();
                           }
                        }
                     }.execute(response);

                     try {
                        if (response.getJSONArray("updates").length() >= 20) {
                           BackOffice.this.getClassifications(page + 1, 20, listener);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }, BackOffice.this.errorListener("getClassifications", listener), (String) o);

            teams.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(teams);
         }
      });
   }

   public void getClassificationCountries(final int page, final int records, final Response.Listener listener) {
      String date = preferences.getString("countrisData", "2004-02-11T00:00:00.000Z");
      final String url = "http://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesCountries?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {

            ObjectRequest countries = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  Timber.e("URL: " + url);

                  new AsyncTask<JSONObject, Void, Void>() {
                     JSONObject response;

                     @Override
                     protected Void doInBackground( JSONObject... params) {
                        response = params[0];
                        try {
                           JSONArray deletes = response.getJSONArray("deletes");

                           if (deletes.length() > 0) {
                              for (int i = 0; i < deletes.length(); i++) {
                                 JSONObject item = deletes.getJSONObject(i);
                                 db.deleteCountryRow(item.getString("DELETED_ROW_ID"));
                              }
                           }

                           JSONArray updates = response.getJSONArray("updates");
                           if (updates.length() > 0) {
                              for (int i = 0; i < updates.length(); i++) {
                                 JSONObject item = updates.getJSONObject(i);
                                 ItemCountry newItem = getItemCountry(item);
                                 db.createOrUpdateItemCountry(newItem);
                                 updates.put(i, null);
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        return null;
                     }

                     @Override
                     protected void onPostExecute( Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                           if (response.getJSONArray("updates").length() < 20) {
                              String countryNewDate = response.getString("date");
                              if (countryNewDate != null) {
                                 SharedPreferences.Editor editor = preferences.edit();
                                 editor.putString("countrisData", countryNewDate);
                                 editor.putBoolean("botaocountrisData", false);
                                 editor.apply();
                              }
                              if (listener != null)
                                 listener.onResponse(null);
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }
                  }.execute(response);

                  try {

                     if (response.getJSONArray("updates").length() >= 20) {
                        BackOffice.this.getClassificationCountries(page + 1, 20, listener);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, BackOffice.this.errorListener("getClassificationCountries", listener), (String) o);
            countries.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(countries);
         }
      });
   }

   public void getEventInfoByThemeAndPage(final String theme, final int page, final int records, final Response.Listener listener) {

      String url = "http://backoffice.example/api/EventInfo/GetEventInfoByPageAndTheme/" + EVENT_ID + "?page=" + page + "&records=" + records + "&theme=" + theme;
      Timber.w("getEventInfoByThemeAndPage :  " + url);
      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {

            ArrayRequest infoByPage = new ArrayRequest(url, new Response.Listener<JSONArray>() {
               @Override
               public void onResponse( final JSONArray response) {
                  if (listener != null)
                     listener.onResponse(response);
               }
            }, BackOffice.this.errorListener("getEventInfoByThemeAndPage", listener), (String) o);
            infoByPage.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(infoByPage);
         }
      });
   }

   public void getFacebookFeed(final boolean isUpdate, String url, String fb, final IFacebook iFacebook) {

      url = url == null ?
              "https://graph.facebook.com/" + fb + "/feed?access_token=YOUR_APP_ID|YOUR_APP_SECRET&limit=20&fields=type,name,message,picture,link,from,description,created_time,object_id,source"
              : url;
      final String finalUrl = url;
      StringRequest faceFeed = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);
               // Log the URL without its query string, which holds the access token
               Timber.w(finalUrl.split("\\?")[0]);
               iFacebook.getFacebookFeed(isUpdate, response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, BackOffice.this.errorListener("getFacebookFeed", iFacebook), null);
      faceFeed.setRetryPolicy(policy);
      staticInstance.addToRequestQueue(faceFeed);
   }

   public void getFacebookProfilePicture(final String fb, final IFacebook iFacebook) {

      String url = "https://graph.facebook.com/" + fb + "/picture?access_token=YOUR_APP_ID|YOUR_APP_SECRET&redirect=false";

      StringRequest faceProfilePicture = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);

               iFacebook.getFacebookProfilePicture(response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, BackOffice.this.errorListener("getFacebookProfilePicture", iFacebook), null);
      faceProfilePicture.setRetryPolicy(policy);
      staticInstance.addToRequestQueue(faceProfilePicture);
   }

   public void getFacebookPostsPictures(final int i, final String objectId, final IFacebook iFacebook) {

      String url = "https://graph.facebook.com/" + objectId + "?access_token=YOUR_APP_ID|YOUR_APP_SECRET&redirect=false&fields=source";

      StringRequest facePostPicture = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);

               iFacebook.saveFacebookPostsPictures(i, response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, BackOffice.this.errorListener("getFacebookPostsPictures", iFacebook), null);
      facePostPicture.setRetryPolicy(policy);
      staticInstance.addToRequestQueue(facePostPicture);
   }

   public void getAllInfosFirstTime() {


      String[] themes = new String[]{"Parceiros", "Posicoes", "Informacoes", "Contactos", "Selfies", "Loja", "Live"};

      for (int i = 0; i != themes.length; i++) {

         String infoTheme = themes[i];

         if (infoTheme.equalsIgnoreCase("Selfies") || infoTheme.equalsIgnoreCase("Parceiros") || infoTheme.equalsIgnoreCase("Informacoes") || infoTheme.equalsIgnoreCase("Contactos"))
            getUpdatesAndDeletesInfo("false", infoTheme, 0, 20, null);
         else
            getUpdatesAndDeletesInfo("true", infoTheme, 0, 20, null);
      }
   }

   public void postTestimonyEventInfo(final String category, final String username, final String testimony, final String testimony_video_url, final Response.Listener listener) {
      JSONObject json = new JSONObject();
      try {
         json.put("name", username);
         json.put("testimony", testimony);
         json.put("url", testimony_video_url);
         json.put("user_id", preferences.getInt("MYUSERID", -1));
         json.put("emp_id", 2219);
         Timber.w("empID 2219");
      } catch (JSONException e) {
         e.printStackTrace();
         return;
      }
      Timber.w("JSON " + json);
      final String url = "http://backoffice.example/api/EventInfo/PostTestimony/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {
            ObjectRequest testimonyReq = new ObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( JSONObject response) {

                  try {

                     if (listener != null)
                        listener.onResponse(null);

                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse( VolleyError error) {
                  if (error.networkResponse != null) {
                     String erro = new String(error.networkResponse.data);
                     Timber.e("Erro " + erro);
                     if (error.networkResponse.statusCode == 401) {
                        getTokenFromService(listener);
                        if (listener != null)
                           listener.onResponse(null);
                     } else if (error.networkResponse.statusCode == 400) {
                        try {
                           JSONObject jsonError = new JSONObject(erro);
                           Timber.e("Erro " + erro);
                           if (listener != null)
                              listener.onResponse(jsonError.getString("Message"));
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     } else {
                        if (listener != null)
                           listener.onResponse(null);
                     }
                  }
               }
            }, (String) o);
            testimonyReq.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(testimonyReq);
         }
      });
   }

   public void postNewPassword(final String pass, final Response.Listener listener) {
      JSONObject json = new JSONObject();
      try {
         json.put("pass", pass);
         json.put("userId", preferences.getInt("MYUSERID", -1));
         json.put("empId", 2219);
      } catch (JSONException e) {
         e.printStackTrace();
         return;
      }

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object o) {
            ObjectRequest newPass = new ObjectRequest(Request.Method.POST, "http://backoffice.example/api/User/ChangePassword", json, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( JSONObject response) {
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
               public void onErrorResponse( VolleyError error) {
                  if (error.networkResponse != null) {
                     String erro = new String(error.networkResponse.data);
                     Timber.e("Erro " + erro);
                  }
               }
            }, (String) o);
            newPass.setRetryPolicy(BackOffice.this.policy);

            staticInstance.addToRequestQueue(newPass);
         }
      });
   }

   private ItemBeacon getItemBeacon( JSONObject item) throws JSONException {
      return new ItemBeacon(item.getString("UUID").toUpperCase(), item.getString("NAME"), item.getString("MINOR"), item.getString("MAJOR"), item.getString("OPTION1"), item.getString("OPTION2"), item.getString("OPTION3"), item.getString("OPTION4"), item.getString("INFOID"), null);
   }

}
