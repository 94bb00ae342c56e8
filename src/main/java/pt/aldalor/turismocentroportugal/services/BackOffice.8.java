package pt.aldalor.turismocentroportugal.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.bd.ItemCategory;
import pt.aldalor.turismocentroportugal.bd.ItemCategoryTrialRel;
import pt.aldalor.turismocentroportugal.bd.ItemCountry;
import pt.aldalor.turismocentroportugal.bd.ItemFile360;
import pt.aldalor.turismocentroportugal.bd.ItemNew;
import pt.aldalor.turismocentroportugal.bd.ItemPoint;
import pt.aldalor.turismocentroportugal.bd.ItemPublicity;

import timber.log.Timber;

/**
 * Turns back-office JSON rows into item objects, writing each embedded Base64 image to a file and
 * storing only that file name on the item. The date formats are static and shared by every
 * instance, so a time zone set on one is seen by all later users.
 */
public class BackOffice {
    /**
     * Parses server timestamps with a 'T' separator. After getItemCalendar has run once, it parses
     * them as UTC.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private Context context;
    private SharedPreferences preferences;

    /**
     * Only ROW_ID is required; every other key may be absent. The JSON value null arrives from
     * getString as the text "null", so both "" and "null" count as unset.
     */
    private ItemCategory getItemCategory(JSONObject item) throws JSONException {
        ItemCategory newItem = new ItemCategory();

        String id = item.getString("ROW_ID");
        if (!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }

        String name;
        if (item.has("NAME")) {
            name = item.getString("NAME");
        } else {
            name = "";
        }
        if (!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        String desc;
        if (item.has("DESCRIPTION")) {
            desc = item.getString("DESCRIPTION");
        } else {
            desc = "";
        }
        if (!desc.equals("") && !desc.equals("null")) {
            newItem.setDescription(desc);
        }

        String orderValue;
        if (item.has("ORDER_VALUE")) {
            orderValue = item.getString("ORDER_VALUE");
        } else {
            orderValue = "";
        }
        if (!orderValue.equals("") && !orderValue.equals("null")) {
            // Integer.parseInt throws an unchecked NumberFormatException for non-numeric text, and
            // it propagates past the JSONException clause.
            newItem.setOrderValue(Integer.parseInt(orderValue));
        }

        String option_1;
        if (item.has("OPTION_1")) {
            option_1 = item.getString("OPTION_1");
        } else {
            option_1 = "";
        }
        if (!option_1.equals("") && !option_1.equals("null")) {
            newItem.setOption_1(option_1);
        }

        String option_2;
        if (item.has("OPTION_2")) {
            option_2 = item.getString("OPTION_2");
        } else {
            option_2 = "";
        }
        if (!option_2.equals("") && !option_2.equals("null")) {
            newItem.setOption_2(option_2);
        }

        String tag;
        if (item.has("TAG")) {
            tag = item.getString("TAG");
        } else {
            tag = "";
        }
        if (!tag.equals("") && !tag.equals("null")) {
            newItem.setTag(tag);
        }

        String image;
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        } else {
            image = "";
        }

        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            // The file name comes from the raw ROW_ID, e.g. "42" gives "category42.jpg". A later
            // row with the same id overwrites that file.
            String imgLink = "category" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImage(imgLink);
        }

        String thumbString;
        if (item.has("IMAGE_THUMB")) {
            thumbString = item.getString("IMAGE_THUMB");
        } else {
            thumbString = "";
        }

        if (!thumbString.equals("") && !thumbString.equals("null")) {
            byte[] imageBytes = Base64.decode(thumbString, Base64.DEFAULT);
            String thumbLink = "categoryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail(thumbLink);
        }
        return newItem;
    }

    /**
     * TRIAL_ID, NAME_TRIAL and ORDER_VALUE are all required; a missing key throws JSONException.
     */
    private ItemCategoryTrialRel getItemCategoryTrialRel(
            String categoryId,
            String categoryName,
            JSONObject item
    ) throws JSONException {
        ItemCategoryTrialRel newItem = new ItemCategoryTrialRel();

        newItem.setCategoryId(categoryId);
        newItem.setCategoryName(categoryName);

        String trialId = item.getString("TRIAL_ID");
        if(!trialId.equals("") && !trialId.equals("null")) {
            newItem.setTrialId(trialId);
        }

        String trialName = item.getString("NAME_TRIAL");
        if(!trialName.equals("") && !trialName.equals("null")) {
            newItem.setTrialName(trialName);
        }

        String orderValue = item.getString("ORDER_VALUE");
        if(!orderValue.equals("") && !orderValue.equals("null")) {
            newItem.setOrderValue(Integer.parseInt(orderValue));
        }

        return newItem;
    }

    /**
     * NAME and IMAGE_THUMB are required, but IMAGE is optional.
     */
    private ItemCountry getItemCountry(JSONObject item) throws JSONException {
        ItemCountry newItem = new ItemCountry();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }
        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        String imageString;
        if (item.has("IMAGE")) {
            imageString = item.getString("IMAGE");
        } else {
            imageString = "";
        }

        if(!imageString.equals("") && !imageString.equals("null")) {
            byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);
            String imgLink = "country" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImage(imgLink);
        }
        String imageMini = item.getString("IMAGE_THUMB");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String thumbLink = "countryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail(thumbLink);
        }
        return newItem;
    }

    /**
     * Every key except IMAGE is required. TAG must be numeric because it is parsed to an int.
     */
    private ItemFile360 getItemFile360(JSONObject item) throws JSONException {
        ItemFile360 newItem = new ItemFile360();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        String extension = item.getString("EXTENSION");
        if(!extension.equals("") && !extension.equals("null")) {
            newItem.setExtension(extension);
        }

        String url = item.getString("LINK");
        if (!url.equals("") && !url.equals("null")) {
            newItem.setUrl(url);
        }

        String location_opc = item.getString("LOCATION");
        if(!location_opc.equals("") && !location_opc.equals("null")) {
            newItem.setLocation_opc(location_opc);
        }

        String title_opc = item.getString("TITLE");
        if(!title_opc.equals("") && !title_opc.equals("null")) {
            newItem.setTitle_opc(title_opc);
        }

        String type = item.getString("TYPE");
        if(!type.equals("") && !type.equals("null")) {
            newItem.setType(type);
        }

        String tag_opc = item.getString("TAG");
        if(!tag_opc.equals("") && !tag_opc.equals("null")) {
            newItem.setTag_opc(Integer.parseInt(tag_opc));
        }

        String description_opc_1 = item.getString("DESCRIPTION_2");
        if(!description_opc_1.equals("") && !description_opc_1.equals("null")) {
            newItem.setDescricao_opc_1(description_opc_1);
        }

        String description_opc_2 = item.getString("DESCRIPTION_3");
        if(!description_opc_2.equals("") && !description_opc_2.equals("null")) {
            newItem.setDescricao_opc_2(description_opc_2);
        }

        String imageString;
        if (item.has("IMAGE")) {
            imageString = item.getString("IMAGE");
        } else {
            imageString = "";
        }

        if (!imageString.equals("") && !imageString.equals("null")) {
            byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);
            // The only image here is stored as the thumbnail, under a "file360Thumb" name.
            String thumbLink = "file360Thumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail_opc(thumbLink);
        }

        return newItem;
    }

    /**
     * Unlike the other parsers, most fields are stored as received, so a JSON null is kept as the
     * text "null". Only the description is filtered.
     */
    private ItemPoint getItemPoint(JSONObject item) throws JSONException {
        // This counter is read once per call and names the IMAGE_THUMB file, so names keep growing
        // across calls and restarts.
        int countInfo = preferences.getInt("COUNT_INFO", 0);

        ItemPoint newItem = new ItemPoint();

        String id = item.getString("ROW_ID");
        String latitude = item.getString("LATITUDE");
        String longitude = item.getString("LONGITUDE");
        String title = item.getString("NOME");
        String description = item.getString("DESCRIPTION");
        String theme = item.getString("THEME_ID");
        String tag_opc = item.getString("TAG");

        String optional_1 = item.getString("OPTION_1");
        String optional_2 = item.getString("OPTION_2");
        String optional_3 = item.getString("OPTION_3");
        String optional_4 = item.getString("OPTION_4");

        if (item.has("IMAGE")) {
            String thumbnail = item.getString("IMAGE");
            if (!thumbnail.equals("") && !thumbnail.equals("null")) {
                byte[] imageBytes = Base64.decode(thumbnail, Base64.DEFAULT);

                Calendar cal = Calendar.getInstance();
                // The current time in milliseconds is part of the name, so every call writes a new
                // file rather than replacing the one for this id.
                String imgLink = "pointthumbnail" + cal.getTimeInMillis() + id +  ".jpg";
                saveImageBytesOnSDCard(imageBytes, imgLink);
                newItem.setThumbnail(imgLink);
            }
        }

        newItem.setLatitude(latitude);
        newItem.setLongitude(longitude);
        newItem.setTheme(theme);
        newItem.setTitle(title);
        newItem.setId(id);

        newItem.setTag_opc(tag_opc);

        newItem.setOptional_1(optional_1);
        newItem.setOptional_2(optional_2);
        newItem.setOptional_3(optional_3);
        newItem.setOptional_4(optional_4);

        if (!description.equals("") && !description.equals("null")) {
            newItem.setDescricao(description);
        }

        // IMAGE_THUMB is required here, even though IMAGE above is optional.
        String image = item.getString("IMAGE_THUMB");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            // With COUNT_INFO at 7 this writes "point7.jpg" and stores 8. apply() saves
            // asynchronously, so the in-memory preference value is already 8 for the next call.
            String imgLink = "point" + countInfo + ".jpg";
            countInfo++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("COUNT_INFO", countInfo);
            editor.apply();

            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImageLink(imgLink);

        }

        // The presence of IMAGE_DETAIL is what marks a row as having detail fields. Once it is
        // present, LINK, DESCRIPTION_2..4, LOCATION and TITLE must all exist or JSONException is
        // thrown.
        if (item.has("IMAGE_DETAIL")) {

            String url = item.getString("LINK");
            String descricao_opc_1 = item.getString("DESCRIPTION_2");
            String descricao_opc_2 = item.getString("DESCRIPTION_3");
            String descricao_opc_3 = item.getString("DESCRIPTION_4");
            String location_opc = item.getString("LOCATION");
            String title_opc = item.getString("TITLE");

            newItem.setUrl(url);
            newItem.setDescricao_opc_1(descricao_opc_1);
            newItem.setDescricao_opc_2(descricao_opc_2);
            newItem.setDescricao_opc_3(descricao_opc_3);
            newItem.setLocation_opc(location_opc);
            newItem.setTitle_opc(title_opc);

            String image_detail = item.getString("IMAGE_DETAIL");
            if (!image_detail.equals("") && !image_detail.equals("null")) {
                byte[] imageBytes = Base64.decode(image_detail, Base64.DEFAULT);

                String imgLink = "pointdetail" + id + ".jpg";
                saveImageBytesOnSDCard(imageBytes, imgLink);
                newItem.setImageLinkOpc(imgLink);

            }
        }
        return newItem;
    }

    /**
     * Same as getItemNew but skips IMAGES. It writes the same "newsThumb<id>.jpg" file, so
     * whichever method runs last for an id owns that file.
     */
    private ItemNew getItemNewWithoutImage(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);
        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);

        String imageMini = item.getString("IMAGES_MINI");
        if (!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);

        } else {
            // Without a thumbnail the item still gets a file name, pointing at a shared default
            // image.
            newItem.setThumbnail("newsDefault.jpg");
        }

        return newItem;
    }

    private ItemNew getItemNew(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);
        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);

        String image = item.getString("IMAGES");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink = "news" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImagelink(imgLink);

        } else {
            newItem.setImagelink("newsDefault.jpg");
        }

        String imageMini = item.getString("IMAGES_MINI");
        if (!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);

        } else {
            newItem.setThumbnail("newsDefault.jpg");
        }
        return newItem;
    }

    private ItemCalendar getItemCalendar(JSONObject item) throws JSONException, ParseException {
        ItemCalendar newItem = new ItemCalendar();
        String id = item.getString("ROW_ID");
        // This sets the zone on the shared static format, so formatMyDate and getItemPublicity
        // parse in UTC from now on as well.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //UTC time
        Date data = dateFormat.parse(item.getString("DATA"));

        newItem.setTitle(item.getString("TITLE"));
        newItem.setId(id);
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setTag(item.getString("TAG"));
        // dayFormat and hourFormat use the device zone, so the stored day and time are local. For
        // example, "T23:30:00" UTC on a UTC+1 device becomes time "00:30", and the stored day
        // moves forward by one.
        newItem.setData(dayFormat.format(data));
        newItem.setTime(hourFormat.format(data));
        newItem.setLocalDetail(item.getString("LOCAL"));
        newItem.setDescriptionDetail(item.getString("DESCRIPTION_2"));
        newItem.setLinkDetail(item.getString("LINK"));

        String image = item.getString("IMAGE");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink = "agenda" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImageDetail(imgLink);
        }

        // IMAGES_THUMB is preferred. IMAGE_THUMB is read only when IMAGES_THUMB is absent or
        // empty; a value of "null" does not fall back.
        String thumbnail;
        if (item.has("IMAGES_THUMB")) {
            thumbnail = item.getString("IMAGES_THUMB");
        } else {
            thumbnail = "";
        }
        if (thumbnail.equals("")) {
            if (item.has("IMAGE_THUMB")) {
                thumbnail = item.getString("IMAGE_THUMB");
            } else {
                thumbnail = "";
            }
        }

        if (!thumbnail.equals("") && !thumbnail.equals("null")) {
            byte[] imageBytes = Base64.decode(thumbnail, Base64.DEFAULT);
            String imgLink = "agendathumb" + id + ".jpg";

            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);
        }
        return newItem;
    }

    /**
     * ROW_ID, URL, PUB_WEIGHT, PUB_ORDER, DATA_INI, DATA_FIM, ACTIVE, PUB_TYPE, PUB_AUTOCLOSE and
     * IMAGES are all required. PUB_ORDER and PUB_AUTOCLOSE must be integers.
     */
    private ItemPublicity getItemPublicity(JSONObject item) throws JSONException, ParseException {
        ItemPublicity pubItem = new ItemPublicity();
        String pubId = item.getString("ROW_ID");
        pubItem.setId(pubId);
        pubItem.setUrl(item.getString("URL"));
        pubItem.setWeight(item.getString("PUB_WEIGHT"));
        pubItem.setOrder(Integer.parseInt(item.getString("PUB_ORDER")));

        if ((item.getString("DATA_INI") != null) && !item.getString("DATA_INI").equals("null") && !item.getString("DATA_INI").equals("")) {
            Date data_inicio = dateFormat.parse(item.getString("DATA_INI"));
            // Only the separator changes: the 'T' form is rewritten as "yyyy-MM-dd HH:mm:ss".
            // Parsing is UTC only if getItemCalendar has already run, but both formats share the
            // same zone only when none was set.
            pubItem.setBeginDate(dateAndTimeFormat.format(data_inicio));
        }

        if ((item.getString("DATA_FIM") != null) && !item.getString("DATA_FIM").equals("null") && !item.getString("DATA_FIM").equals("")) {
            Date data_fim = dateFormat.parse(item.getString("DATA_FIM"));
            pubItem.setEndDate(dateAndTimeFormat.format(data_fim));
        }

        if ((item.getString("ACTIVE") != null) && item.getString("ACTIVE").equals("true")) {
            pubItem.setActive("active");
        } else {
            pubItem.setActive("inactive");
        }

        // Only the exact text "true" selects Interstitial. Anything else, including "null", gives
        // Banner.
        if ((item.getString("PUB_TYPE") != null) && item.getString("PUB_TYPE").equals("true")) {
            pubItem.setType("Interstitial");
        } else {
            pubItem.setType("Banner");
        }
        pubItem.setAutoClose(Integer.parseInt(item.getString("PUB_AUTOCLOSE")));

        String image = item.getString("IMAGES");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink;
            // The file prefix follows the same PUB_TYPE test as the type above, so the name and
            // the type always agree.
            if((item.getString("PUB_TYPE") != null) && item.getString("PUB_TYPE").equals("true")) {
                imgLink = "Interstitial" + pubId + ".jpg";
            } else {
                imgLink = "Banner" + pubId + ".jpg";
            }
            saveImageBytesOnSDCard(imageBytes, imgLink);
            pubItem.setImagelink(imgLink);
        } else {
            pubItem.setImagelink("newsDefault.jpg");
        }
        return pubItem;
    }


    /**
     * The listener always receives a String: either "Email already exist" for a duplicate
     * registration, or "error" for any other failure. It is called exactly once, or not at all
     * when null.
     */
    private Response.ErrorListener errorListener(final String method, final Response.Listener listener) {
        Response.ErrorListener response = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean handledError = false;
                if (error.networkResponse != null) {
                    Timber.e(method + " error status code: " + error.networkResponse.statusCode);
                    try {
                        String errorString = new String(error.networkResponse.data, "UTF-8");
                        Timber.e("error data: " + errorString);
                        // A duplicate email on registration is passed on as its own result instead
                        // of the generic "error", so the caller can tell the two apart.
                        if (method.equals("postUserByRegister") &&
                                errorString.contains("Email already exist") &&
                                listener != null) {
                            listener.onResponse("Email already exist");
                            handledError = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    NetworkResponse response = error.networkResponse;
                    Map<String, String> headers = response.headers;
                    Collection<String> headerValues = headers.values();
                    for (String headerValue : headerValues) {
                        Timber.e(method + " error: " + headerValue);
                    }
                    Timber.e("ERROR: " + error.getMessage());

                    // On 401 a new token is requested with a null callback. The failed request is
                    // not retried here, and the listener still gets "error".
                    if (error.networkResponse.statusCode == 401) {
                        getTokenFromService(null);
                    }
                }
                Timber.e(method + " error status deu null");
                if (listener != null && !handledError) {
                    listener.onResponse("error");
                }
            }
        };
        return response;
    }

    /**
     * Writes to the app's internal files directory and replaces any existing file with the same
     * name. An IOException is only printed, so callers set the file name on the item even if the
     * write failed.
     */
    public void saveImageBytesOnSDCard(byte[] buffer, String filename) {
        try {
            File outFile = new File(context.getFilesDir(), filename);
            OutputStream out = new FileOutputStream(outFile);
            out.write(buffer);

            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the shared dateFormat, so the result depends on whether getItemCalendar has already
     * switched it to UTC.
     */
    public Date formatMyDate(String dateString) throws ParseException {
        return dateFormat.parse(dateString);
    }

    public String formatMyHour(long time) {
        Date date = new Date(time);
        return hourFormat.format(date);
    }

    /**
     * Matches on the fully qualified class name against every running service the system reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
