package pt.aldalor.turismocentroportugal.services;

import android.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.bd.ItemRanking;
import pt.aldalor.turismocentroportugal.bd.ItemRegisteredUser;
import pt.aldalor.turismocentroportugal.bd.ItemSubcategory;
import pt.aldalor.turismocentroportugal.bd.ItemTeam;
import pt.aldalor.turismocentroportugal.bd.ItemTrial;

// Private helpers that turn JSON objects into item records, decoding any embedded
// Base64 images and saving them to storage.
public class BackOffice {

    /**
     * Every key read here goes through getString with no has() check, so a response that lacks any
     * one of these keys throws JSONException and no item is built. Absent-looking values are
     * handled after the read, field by field.
     */
    private ItemInfo getItemInfo (JSONObject obj) throws JSONException {
        // Create new item;
    	ItemInfo newItem = new ItemInfo ();
    	
    	// Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        // Empty text and the text "null" both mean "no value" and leave the field unset. getString
        // turns a JSON null into the text "null", so this one check covers both cases.
        if (! id.equals ("") && ! id.equals ("null"))
        	newItem.setId (id);
        
    	// Title;
    	newItem.setTitle (obj.getString ("TITLE"));
    	
    	// Description;
    	String desc = obj.getString ("TEXT_DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null"))
        	newItem.setDescription (desc);

    	// Url;
        String url = obj.getString ("URL");
        if (! url.equals ("") && ! url.equals ("null"))
        	newItem.setUrl (url);
        
    	// Created;
        String created = obj.getString ("CREATED");
        // Unlike most fields, the creation value is stored exactly as received, including "" or
        // "null".
        newItem.setCreated (created);
        
    	// Order Value;
        String orderValue = obj.getString ("ORDER_VALUE");
        // parseInt accepts only plain decimal integer text within int range, such as "12" or "-3".
        // Values like "12.0", " 12" or "99999999999" throw NumberFormatException, which is
        // unchecked and is not declared by this method.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
        	newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Option 3;
        String option_3 = obj.getString ("OPTION_3");
        if (! option_3.equals ("") && ! option_3.equals ("null")) newItem.setOption_3 (option_3);

        // Option 4;
        String option_4 = obj.getString ("OPTION_4");
        if (! option_4.equals ("") && ! option_4.equals ("null")) newItem.setOption_4 (option_4);

        // Theme;
        newItem.setTheme (obj.getString ("THEME"));

        // Subcategory;
        String subcategory = obj.getString ("SUBCATEGORY");
        if (! subcategory.equals ("") && ! subcategory.equals ("null"))
            newItem.setSubcategory (subcategory);

        // Subcategory Id;
        String subcategoryId = obj.getString ("SUBCATEGORY_ID");
        if (! subcategoryId.equals ("") && ! subcategoryId.equals ("null"))
            newItem.setSubcategory_id (subcategoryId);

        // Images;
    	String image = obj.getString ("IMAGES");
        if (! image.equals ("") && ! image.equals ("null"))
        {
        	// The file name is built from the row id, so ROW_ID "42" is stored as "info42.jpg".
        	// The item keeps only that name, not the bytes. A later item with the same id writes
        	// to the same name.
        	byte [] bte = Base64.decode (image, Base64.DEFAULT);
        	String imgLink = "info" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImageLink (imgLink);
        }

        // Tag;
        String tag_opc = obj.getString ("TAG");
        if (! tag_opc.equals ("") && ! tag_opc.equals ("null")) newItem.setTag (tag_opc);

        // Images Mini;
        String imageMini = obj.getString ("IMAGES_MINI");
        if (! imageMini.equals ("") && ! imageMini.equals ("null"))
        {
        	byte [] bte = Base64.decode (imageMini, Base64.DEFAULT);
        	// The thumbnail uses its own prefix so it does not share a file with the full image.
        	// For id "42" this gives "infoThumb42.jpg".
        	String thumbLink = "infoThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required and throws JSONException when absent. Every other key is optional: a
     * missing key counts as "" and is skipped just like an empty or "null" value.
     */
    private ItemSubcategory getItemSubcategory (JSONObject obj) throws JSONException {
        // Create new item;
        ItemSubcategory newItem = new ItemSubcategory ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        // The has() guard is what makes this key optional. Without it, getString throws on a
        // missing key and the whole subcategory is lost.
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Description;
        String desc = "";
        if (obj.has ("DESC")) desc = obj.getString ("DESC");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Description 2;
        String desc2 = "";
        if (obj.has ("DESC2")) desc2 = obj.getString ("DESC2");
        if (! desc2.equals ("") && ! desc2.equals ("null")) newItem.setDescription2 (desc2);

        // Keywords;
        String keywords = "";
        if (obj.has ("KEYWORDS")) keywords = obj.getString ("KEYWORDS");
        if (! keywords.equals ("") && ! keywords.equals ("null")) newItem.setKeywords (keywords);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setLink (url);

        // Theme;
        String theme = "";
        if (obj.has ("THEME")) theme = obj.getString ("THEME");
        if (! theme.equals ("") && ! theme.equals ("null")) newItem.setTheme (theme);

        // Created;
        String created = "";
        if (obj.has ("CREATED")) created = obj.getString ("CREATED");
        if (! created.equals ("") && ! created.equals ("null")) newItem.setCreated (created);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // The name has the form "stage" + id + ".jpg", for example "stage7.jpg" for ROW_ID
            // "7".
            String imgLink = "stage" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImageLink (imgLink);
        }

        return newItem;
    }

    /**
     * ROW_ID is the only required key. Everything else is read only if present and is skipped when
     * it is empty or "null".
     */
    private ItemTrial getItemTrial (JSONObject obj) throws JSONException {
        // Create new item;
        ItemTrial newItem = new ItemTrial ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Subtitle;
        String subtitle = "";
        if (obj.has ("SUBTITLE")) subtitle = obj.getString ("SUBTITLE");
        if (! subtitle.equals ("") && ! subtitle.equals ("null")) newItem.setSubtitle (subtitle);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // HTML Description;
        String htmlDesc = "";
        if (obj.has ("HTML_DESCRIPTION")) htmlDesc = obj.getString ("HTML_DESCRIPTION");
        if (! htmlDesc.equals ("") && ! htmlDesc.equals ("null"))
            newItem.setHTMLDescription (htmlDesc);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setUrl (url);

        // Video;
        String linkVideo = "";
        if (obj.has ("LINK_VIDEO")) linkVideo = obj.getString ("LINK_VIDEO");
        if (! linkVideo.equals ("") && ! linkVideo.equals ("null")) newItem.setLinkVideo (linkVideo);

        // Order Value;
        String orderValue = "";
        if (obj.has ("ORDER_VALUE")) orderValue = obj.getString ("ORDER_VALUE");
        // The same parseInt rule applies: non-integer text raises NumberFormatException, not
        // JSONException.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
            newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Tag;
        String tag = "";
        if (obj.has ("TAG")) tag = obj.getString ("TAG");
        if (! tag.equals ("") && ! tag.equals ("null")) newItem.setTag (tag);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            // The decoded bytes are written out before the file name is recorded on the item.
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            String imgLink = "stage" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Image 2;
        String image2 = "";
        if (obj.has ("IMAGE_2")) image2 = obj.getString ("IMAGE_2");
        if (! image2.equals ("") && ! image2.equals ("null"))
        {
            byte [] bte = Base64.decode (image2, Base64.DEFAULT);
            // For ROW_ID "7" this is "stage27.jpg". The prefix is "stage2" followed directly by
            // the id.
            String imgLink = "stage2" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            // For ROW_ID "7" the thumbnail file is "stageThumb7.jpg".
            String thumbLink = "stageThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * ROW_ID is required and throws JSONException if it is missing. All other fields, including
     * both images, are optional.
     */
    private ItemRegisteredUser getItemRegisteredUser (JSONObject obj) throws JSONException {
        // Create new item;
        ItemRegisteredUser newItem = new ItemRegisteredUser ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Bib;
        String dorsal = "";
        // The DORSAL and FRONTAL keys map onto the bib and bib-front fields.
        if (obj.has ("DORSAL")) dorsal = obj.getString ("DORSAL");
        if (! dorsal.equals ("") && ! dorsal.equals ("null")) newItem.setDorsal (dorsal);

        // Bib Front;
        String frontal = "";
        if (obj.has ("FRONTAL")) frontal = obj.getString ("FRONTAL");
        if (! frontal.equals ("") && ! frontal.equals ("null")) newItem.setFrontal (frontal);

        // Country Id;
        String countryId = "";
        if (obj.has ("COUNTRY_ID")) countryId = obj.getString ("COUNTRY_ID");
        if (! countryId.equals ("") && ! countryId.equals ("null"))
            newItem.setCountryId (countryId);

        // Country;
        String country = "";
        if (obj.has ("COUNTRY")) country = obj.getString ("COUNTRY");
        if (! country.equals ("") && ! country.equals ("null")) newItem.setCountry (country);

        // Team Id;
        String teamId = "";
        if (obj.has ("TEAM_ID")) teamId = obj.getString ("TEAM_ID");
        if (! teamId.equals ("") && ! teamId.equals ("null")) newItem.setTeamId (teamId);

        // Team;
        String team = "";
        if (obj.has ("TEAM")) team = obj.getString ("TEAM");
        if (! team.equals ("") && ! team.equals ("null")) newItem.setTeam (team);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        // This class uses the setters setOption1/2/3 rather than setOption_1 style, although the
        // JSON keys still use underscores.
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption2 (option_2);

        // Option 3;
        String option3 = "";
        if (obj.has ("OPTION_3")) option3 = obj.getString ("OPTION_3");
        if (! option3.equals ("") && ! option3.equals ("null")) newItem.setOption3 (option3);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // For ROW_ID "15" the files are "registeredUser15.jpg" and
            // "registeredUserThumb15.jpg".
            String imgLink = "registeredUser" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            String thumbLink = "registeredUserThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setImageThumb (thumbLink);
        }

        return newItem;
    }

    /**
     * ROW_ID is required. The other keys are optional and are mapped onto ranking fields whose
     * names differ from the JSON names.
     */
    private ItemRanking getItemRanking (JSONObject obj) throws JSONException {
        // Create new item;
        ItemRanking newItem = new ItemRanking ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null"))
            newItem.setId (id);

        // Category Name;
        String categoryName = "";
        if (obj.has ("CATEGORY_NAME")) categoryName = obj.getString ("CATEGORY_NAME");
        if (! categoryName.equals ("") && ! categoryName.equals ("null"))
            newItem.setCategoryName (categoryName);

        // Category Id;
        String categoryId = "";
        if (obj.has ("CATEGORY_ID")) categoryId = obj.getString ("CATEGORY_ID");
        if (! categoryId.equals ("") && ! categoryId.equals ("null"))
            newItem.setCategoryId (categoryId);

        // Trial Id;
        String trialId = "";
        if (obj.has ("TRIAL_ID")) trialId = obj.getString ("TRIAL_ID");
        if (! trialId.equals ("") && ! trialId.equals ("null")) newItem.setTrialId (trialId);

        // Trial Name;
        String trialName = "";
        if (obj.has ("TRIAL_NAME")) trialName = obj.getString ("TRIAL_NAME");
        if (! trialName.equals ("") && ! trialName.equals ("null")) newItem.setTrialName (trialName);

        // Type;
        String type = "";
        if (obj.has ("TYPE")) type = obj.getString ("TYPE");
        if (! type.equals ("") && ! type.equals ("null")) newItem.setType (type);

        // Classified;
        String classified = "";
        // The participant's name and id are stored as the "classified" fields.
        if (obj.has ("PARTICIPANT_NAME")) classified = obj.getString ("PARTICIPANT_NAME");
        if (! classified.equals ("") && ! classified.equals ("null")) newItem.setClassified (classified);

        // Classified Id;
        String classifiedId = "";
        if (obj.has ("PARTICIPANT_ID")) classifiedId = obj.getString ("PARTICIPANT_ID");
        if (! classifiedId.equals ("") && ! classifiedId.equals ("null"))
            newItem.setClassifiedId (classifiedId);

        // Ranking;
        String rank = "";
        // CLASSIFICATION is the numeric position and must be integer text such as "3". Anything
        // else throws NumberFormatException.
        if (obj.has ("CLASSIFICATION")) rank = obj.getString ("CLASSIFICATION");
        if (! rank.equals ("") && ! rank.equals ("null")) newItem.setRank (Integer.parseInt (rank));

        // Time;
        String time = "";
        if (obj.has ("TIME")) time = obj.getString ("TIME");
        if (! time.equals ("") && ! time.equals ("null")) newItem.setTime (time);

        // Progress;
        String progress = "";
        if (obj.has ("PROGRESS")) progress = obj.getString ("PROGRESS");
        if (! progress.equals ("") && ! progress.equals ("null")) newItem.setProgress (progress);

        // Date;
        String date = "";
        // CLASSIFICATION_DATE is kept as text with no parsing, so any format passes through
        // unchanged.
        if (obj.has ("CLASSIFICATION_DATE")) date = obj.getString ("CLASSIFICATION_DATE");
        if (! date.equals ("") && ! date.equals ("null")) newItem.setDate (date);

        // Option;
        String option = "";
        // The key is "OPTIONS", plural, and it goes into a single option field.
        if (obj.has ("OPTIONS")) option = obj.getString ("OPTIONS");
        if (! option.equals ("") && ! option.equals ("null")) newItem.setOption (option);

        // Team Name;
        String teamName = "";
        if (obj.has ("TEAM_NAME")) teamName = obj.getString ("TEAM_NAME");
        if (! teamName.equals ("") && ! teamName.equals ("null")) newItem.setTeamName (teamName);

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            // Only a thumbnail is saved for rankings, for example "rankingThumb9.jpg" for ROW_ID
            // "9".
            String thumbLink = "rankingThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * ROW_ID is required. All other keys are optional and are skipped when absent, empty or
     * "null".
     */
    private ItemTeam getItemTeam (JSONObject obj) throws JSONException {
        // Create new item;
        ItemTeam newItem = new ItemTeam ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Country Id;
        String countryId = "";
        if (obj.has ("COUNTRY_ID")) countryId = obj.getString ("COUNTRY_ID");
        if (! countryId.equals ("") && ! countryId.equals ("null")) newItem.setCountryId (countryId);

        // Country;
        String country = "";
        if (obj.has ("COUNTRY")) country = obj.getString ("COUNTRY");
        if (! country.equals ("") && ! country.equals ("null")) newItem.setCountry (country);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setUrl (url);

        // Order Value;
        String orderValue = "";
        if (obj.has ("ORDER_VALUE")) orderValue = obj.getString ("ORDER_VALUE");
        // A non-integer ORDER_VALUE throws NumberFormatException out of this method.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
            newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Tag;
        String tag = "";
        if (obj.has ("TAG")) tag = obj.getString ("TAG");
        if (! tag.equals ("") && ! tag.equals ("null")) newItem.setTag (tag);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // For ROW_ID "3" the files are "team3.jpg" and "teamThumb3.jpg".
            String imgLink = "team" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            String thumbLink = "teamThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }
}
