/*
 * Builds the suggestion screen and sends it. Photos arrive through onActivityResult and are kept
 * in one bitmap field, which send reads. Permission results retry the same gallery or camera
 * action under the same request codes. A successful reply clears the form.
 */
package pt.aldalor.turismocentroportugal.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * Suggestion form: title, text and an optional photo from the gallery or the camera, sent with
 * BackOffice.postInfo.
 */
public class SuggestionForm extends Fragment {

    private EditText title, text;
    private ImageView photo;
    /**
     * The photo to send, or null when there is none. It is changed only through setPhoto, so the
     * preview always matches what send will upload.
     */
    private Bitmap bitmap;

    /**
     * Requires an INFO_THEME argument; without arguments, getArguments() is null and the view
     * cannot be built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestion_form, container, false);
        Utils.navigationBar(v, getArguments().getString("INFO_THEME"), getActivity());
        title = v.findViewById(R.id.suggestion_title);
        text = v.findViewById(R.id.suggestion_text);
        photo = v.findViewById(R.id.suggestion_photo);
        v.findViewById(R.id.suggestion_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startGallery(SuggestionForm.this);
            }
        });
        v.findViewById(R.id.suggestion_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.takePhoto(SuggestionForm.this);
            }
        });
        v.findViewById(R.id.suggestion_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return v;
    }

    /**
     * Only the two text fields are required. Both values are compared with the empty string
     * exactly, so text made only of spaces counts as filled in.
     */
    private void send() {
        String titleText = title.getText().toString();
        String body = text.getText().toString();
        if (titleText.equals("") || body.equals("")) {
            Toast.makeText(getActivity(), R.string.suggestion_empty, Toast.LENGTH_LONG).show();
            return;
        }
        String image = null;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes the photo as JPEG at quality 80 each time send runs, then Base64 encodes
            // it; the DEFAULT flag inserts line breaks into the encoded text.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            image = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }
        // The reply arrives after the fragment may have been detached, which is why the listener
        // checks isAdded before it uses getActivity().
        App.getInstance().getBO().postInfo(titleText, body, image, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (!isAdded()) return;
                // Only the literal reply "error" counts as a failure; any other reply, null
                // included, is reported as sent and clears the form.
                boolean sent = !"error".equals(response);
                Toast.makeText(getActivity(), sent ? R.string.suggestion_sent : R.string.suggestion_not_sent, Toast.LENGTH_LONG).show();
                if (sent) {
                    title.setText("");
                    text.setText("");
                    setPhoto(null);
                }
            }
        });
    }

    /**
     * Keeps field, preview image and visibility in step: a null bitmap empties the preview and
     * hides it, so no gap is left in the layout.
     */
    private void setPhoto(Bitmap newBitmap) {
        bitmap = newBitmap;
        photo.setImageBitmap(bitmap);
        photo.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without data, leaves the current photo unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // Request code 127 is the gallery, as onRequestPermissionsResult also shows. The chosen
        // content is decoded from its URI, and if it cannot be decoded the photo is cleared.
        if (requestCode == 127) {
            try {
                setPhoto(BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData())));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 122 && data.getExtras() != null) {
            setPhoto((Bitmap) data.getExtras().get("data"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After the permission prompt, the same request code selects which action to retry. If
        // permission is refused, only a message is shown and the photo stays unchanged.
        if (Utils.checkGrantedPermissions(grantResults)) {
            if (requestCode == 127) Utils.startGallery(this);
            else if (requestCode == 122) Utils.takePhoto(this);
        } else {
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }
}
