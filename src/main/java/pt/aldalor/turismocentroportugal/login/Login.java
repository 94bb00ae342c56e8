/*
 * Runs the profile screen in one of two modes, chosen in onCreateView by whether the MYUSERNAME
 * preference is empty. With no name stored it shows the login screen: Google and Facebook sign-in,
 * plus email and password login and registration dialogs. Each sign-in path writes identity values
 * to the shared preferences and posts to BO, and the fragment itself receives the reply in
 * onResponse. A successful reply calls updateLayout, which detaches and reattaches the fragment so
 * onCreateView runs again and picks the profile layout. That layout fills its fields from the
 * preferences and draws a vCard QR code; the edit button's tag switches it between viewing and
 * editing, with the EDITING_PROFILE preference shared between editInfo, goBack and the photo
 * picker.
 */
package pt.aldalor.turismocentroportugal.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.linkedin.platform.LISessionManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.Networking;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.map.TraceService;
import pt.aldalor.turismocentroportugal.qrreader.QRreader;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import timber.log.Timber;

/**
 * Passed as the Volley listener to BO for credential login, registration and social-network login,
 * so the replies to all three requests reach the same onResponse. Google API connection failures
 * are only logged.
 */
public class Login extends Fragment implements GoogleApiClient.OnConnectionFailedListener, Response.Listener {

    private static final String TAG = "LINKEDIN";
    /**
     * Request code that onActivityResult uses to recognise the Google sign-in activity's result
     * and hand it to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built in onCreate, connected in onStart and disconnected in onDestroy; sign-in, silent
     * sign-in and sign-out all go through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Both the login and the register dialog reassign these form fields, so they always refer to
     * the views of the dialog opened most recently; only the register dialog sets the name fields.
     */
    private EditText formName;
    private EditText formEmail;
    private EditText formPass;
    private TextView formTextName;
    private TextView formTextEmail;
    private TextView formTextPass;
    /**
     * Error label of the open dialog; submitLogin and submitForm write their validation messages
     * into it.
     */
    private TextView error;
    private SharedPreferences preferences;
    private CallbackManager callbackManager;
    private BackOffice BO;
    /**
     * Either the login or the logged-in layout, depending on the branch taken in onCreateView;
     * editInfo, goBack and getImageLinkFromBO look up profile views in it, so they expect the
     * logged-in layout.
     */
    private View rootView;
    /**
     * Kept in a field so that onResponse can close the registration dialog once the server accepts
     * the request.
     */
    private Dialog registerDialog;


    /**
     * Shared wait spinner: each submit path creates a new one, and the error, duplicate-email and
     * success paths dismiss it. It is null-checked because the cancel listener and the user lookup
     * callback set it to null.
     */
    private ProgressDialog progress;
    private ImageLoader imageLoader;
    /**
     * Display options for profile photos: rounded corners, memory and disk caching, and a
     * placeholder image if loading fails.
     */
    private DisplayImageOptions optionsRounded;
    // The preferences keep their listeners only weakly, so the profile photo's one is held here.
    private SharedPreferences.OnSharedPreferenceChangeListener photoListener;


    private static final String PACKAGE = "pt.aldalor.turismocentroportugal";

    /**
     * Picture sent with a social login when the Google account has no photo or the Facebook
     * picture lookup fails.
     */
    private static final String DEFAULT_IMAGE = "https://cdn.example/filesevent/2040_3030_orig.png";

    /**
     * Runs before onCreateView, so the preferences, BO, the Facebook callback manager, the Google
     * client and the image loader all exist by the time the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Facebook login results only reach the registered FacebookCallback once onActivityResult
        // passes them to this manager.
        callbackManager = CallbackManager.Factory.create();
        preferences = App.getInstance().getPreferences();
        BO = App.getInstance().getBO();

        // Email and profile scopes are requested so that handleSignInResult can read the display
        // name, email and photo URL from the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        imageLoader = ImageLoader.getInstance();
        // Initialises the shared ImageLoader singleton with default settings for this activity
        // before any displayImage call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        // RGB_565 stores each pixel in 2 bytes instead of 4, which halves the memory of the
        // decoded photos; the rounded displayer is given a radius of 50.
        optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.photo_placeholder)
                .build();
    }


    @Override
    public void onResponse(Object response) {
        if (response.equals("error")) {
            gotError();
        } else if (response.equals("Email already exist")) {
            // The spinner is dismissed here because the duplicate-email path shows a plain dialog,
            // not the error dialog whose OK button dismisses it.
            if (progress != null) progress.dismiss();
            if (isAdded()) Utils.showDialog(getActivity(), getString(R.string.login_error_mailexits), Utils.DO_NOTHING);
        } else {
            Timber.w("O id que retorna depois de me registar  : " + response);
            SharedPreferences.Editor editor = preferences.edit();
            // Marks the user as registered; Logout sets this back to false.
            editor.putBoolean("REGISTADO", true);
            editor.apply();
            if (progress != null) progress.dismiss();
            if (registerDialog != null) registerDialog.dismiss();
            // Rebuilds the fragment's view so onCreateView picks its layout again from the
            // preferences that are now stored.
            updateLayout();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onStart.
        mGoogleApiClient.disconnect();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A non-empty MYUSERNAME is the sign that a user is logged in; Logout removes the key, so
        // the login layout returns after logout.
        if (!preferences.getString("MYUSERNAME", "").equals("")) {
            rootView = inflater.inflate(R.layout.loggedin, container, false);

            // The spinner stays up until the user lookup answers; cancelling it also leaves the
            // screen through the activity's back action.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.show();
            progress.setContentView(R.layout.wait);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    getActivity().onBackPressed();
                }
            });

            // The content of the reply isn't read here. The callback dismisses the spinner and
            // fills the profile views from the preferences, but only while the fragment is still
            // attached, because the reply can arrive after the user has left.
            BO.getUsersById(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    if (isAdded()) {
                        setLoggedInLayout(rootView);
                    }
                }
            });

        } else {
            // Login screen: custom login and register buttons, Google and Facebook buttons.
            rootView = inflater.inflate(R.layout.login, container, false);
            setLayout(rootView);

            RelativeLayout signInButton = rootView.findViewById(R.id.sign_in_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signInWithGoogle();
                }
            });

            RelativeLayout facebook = rootView.findViewById(R.id.login_button);
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the public_profile and email read permissions. The result returns
                    // through onActivityResult to callbackManager and then to the callback
                    // registered below.
                    LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList("public_profile", "email"));
                }
            });

            // The callback is registered each time the login layout is built, and is tied to this
            // fragment's callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A Graph "me" request for the id, name and email fields set below; its
                    // callback stores the user's identity and then fetches the profile picture.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    try {
                                        String id = object.getString("id");
                                        String name = object.getString("name");
                                        String email;

                                        // The email field is absent when the user withholds that
                                        // permission, so an address is built from the Facebook id
                                        // instead.
                                        if (object.has("email"))
                                            email = object.getString("email");
                                        else
                                            email = id.trim() + "@facebook.com";

                                        if (null != name) {
                                            // Name and email go into the preferences before the
                                            // back-office call, so that after a successful reply
                                            // updateLayout finds MYUSERNAME set and shows the
                                            // profile.
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("MYUSERNAME", name);
                                            if (null != email)
                                                editor.putString("MYUSEREMAIL", email);
                                            editor.apply();
                                        }

                                        try {
                                            // redirect=false makes the Graph picture endpoint
                                            // answer with JSON holding data.url instead of the
                                            // image bytes. GetUserPictureLink reads that URL and
                                            // then submits the social login.
                                            new GetUserPictureLink().execute(new String[]{name, email, new URL("http://graph.facebook.com/" + id + "/picture?type=large&redirect=false").toString()});
                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                            // If the URL cannot be built, the login is still
                                            // submitted, with the default picture.
                                            submitLoginSN(name, email, DEFAULT_IMAGE);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Restricts the Graph response to the three fields read in onCompleted.
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    Toast.makeText(getContext(), "Connection error. Please try again.", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            });
        }

        // Navigation bar title and background are set for both layouts.
        Utils.navigationBar(rootView, getString(R.string.menu_seu_perfil), getActivity());
        Utils.changeBackground(rootView.findViewById(R.id.background_main), MainActivity.getCurrentFile());

        return rootView;
    }

    /**
     * Clears every stored identity and profile key, stops the trace service, ends the Facebook,
     * Google and LinkedIn sessions, and then rebuilds the view. Because MYUSERNAME is now removed,
     * the rebuild shows the login layout.
     */
    private void Logout() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("LOGIN");
        // REGISTADO is set to false rather than removed, so readers of the key see an explicit
        // value.
        editor.putBoolean("REGISTADO", false);
        editor.remove("MYUSERNAME");
        editor.remove("MYPASSWORD");
        editor.remove("MYUSERID");
        editor.remove("MYUSEREMAIL");
        editor.remove("TRACEVISIBLE");
        editor.remove("USER_PROFILE_IMG");
        editor.remove("USER_PROFILE_IMG_TEMP");
        // Kept in step with the stopService call below, so the preferences no longer report the
        // trace service as running.
        editor.putBoolean("inService", false);
        editor.apply();
        getActivity().stopService(new Intent(getActivity(), TraceService.class));

        if (null != LoginManager.getInstance())
            LoginManager.getInstance().logOut();

        // The Google sign-out goes through mGoogleApiClient, whose result callback ignores the
        // status.
        signOut();

        LISessionManager.getInstance(getContext()).clearSession();

        Toast.makeText(getActivity(), getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show();

        // updateLayout only acts while the fragment is attached, so a logout from a detached
        // fragment clears state without redrawing.
        updateLayout();
    }

    /**
     * Detaching and reattaching the same fragment destroys and recreates its view, so onCreateView
     * runs again and reads the preferences afresh. This only happens when the fragment shown in
     * layout_main is a Login. EDITING_PROFILE is reset first so the new view starts in view mode.
     */
    private void updateLayout() {

        if (isAdded()) {
            preferences.edit().putBoolean("EDITING_PROFILE", false).apply();
            Fragment currentFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_main);
            if (currentFrag instanceof Login) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .detach(currentFrag)
                        .attach(currentFrag)
                        .commit();
            }
        }
    }

    /**
     * Encodes content as a QR BitMatrix sized 130dp square, then maps each module to a black or
     * white pixel. It returns null when the encoder rejects the input with
     * IllegalArgumentException, and leaves WriterException to the callers, which print it.
     */
    private Bitmap createQRCode(String content) throws WriterException {
        Bitmap bitmap = null;
        BitMatrix result = null;
        try {
            result = new MultiFormatWriter().encode(content,
                    BarcodeFormat.QR_CODE, Utils.dpToPx(getContext(), 130), Utils.dpToPx(getContext(), 130), null);

        } catch (IllegalArgumentException iae) {
            return bitmap;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major buffer: the pixel at column x of row y sits at y*w + x. For example, with w =
        // 390 (130dp at density 3), the point (5, 2) is index 785.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; ++y) {
            int offset = y * w;
            for (int x = 0; x < w; ++x) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps full black and white for the scanner.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, Utils.dpToPx(getContext(), 130), 0, 0, w, h);
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Utils.checkGrantedPermissions(grantResults)) {
            switch (requestCode) {
                case 122: // camera permission request
                    dispatchTakePictureIntent();
                    break;
                case 129: // QR code reader permission request
                    startQRCode();
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the logged-in layout from the preferences, wires its four buttons, loads the profile
     * photo into both photo views, and draws a vCard QR code. It also registers a preference
     * listener that reloads the photo when USER_PROFILE_IMG changes.
     */
    private void setLoggedInLayout(View view) {
        // MYUSERID defaults to -1 when no id has been stored.
        Log.v("UserId", preferences.getInt("MYUSERID", -1) + " a");


        Button logout = view.findViewById(R.id.logout);
        Button editInfo = view.findViewById(R.id.editInfo);
        Button networking = view.findViewById(R.id.networking);
        Button qrcode = view.findViewById(R.id.qrcode);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logout();
            }
        });

        editInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is only offered while online, because saving depends on BO.putUser.
                if (Utils.isOnline(getActivity())) {
                    editInfo(v);
                } else {
                    Utils.showDialog(getActivity(), getString(R.string.no_internet), Utils.DO_NOTHING);
                }
            }
        });

        networking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).performTransaction(new Networking());
            }
        });

        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQRCode();
            }
        });
        TextView traceStatus = view.findViewById(R.id.traceStatus);
        Switch traceEdit = view.findViewById(R.id.traceSwitchEdit);
        // TRACEVISIBLE 0 means tracing is visible (switch on, "sim" text). editInfo stores 2 when
        // the switch is off, and Logout removes the key, which brings back the default of 0.
        if (preferences.getInt("TRACEVISIBLE", 0) == 0) {
            traceStatus.setText(getString(R.string.sim));
            traceEdit.setChecked(true);
        } else {
            traceStatus.setText(getString(R.string.nao));
            traceEdit.setChecked(false);
        }

        TextView username = view.findViewById(R.id.username);
        username.setText(preferences.getString("MYUSERNAME", "Name"));
        EditText usernameEdit = view.findViewById(R.id.usernameEdit);
        usernameEdit.setText(preferences.getString("MYUSERNAME", "Name"));
        TextView usernameLabel = view.findViewById(R.id.usernameLabel);
        usernameLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        TextView empresa = view.findViewById(R.id.empresa);
        // When the stored value is the literal text "null", the field is left empty rather than
        // showing that word; OPTION1 ends up as the ORG line of the vCard.
        String empresaString = preferences.getString("OPTION1", "");
        if (!empresaString.equals("null")) empresa.setText(preferences.getString("OPTION1", ""));
        TextView empresaEdit = view.findViewById(R.id.empresaEdit);
        if (!empresaString.equals("null"))
            empresaEdit.setText(preferences.getString("OPTION1", ""));
        TextView empresaLabel = view.findViewById(R.id.empresaLabel);
        empresaLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        TextView cargo = view.findViewById(R.id.cargo);
        // OPTION2 follows the same literal "null" rule and becomes the TITLE line of the vCard.
        String cargoString = preferences.getString("OPTION2", "");
        if (!cargoString.equals("null")) cargo.setText(preferences.getString("OPTION2", ""));

        TextView cargoEdit = view.findViewById(R.id.cargoEdit);
        if (!cargoString.equals("null"))
            cargoEdit.setText(preferences.getString("OPTION2", ""));
        TextView cargoLabel = view.findViewById(R.id.cargoLabel);
        cargoLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        TextView userEmail = view.findViewById(R.id.email);
        userEmail.setText(preferences.getString("MYUSEREMAIL", "e-mail@example.com"));
        TextView userEmailEdit = view.findViewById(R.id.emailEdit);
        userEmailEdit.setText(preferences.getString("MYUSEREMAIL", "e-mail@example.com"));
        TextView userEmailLabel = view.findViewById(R.id.emailLabel);
        userEmailLabel.setTypeface(userEmailLabel.getTypeface(), Typeface.BOLD);

        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        // OPTION3 holds the phone number that editInfo accepts only when it is empty or exactly 9
        // characters long.
        String phoneNumberString = preferences.getString("OPTION3", "");
        if (!phoneNumberString.equals("null"))
            phoneNumber.setText(preferences.getString("OPTION3", ""));
        TextView phoneNumberEdit = view.findViewById(R.id.phoneNumberEdit);
        if (!phoneNumberString.equals("null"))
            phoneNumberEdit.setText(preferences.getString("OPTION3", ""));
        TextView phoneNumberLabel = view.findViewById(R.id.phoneNumberLabel);
        phoneNumberLabel.setTypeface(phoneNumberLabel.getTypeface(), Typeface.BOLD);

        final ImageView userPhoto = view.findViewById(R.id.userphoto);
        final ImageView userPhotoEdit = view.findViewById(R.id.userphoto_edit);

        // The read-only photo starts visible and the edit photo hidden; editInfo swaps them while
        // editing.
        userPhoto.setVisibility(View.VISIBLE);
        userPhotoEdit.setVisibility(View.GONE);

        String url = preferences.getString("USER_PROFILE_IMG", "");
        imageLoader.displayImage(url, userPhoto, optionsRounded);
        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);


        // Reloads both photo views whenever any code writes USER_PROFILE_IMG, such as
        // GetUserPictureLink or the Google sign-in path, so the screen follows the stored URL
        // without being rebuilt.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                if (s.equals("USER_PROFILE_IMG")) {
                    String url = sharedPreferences.getString(s, "");
                    imageLoader.displayImage(url, userPhoto, optionsRounded);
                    imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
                }
            }
        };

        // The vCard 3.0 text is built from the values already put on screen, so the QR code
        // carries exactly what the user sees, including empty fields where a preference held
        // "null".
        String qrString = "BEGIN:VCARD\n" +
                "VERSION:3.0\n" +
                "N:" + username.getText().toString() + "\n" +
                "ORG:" + empresa.getText().toString() + "\n" +
                "TITLE:" + cargo.getText().toString() + "\n" +
                "EMAIL:" + userEmail.getText().toString() + "\n" +
                "TEL:" + phoneNumber.getText().toString() + "\n" +
                "END:VCARD";

        ImageView qrCode = view.findViewById(R.id.qr_code);
        try {
            // createQRCode can return null, in which case the QR view is cleared instead of
            // keeping an old code.
            Bitmap bitmap = createQRCode(qrString);
            qrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Each call registers a new listener object and keeps it in photoListener.
        preferences.registerOnSharedPreferenceChangeListener(listener);
        photoListener = listener;
    }

    private void startQRCode() {
        // When the permission check fails, the reader is not started here; the 129 branch of
        // onRequestPermissionsResult calls this method again after a grant.
        if (Utils.checkQRCodePermissions(this))
            ((MainActivity) getActivity()).startNewIntent(QRreader.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();

        Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("LOGIN", "onConnectionFailed:" + connectionResult);
    }

    private void signInWithGoogle() {
        // The result comes back to onActivityResult with RC_SIGN_IN, which passes it to
        // handleSignInResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        // Google sign out
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        //do nothing
                    }
                });
    }

    private void handleSignInResult(GoogleSignInResult result) {

        Log.d("LOGIN", "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (null != acct) {
                Log.d("LOGIN", "Nome: " + acct.getDisplayName());
                Log.d("LOGIN", "Email: " + acct.getEmail());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("MYUSERNAME", acct.getDisplayName());
                editor.putString("MYUSEREMAIL", acct.getEmail());

                if (null != acct.getPhotoUrl()) {
                    Log.d("LOGIN", "Link: " + acct.getPhotoUrl().toString());
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), acct.getPhotoUrl().toString());
                    // Only a real photo URL is stored; without one, USER_PROFILE_IMG keeps
                    // whatever it held before.
                    editor.putString("USER_PROFILE_IMG", acct.getPhotoUrl().toString());

                } else {
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), DEFAULT_IMAGE);
                }
                // The submit is sent before the edits are applied; it is asynchronous, and
                // onResponse reads nothing from these keys.
                editor.apply();
            }

        } else {
            Log.d("LOGIN", "LoginWithoutLoggedin failed");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == RC_SIGN_IN) {
            // Handled whatever the response code; a cancelled or failed sign-in arrives as an
            // unsuccessful result, which handleSignInResult only logs.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }

        // Facebook login request code
        if (requestCode == 64206 && responseCode == Activity.RESULT_OK) {
            // Only successful Facebook results are forwarded, so the FacebookCallback is reached
            // only with RESULT_OK.
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && responseCode == Activity.RESULT_OK) {
            // Without an output URI, the camera app returns a small thumbnail bitmap in the "data"
            // extra, and that is the image uploaded.
            Bundle extras = intent.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            getImageLinkFromBO(imageBitmap);
        }

        // Picture chosen from the gallery
        if (requestCode == 236 && responseCode == Activity.RESULT_OK) {
            // The picker returns a content URI. The full image is decoded from its stream, and the
            // stream is closed before the upload starts.
            Uri imageUri = intent.getData();
            InputStream imageStream;
            try {
                imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                getImageLinkFromBO(selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the new image in the edit photo view at once, then sends it to BO as Base64 PNG
     * together with the user id. The listener is null, so this method takes no action on the
     * upload's reply.
     */
    private void getImageLinkFromBO(Bitmap imageBitmap) {
        ImageView userPhoto = rootView.findViewById(R.id.userphoto_edit);
        if (userPhoto != null)
            userPhoto.setImageBitmap(imageBitmap);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        // MYUSERID falls back to -1 when no id has been stored.
        BO.postImageToFiles(preferences.getInt("MYUSERID", -1), encoded, null);
    }

    private void setLayout(View view) {

        Button login = view.findViewById(R.id.form_customLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        Button register = view.findViewById(R.id.form_customRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterDialog();
            }
        });
    }

    /**
     * Builds the email and password login popup and points the shared form fields and error label
     * at its views. The name label keeps any reference left by an earlier register dialog.
     */
    private void showLoginDialog() {
        final Dialog loginDialog = new Dialog(getContext());
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(R.layout.loginpopup);
        loginDialog.setCancelable(true);

            /*form*/
        formEmail = loginDialog.findViewById(R.id.form_editemail);
        formPass = loginDialog.findViewById(R.id.form_editpass);

        // titleCheck resets the label colours each time either field changes.
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextEmail = loginDialog.findViewById(R.id.form_email);
        formTextPass = loginDialog.findViewById(R.id.form_pass);

        error = loginDialog.findViewById(R.id.form_error);

        TextView titleNavbar = loginDialog.findViewById(R.id.titlenavbar);
        Button formSubmitLogin = loginDialog.findViewById(R.id.form_submit);
        formSubmitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner cannot be cancelled. submitLogin dismisses it on a validation error,
                // and otherwise it stays up until onResponse or the error dialog's OK button.
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                progress.setContentView(R.layout.wait);

                // The popup closes only when the request was actually sent; on a validation error
                // it stays open, showing the message.
                if (submitLogin(checkEditTitle(formEmail), checkEditTitle(formPass))) {
                    loginDialog.dismiss();
                }
            }
        });
        loginDialog.show();
    }

    /**
     * Returns true when a login request was sent, not when the login succeeded. The result arrives
     * later in onResponse.
     */
    private boolean submitLogin(String mail, String pass) {
        boolean login = false;
        // A null value from checkEditTitle means the field was empty or held only spaces.
        if (mail == null || !isValidEmail(mail)) {
            error.setText(R.string.login_error_email);
            error.setVisibility(View.VISIBLE);
            if (progress != null) progress.dismiss();
        } else {
            // The password is only checked for being non-empty.
            if (pass == null) {
                error.setText(R.string.login_error_pass);
                error.setVisibility(View.VISIBLE);
                if (progress != null) progress.dismiss();
            } else {
                login = true;
                BO.getLoginUser(mail, pass, this);

            }
        }
        return login;
    }

    /**
     * The isAdded check keeps a reply that arrives after the fragment left the screen from
     * building a dialog without an activity.
     */
    private void gotError() {
        Timber.w("get error");
        if (isAdded())
            showErrorDialog();
    }

    /**
     * Error popup whose OK button also dismisses the spinner, because the "error" path of
     * onResponse leaves the spinner showing.
     */
    private void showErrorDialog() {
        final Dialog errorLayout = new Dialog(getActivity());
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(true);

        Button okButton = errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progress != null) progress.dismiss();
                errorLayout.dismiss();
            }
        });
        errorLayout.show();
    }


    /**
     * Social-network login or registration. The reply goes to onResponse like the credential
     * flows, so a successful reply also rebuilds the view.
     */
    private void submitLoginSN(String name, String email, String image) {
        BO.postUserSocialNet(name, email, 0, image, this);
    }


    /**
     * Builds the registration popup and keeps it in registerDialog so onResponse can close it.
     * Like the login popup, it points the shared form fields and error label at its views.
     */
    private void showRegisterDialog() {
        registerDialog = new Dialog(getActivity());
        registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerDialog.setContentView(R.layout.loginregister);
        registerDialog.setCancelable(true);

            /*form*/
        formName = registerDialog.findViewById(R.id.form_editname);
        formEmail = registerDialog.findViewById(R.id.form_editemail);
        formPass = registerDialog.findViewById(R.id.form_editpass);

        formName.addTextChangedListener(titleCheck);
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextName = registerDialog.findViewById(R.id.form_name);
        formTextEmail = registerDialog.findViewById(R.id.form_email);
        formTextPass = registerDialog.findViewById(R.id.form_pass);

        error = registerDialog.findViewById(R.id.form_error);

        TextView titleNavbar = registerDialog.findViewById(R.id.titlenavbar);
        Button formSubmitRegister = registerDialog.findViewById(R.id.form_submit);
        formSubmitRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner cannot be cancelled; submitForm dismisses it on validation errors,
                // and onResponse or the error dialog dismisses it afterwards.
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                progress.setContentView(R.layout.wait);

                // The popup stays open after submit; only a successful onResponse closes it.
                submitForm(checkEditTitle(formName), checkEditTitle(formEmail), checkEditTitle(formPass));
            }
        });

        registerDialog.show();
    }

    private void submitForm(String name, String email, String pass) {

        Log.e("REGISTERINFO", name + " " + email);
        if (name == null) {
            error.setText(R.string.login_error_name);
            error.setVisibility(View.VISIBLE);
            if (progress != null) progress.dismiss();
        } else {

            if (email == null || !isValidEmail(email)) {
                error.setText(R.string.login_error_email);
                error.setVisibility(View.VISIBLE);
                if (progress != null) progress.dismiss();
            } else {

                if (pass == null) {
                    error.setText(R.string.login_error_pass);
                    error.setVisibility(View.VISIBLE);
                    if (progress != null) progress.dismiss();
                } else {
                    String finalName;
                    // Names shorter than 26 characters are sent unchanged.
                    if (name.length() < 26) {
                        finalName = name;
                        BO.postUserByRegister(finalName, email, pass, 0, this);
                    } else {
                        // Long names keep the first name and abbreviate the rest to initials
                        String[] split = name.split(" ");
                        // Example: "Abcde Fghij Klmno Pqrst Uvwxy" has 29 characters and becomes
                        // "Abcde F. K. P. U. ", with a trailing space.
                        String newString = split[0] + " ";
                        for (int i = 1; i < split.length; i++) {
                            // Runs of spaces produce empty pieces in the split, and calling
                            // charAt(0) on an empty piece would throw, so those pieces are
                            // skipped.
                            if (split[i].isEmpty()) continue;
                            newString += split[i].charAt(0) + ". ";
                        }
                        finalName = newString;
                        BO.postUserByRegister(finalName, email, pass, 0, this);
                    }
                }
            }
        }
    }

    /**
     * Returns the field's text with trailing spaces dropped, or null when the text is empty or
     * only spaces. String.split removes trailing empty pieces, so "ab  c  " splits to ["ab", "",
     * "c"] and is rebuilt as "ab  c", while "   " splits to nothing and gives null.
     */
    private String checkEditTitle(EditText editText) {
        if (null != editText.getText()) {
            String string = editText.getText().toString();
            String[] ssplit = string.split(" ");
            // Leading spaces and the runs between words are kept, because the inner empty pieces
            // are joined back with spaces.
            if (!string.equals("") && ssplit.length > 0) {
                string = "";
                int max = ssplit.length - 1;
                for (int i = 0; i < max; i++) {
                    string += ssplit[i] + " ";
                }
                string += ssplit[max];
                return string;
            }
        }
        return null;
    }

    private boolean isValidEmail(String target) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(target);
        return matcher.matches();
    }

    /**
     * Toggles edit mode using the button's tag. With the edit_information tag, it shows the edit
     * widgets and sets EDITING_PROFILE. With any other tag, it validates the phone number, returns
     * to view mode and sends the edited user with BO.putUser. Only a null reply counts as success,
     * and it updates the views, preferences and QR code.
     */
    private void editInfo(View v) {

        final Button editButton = (Button) v;
        FrameLayout browsePhoto = rootView.findViewById(R.id.browse_photo);
        Button browsePhotoIcon = rootView.findViewById(R.id.browse_photo_bt);
        Button logoutButton = rootView.findViewById(R.id.logout);

        final ImageView userPhoto = rootView.findViewById(R.id.userphoto);
        final ImageView userPhotoEdit = rootView.findViewById(R.id.userphoto_edit);

        // Loads the stored photo into the edit view in advance, so it is ready when the view
        // becomes visible.
        String url = preferences.getString("USER_PROFILE_IMG", "");
        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);

        final TextView username = rootView.findViewById(R.id.username);
        final EditText usernameEdit = rootView.findViewById(R.id.usernameEdit);

        final TextView empresa = rootView.findViewById(R.id.empresa);
        final EditText empresaEdit = rootView.findViewById(R.id.empresaEdit);

        final TextView cargo = rootView.findViewById(R.id.cargo);
        final EditText cargoEdit = rootView.findViewById(R.id.cargoEdit);

        final TextView email = rootView.findViewById(R.id.email);
        final EditText emailEdit = rootView.findViewById(R.id.emailEdit);

        final TextView phoneNumber = rootView.findViewById(R.id.phoneNumber);
        final EditText phoneNumberEdit = rootView.findViewById(R.id.phoneNumberEdit);

        final TextView traceStatus = rootView.findViewById(R.id.traceStatus);
        final LinearLayout traceStatusLayout = rootView.findViewById(R.id.traceStatusLayout);
        final Switch traceEdit = rootView.findViewById(R.id.traceSwitchEdit);

        // The first click enters edit mode only if the layout gives the button the
        // edit_information string as its tag; after that, the tag alternates between that string
        // and "ENVIAR".
        if (editButton.getTag().equals(getString(R.string.edit_information))) {
            browsePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click listener stays on the view after editing ends, so it checks
                    // EDITING_PROFILE before opening the picker.
                    if (preferences.getBoolean("EDITING_PROFILE", false)) {
                        Log.e("LOGIN", "Cliquei no browse photo");
                        photoPickMethodDialog();
                    }
                }
            });
            traceStatusLayout.setVisibility(View.GONE);
            traceEdit.setVisibility(View.VISIBLE);

            username.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.VISIBLE);

            empresa.setVisibility(View.GONE);
            empresaEdit.setVisibility(View.VISIBLE);

            cargo.setVisibility(View.GONE);
            cargoEdit.setVisibility(View.VISIBLE);

            email.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);

            phoneNumber.setVisibility(View.GONE);
            phoneNumberEdit.setVisibility(View.VISIBLE);

            userPhoto.setVisibility(View.GONE);
            userPhotoEdit.setVisibility(View.VISIBLE);

            editButton.setBackgroundResource(R.drawable.enviar);
            editButton.setTag("ENVIAR");

            browsePhotoIcon.setVisibility(View.VISIBLE);

            logoutButton.setVisibility(View.GONE);

            // goBack, updateLayout and a successful save set this flag back to false.
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply();
        }

        else {
            // The phone number must be empty or exactly 9 characters: "123456789" passes, while
            // "+351123456789" stays in edit mode and shows a toast.
            if (phoneNumberEdit.getText().length() == 0 || phoneNumberEdit.getText().length() == 9) {
                traceStatusLayout.setVisibility(View.VISIBLE);
                traceEdit.setVisibility(View.GONE);

                username.setVisibility(View.VISIBLE);
                usernameEdit.setVisibility(View.GONE);

                empresa.setVisibility(View.VISIBLE);
                empresaEdit.setVisibility(View.GONE);

                cargo.setVisibility(View.VISIBLE);
                cargoEdit.setVisibility(View.GONE);

                email.setVisibility(View.VISIBLE);
                emailEdit.setVisibility(View.GONE);

                phoneNumber.setVisibility(View.VISIBLE);
                phoneNumberEdit.setVisibility(View.GONE);

                userPhoto.setVisibility(View.VISIBLE);
                userPhotoEdit.setVisibility(View.GONE);

                editButton.setBackgroundResource(R.drawable.editar);
                editButton.setTag(getString(R.string.edit_information));

                // The status text follows the switch at once, although TRACEVISIBLE is only stored
                // after the server accepts the change.
                if (traceEdit.isChecked()) {
                    traceStatus.setText(getString(R.string.sim));
                } else {
                    traceStatus.setText(getString(R.string.nao));
                }

                browsePhotoIcon.setVisibility(View.GONE);

                logoutButton.setVisibility(View.VISIBLE);

                // The switch on maps to TRACED 0 and off maps to 2, the same values that
                // TRACEVISIBLE holds. Turning tracing off also stops the trace service and clears
                // inService straight away.
                int traced = 0;
                if (!traceEdit.isChecked()) {
                    traced = 2;
                    getActivity().stopService(new Intent(getActivity(), TraceService.class));
                    preferences.edit().putBoolean("inService", false).apply();
                }

                JSONObject user = new JSONObject();
                try {
                    user.put("NAME", usernameEdit.getText().toString());
                    user.put("EMAIL", emailEdit.getText().toString());
                    // ROW_ID is -1 when no user id has been stored.
                    user.put("ROW_ID", preferences.getInt("MYUSERID", -1));
                    // A pending picture in USER_PROFILE_IMG_TEMP takes priority over the saved
                    // one; when neither exists, the text "null" is sent.
                    if (preferences.getString("USER_PROFILE_IMG_TEMP", null) != null)
                        user.put("PICTURE", preferences.getString("USER_PROFILE_IMG_TEMP", "null"));
                    else
                        user.put("PICTURE", preferences.getString("USER_PROFILE_IMG", "null"));
                    user.put("TRACED", traced);
                    user.put("EVENT_ID", BackOffice.EVENT_ID);
                    user.put("X_VARCHAR_1", empresaEdit.getText().toString());
                    user.put("X_VARCHAR_2", cargoEdit.getText().toString());
                    if (phoneNumberEdit.getText().length() == 9 || phoneNumberEdit.getText().length() == 0)
                        user.put("X_VARCHAR_3", phoneNumberEdit.getText().toString());

                    // The traced value is copied into a final local so the callback can store it
                    // in TRACEVISIBLE.
                    final int finalTraced = traced;
                    BO.putUser(user, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // A null reply means the save succeeded. Any other reply, or a
                            // fragment that is no longer attached, goes to gotError, and the read
                            // views keep their previous text.
                            if (response == null && isAdded()) {

                                Log.v("editInfo", "user posted sucessul");

                                // The read views are updated first, and the preferences are then
                                // filled from them, so both hold the same text.
                                username.setText(usernameEdit.getText());
                                empresa.setText(empresaEdit.getText());
                                cargo.setText(cargoEdit.getText());
                                email.setText(emailEdit.getText());
                                phoneNumber.setText(phoneNumberEdit.getText());

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("MYUSERNAME", username.getText().toString());
                                editor.putString("MYUSEREMAIL", email.getText().toString());
                                editor.putString("OPTION1", empresa.getText().toString());
                                editor.putString("OPTION2", cargo.getText().toString());
                                editor.putString("OPTION3", phoneNumber.getText().toString());
                                editor.putInt("TRACEVISIBLE", finalTraced);
                                editor.putBoolean("EDITING_PROFILE", false);
                                editor.apply();


                                // The QR code is rebuilt from the saved values so it matches the
                                // profile shown on screen.
                                String qrString = "BEGIN:VCARD\n" +
                                        "VERSION:3.0\n" +
                                        "N:" + username.getText().toString() + "\n" +
                                        "ORG:" + empresa.getText().toString() + "\n" +
                                        "TITLE:" + cargo.getText().toString() + "\n" +
                                        "TEL:" + phoneNumber.getText().toString() + "\n" +
                                        "EMAIL:" + email.getText().toString() + "\n" +
                                        "END:VCARD";

                                ImageView qrCode = getActivity().findViewById(R.id.qr_code);
                                try {
                                    Bitmap bitmap = createQRCode(qrString);
                                    qrCode.setImageBitmap(bitmap);
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }

                                final ImageView userPhoto = rootView.findViewById(R.id.userphoto);
                                final ImageView userPhotoEdit = rootView.findViewById(R.id.userphoto_edit);
                                // Both photo views reload the stored URL now that the edit has
                                // been saved.
                                String url = preferences.getString("USER_PROFILE_IMG", "");
                                if (userPhoto != null) {
                                    userPhoto.setVisibility(View.VISIBLE);
                                    imageLoader.displayImage(url, userPhoto, optionsRounded);
                                }
                                if (userPhotoEdit != null) {
                                    userPhotoEdit.setVisibility(View.VISIBLE);
                                    imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
                                }
                            } else {
                                gotError();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getContext(), "Número de telefone inválido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves edit mode without saving. It resets the switch from TRACEVISIBLE, copies the
     * read-only name, email and phone back into their edit fields, and restores the view-mode
     * widgets. It also clears EDITING_PROFILE and the pending picture in USER_PROFILE_IMG_TEMP. It
     * reads views from rootView, so it expects the logged-in layout.
     */
    public void goBack() {

        Button editButton = rootView.findViewById(R.id.editInfo);
        Button logoutButton = rootView.findViewById(R.id.logout);
        Button browsePhotoIcon = rootView.findViewById(R.id.browse_photo_bt);

        final TextView username = rootView.findViewById(R.id.username);
        final EditText usernameEdit = rootView.findViewById(R.id.usernameEdit);

        final TextView empresa = rootView.findViewById(R.id.empresa);
        final EditText empresaEdit = rootView.findViewById(R.id.empresaEdit);

        final TextView cargo = rootView.findViewById(R.id.cargo);
        final EditText cargoEdit = rootView.findViewById(R.id.cargoEdit);

        final TextView email = rootView.findViewById(R.id.email);
        final EditText emailEdit = rootView.findViewById(R.id.emailEdit);

        final TextView phoneNumber = rootView.findViewById(R.id.phoneNumber);
        final EditText phoneNumberEdit = rootView.findViewById(R.id.phoneNumberEdit);

        Switch traceEdit = rootView.findViewById(R.id.traceSwitchEdit);
        LinearLayout traceStatusLayout = rootView.findViewById(R.id.traceStatusLayout);

        // TRACEVISIBLE 0, which is also the default, means tracing is on.
        if (preferences.getInt("TRACEVISIBLE", 0) == 0) {
            traceEdit.setChecked(true);
        } else {
            traceEdit.setChecked(false);
        }

        usernameEdit.setText(username.getText());
        emailEdit.setText(email.getText());
        phoneNumberEdit.setText(phoneNumber.getText());

        traceEdit.setVisibility(View.GONE);
        traceStatusLayout.setVisibility(View.VISIBLE);

        username.setVisibility(View.VISIBLE);
        usernameEdit.setVisibility(View.GONE);

        empresa.setVisibility(View.VISIBLE);
        empresaEdit.setVisibility(View.GONE);

        cargo.setVisibility(View.VISIBLE);
        cargoEdit.setVisibility(View.GONE);

        email.setVisibility(View.VISIBLE);
        emailEdit.setVisibility(View.GONE);

        phoneNumber.setVisibility(View.VISIBLE);
        phoneNumberEdit.setVisibility(View.GONE);

        editButton.setBackgroundResource(R.drawable.editar);
        editButton.setTag(getString(R.string.edit_information));

        browsePhotoIcon.setVisibility(View.GONE);

        logoutButton.setVisibility(View.VISIBLE);

        String url = preferences.getString("USER_PROFILE_IMG", "");
        ImageView userPhoto = rootView.findViewById(R.id.userphoto);
        ImageView userPhotoEdit = rootView.findViewById(R.id.userphoto_edit);

        imageLoader.displayImage(url, userPhoto, optionsRounded);
        userPhoto.setVisibility(View.VISIBLE);
        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
        userPhotoEdit.setVisibility(View.GONE);
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply();
        preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
    }

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Offers a choice between the camera and the gallery. Both paths return through
     * onActivityResult to getImageLinkFromBO.
     */
    private void photoPickMethodDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //Take new photo
                        dispatchTakePictureIntent();
                        break;
                    case 1: //Choose from gallery
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        // Gallery request code 236, matched in onActivityResult to decode the
                        // chosen image.
                        startActivityForResult(photoPickerIntent, 236);
                        break;
                }
                dialog.dismiss();
            }
        };

        CharSequence options[] = new CharSequence[]{"Tirar foto", "Escolher da galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(options, dialogClickListener).show();
    }

    private void dispatchTakePictureIntent() {
        // When the permission check fails, the 122 branch of onRequestPermissionsResult calls this
        // method again after a grant. The intent is started only if some app can handle image
        // capture.
        if (Utils.checkPhotoPermissions(this)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Fetches the Facebook picture JSON on a background thread and returns its data.url, or null
     * on failure. onPostExecute stores the URL and submits the social login with it.
     */
    private class GetUserPictureLink extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the values written in
         * the background visible to onPostExecute.
         */
        String name, email;

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            email = params[1];
            Log.e("Login", "Get user profile picture");
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;
            try {
                HttpResponse response = httpclient.execute(new HttpGet(params[2]));
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 closes the response body and throws, so it reaches the
                // same fallback as a network or JSON error.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    JSONObject object = new JSONObject(out.toString());
                    out.close();
                    // A reply without data.url throws JSONException and also takes the fallback.
                    responseString = object.getJSONObject("data").getString("url");
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException | JSONException e1) {
                e1.printStackTrace();
                // On failure the login is submitted here with the default image, and null is
                // returned so onPostExecute does nothing more.
                submitLoginSN(name, email, DEFAULT_IMAGE);
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure the default image was already submitted in doInBackground
            if (result == null) return;
            // Storing the URL notifies the photo listener registered by setLoggedInLayout, if the
            // profile layout is showing.
            preferences.edit().putString("USER_PROFILE_IMG", result).apply();
            submitLoginSN(name, email, result);
        }
    }

    /**
     * Shared by the fields of both popups. After any edit, it resets every label it knows about to
     * black; the null checks cover labels from a dialog that has not been opened.
     */
    private final TextWatcher titleCheck = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formTextName != null)
                formTextName.setTextColor(Color.BLACK);
            if (formTextEmail != null)
                formTextEmail.setTextColor(Color.BLACK);
            if (formTextPass != null)
                formTextPass.setTextColor(Color.BLACK);
        }
    };

}
