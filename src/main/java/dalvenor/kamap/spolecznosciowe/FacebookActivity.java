/*
 * Lets a logged-in Facebook user publish either gallery photos or a stored route or point file,
 * chosen from a two-item menu or two buttons. Each entry point runs the same gate of connectivity,
 * access token, publish permission and token expiry, then starts a picker activity whose result
 * returns through onActivityResult by request code 20 or 50. Selected photos go to a
 * PhotoShareDialogFragment, which calls back onSharePhotoClicked; that packs upload parameters
 * into an intent for PhotoUploadService. A selected route is loaded, sampled to coordinates and
 * statistics, and published as Open Graph fitness content, through the share dialog or directly
 * with ShareApi. One CallbackManager created in onCreate carries the login and share results back
 * to the two callback fields.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap.spolecznosciowe.rest.ConnectionParameters;
import dalvenor.kamap.wycieczki.lista_wycieczek.ExtendedFile;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Acts as listener for both the photo share dialog and the menu adapter, so their clicks come back
 * to onSharePhotoClicked and onItemClick.
 */
public class FacebookActivity extends AppCompatActivity implements
        PhotoShareDialogFragment.OnSharePhotoClickListener, SocialMenuAdapter.OnItemClickListener {

    /**
     * Chosen in the photo dialog and turned into the Graph privacy strings EVERYONE, ALL_FRIENDS
     * and SELF inside onSharePhotoClicked.
     */
    public enum Privacy {
        PUBLIC,
        FRIENDS,
        ONLY_ME
    }

    /**
     * Fragment tag used both when the photo dialog is shown and when onCreate looks it up again
     * after the activity is recreated.
     */
    public static final String PHOTO_SHARE_KEY = "dalvenor.kamap.spolecznosciowe:PhotoShare";
    public static final String PUBLISH_ACTIONS = "publish_actions";

    /**
     * Handed to PhotoUploadService inside ServiceParameters together with the service name.
     */
    public final int PHOTO_UPLOAD_ID = 459238;

    private ProfilePictureView profilePicture;
    private TextView profileName;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private ProfileTracker profileTracker;

    /**
     * Computed once in onCreate; decides whether a route goes through the share dialog or through
     * ShareApi, and also lets a route be shared without publish permission.
     */
    private boolean canPresentShareDialog;
    private PhotoShareDialogFragment photoShareDialog;

    // A listener that handles login result.
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        // Cancel and error both end here, so the user sees the permission message however the
        // login failed.
        private void showAlert() {
            Context context = FacebookActivity.this;
            int msgId = R.string.permission_not_granted;
            Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
            toast.show();
        }

        @Override
        public void onCancel() {
            showAlert();
            // Refreshing after a failed login hides the name and picture if no token or profile is
            // left.
            updateUI();
        }

        @Override
        public void onError(FacebookException exception) {
            showAlert();
            updateUI();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // No toast on success; the profile views are filled once both token and profile exist,
            // and the ProfileTracker refreshes again if the profile arrives later.
            updateUI();
        }
    };

    // A listener that handles the result of sharing a route.
    private FacebookCallback<Sharer.Result> shareRouteCallback = new FacebookCallback<Sharer.Result>() {

        private void showResult(String msg) {
            Context context = FacebookActivity.this;
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }

        // A cancelled share stays silent on purpose, unlike an error.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            String msg = getString(R.string.upload_error);
            this.showResult(msg);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            // The success message appears only when a post id comes back, so a success without one
            // also shows nothing.
            if (result.getPostId() != null) {
                String msg = getString(R.string.upload_success);
                this.showResult(msg);
            }
        }
    };

    // Process result from selecting photos.
    private void afterSelectPhotosReturn(int resultCode, Intent data) {
        // Any other result code, such as a cancelled gallery, ends here with no dialog.
        if (resultCode == RESULT_OK) {
            // In this dialog a user selects photo privacy and a photo description.
            FragmentManager fragmentManager = getSupportFragmentManager();
            String tag = PHOTO_SHARE_KEY;

            // Creates a photo share dialog fragment.
            String key = "SelectedPhotos";
            // Reads the list GalleryActivity returns under "SelectedPhotos"; the dialog built from
            // it later calls onSharePhotoClicked with the photos and privacy.
            ArrayList<Photo> photos = data.getParcelableArrayListExtra(key);
            PhotoShareDialogFragment dialogFragment =
                    PhotoShareDialogFragment.newInstance(photos);
            this.photoShareDialog = dialogFragment;
            // The listener is set before show so the dialog's share click reaches this activity.
            this.photoShareDialog.setOnShareClickListener(this);
            this.photoShareDialog.show(fragmentManager, tag);
        }
    }

    // Returns step for increment (fill share route dialog parameters).
    // Depends on number of points (a constant is a maximum number).
    private int countIncrementStep(int pSize) {
        final int MAX_PTS = 200;
        // Gives the stride used to sample at most about 200 points, e.g. 150 points give 150/150 =
        // 1, 450 give 450/200 = 2 (integer division), so every second point is kept. Requires
        // pSize > 0, otherwise the divisor is zero; both callers check the size first.
        return pSize / Math.min(pSize, MAX_PTS);
    }

    // Returns true if an user is logged in, to Facebook.
    private boolean hasAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? true : false;
    }

    // Checks if an user has permission to publish (publish_actions).
    private boolean hasPublishPermission() {
        // Returns false when no one is logged in, so callers need not check the token separately.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean res = false;
        if (accessToken != null) {
            boolean hasPermission =
                    accessToken.getPermissions().contains(PUBLISH_ACTIONS);
            res = hasPermission ? true : res;
        }
        return res;
    }

    // Checks if am access token is expired.
    private boolean isTokenExpired() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Assumes a current token exists; each caller runs hasAccessToken first.
        return token.isExpired();
    }

    // Logs in with 'publish_actions' permission.
    private void logInWithPublishPermissions() {
        LoginManager manager = LoginManager.getInstance();
        String str = PUBLISH_ACTIONS;
        String[] permissions = {str};
        List<String> list = Arrays.asList(permissions);
        // The outcome returns through onActivityResult, which hands it to callbackManager and so
        // to loginCallback.
        manager.logInWithPublishPermissions(this, list);
    }

    // Executes binded with menu item 'Choosing photos' action.
    private void onSelectPhotosClicked() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // Matched by the same literal in onActivityResult.
        int requestCode = 20;
        this.startActivityForResult(intent, requestCode);
    }

    // Executes binded with menu item 'Choosing route' action.
    private void onSelectRouteClicked() {
        Intent intent = new Intent(this, RouteActivity.class);
        // Matched by the same literal in onActivityResult.
        int requestCode = 50;
        this.startActivityForResult(intent, requestCode);
    }

    // Shares selected route to facebook.
    private void onShareRouteClicked(String pPath, int pSelectedType) {
        // Loads the file as points or as a path depending on pSelectedType, stores sampled
        // coordinates, and for traces also distance, duration and speed, in one fitness.course
        // object, then publishes it as a fitness.walk action. Empty files end with a toast and
        // nothing is shared.
        ExtendedFile file = new ExtendedFile(pPath);
        String directory = file.getParent();
        String baseName = file.getName();
        String ext = file.getExtension();

        String urlName = "og:url";
        String siteUrl = "http://www.route-share.example";
        String siteStr = "SeeMap";
        String titleStr = getString(R.string.kamap_route);

        // Fill properties of course type (fitness.course).
        ShareOpenGraphObject.Builder objectBuilder =
                new ShareOpenGraphObject.Builder()
                        .putString(urlName, siteUrl)
                        .putString("og:site_name", siteStr)
                        .putString("og:type", "fitness.course")
                        .putString("og:title", titleStr);

        int size = 0;
        // Type 2 is a points file, other types are path files.
        if (pSelectedType == RouteActivity.POINTS) {
            c_punkty points = new c_punkty(directory, baseName, this);
            // A file ending in neither kml nor gpx loads nothing and later hits the empty-file
            // branch.
            try {
                if (ext.equalsIgnoreCase("kml")) {
                    points.OtworzIstniejacyPlikKML_tymczasowo(pPath);
                }
                else if (ext.equalsIgnoreCase("gpx")) {
                    points.OtworzIstniejacyPlikGPX_tymczasowo(pPath);
                }
            }
            catch (Throwable th) {
                int msgId = R.string.wrong_file_extension;
                Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                toast.show();
            }

            // fill parameters.
            size = points.punkty.size();
            // This check also keeps countIncrementStep away from a zero size.
            if (size > 0) {
                int step = this.countIncrementStep(size);
                for (int i=0; i<size; i+=step) {
                    c_punkty.waypoint point = points.punkty.get(i);

                    double lat = point.szerokosc;
                    double lng = point.dlugosc;

                    // The metric index is the original point index, not a running count, so with
                    // step 2 the keys are metrics[0], metrics[2], metrics[4] and so on.
                    String latKey = "fitness:metrics[" + i + "]:location:latitude";
                    objectBuilder.putDouble(latKey, lat);

                    String lngKey = "fitness:metrics[" + i + "]:location:longitude";
                    objectBuilder.putDouble(lngKey, lng);
                }
            }
            else {
                int msgId = R.string.empty_file;
                Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                toast.show();

                // Returns before any share content is built.
                return;
            }
        }
        else {
            c_sciezka sciezka = new c_sciezka(directory, baseName, this);
            try {
                if (ext.equalsIgnoreCase("kml")) {
                    sciezka.OtworzPlikKMLNiezaleznie(pPath);
                }
                else if (ext.equalsIgnoreCase("gpx")) {
                    sciezka.OtworzPlikGPXNiezaleznie(pPath);
                }
            }
            catch (Throwable th) {
                int msgId = R.string.wrong_file_extension;
                Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                toast.show();
            }

            // fill parameters.
            size = sciezka.sciezka.size();
            if (size > 0) {
                // Called before the statistics and the sampling loop, so both read the path in the
                // state this call leaves it.
                sciezka.odwroc_sciezke();

                // Type 1 is a route, shared with its statistics.
                if (pSelectedType == RouteActivity.TRACES) {
                    // Statistics are built only for traces; other path types get coordinates and
                    // the generic title only.
                    PathStats stats = new PathStats(this, sciezka);
                    double km = stats.getDistance("km");
                    double sec = stats.getDuration("s");
                    double meterSec = stats.getAverageSpeed("m", "s");
                    int hour = stats.getDurationHoursPart();
                    int min = stats.getDurationMinutesPart();
                    int sec2 = stats.getDurationSecondsPart();
                    // The hours part is dropped when zero, e.g. 0 h 12 min 5 s becomes "12 min 5
                    // s".
                    String hourStr = hour > 0 ? hour + " h " : "";
                    String minStr = min + " min ";
                    String secStr = sec2 + " s";

                    String pathName = "Trasa";
                    String distanceStr = pathName +
                            String.format(" %.2f %s", km, "km");
                    // The distance is formatted twice: with the route word for the title and as
                    // digits only for the description, e.g. 3.456 km gives "3.46".
                    String distanceDigitsStr = String.format("%.2f", km);
                    // The first name falls back to an empty string when no profile is loaded.
                    String description = String.format(getString(R.string.route_extended_description),
                            Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getFirstName() : "",
                            distanceDigitsStr,
                            "km",
                            hourStr,
                            minStr,
                            secStr);
                    // og:title set here replaces the generic route title put in the builder above.
                    objectBuilder
                            .putDouble("fitness:distance:value", km)
                            .putString("fitness:distance:units", "km")
                            .putDouble("fitness:duration:value", sec)
                            .putString("fitness:duration:units", "s")
                            .putDouble("fitness:speed:value", meterSec)
                            .putString("fitness:speed:units", "m/s")
                            .putString("og:title", distanceStr)
                            .putString("og:description", description);
                }

                int step = this.countIncrementStep(size);
                for (int i=0; i<size; i+=step) {
                    c_sciezka.punkt_sciezki point = sciezka.sciezka.get(i);

                    double lat = point.szerokosc;
                    double lng = point.dlugosc;

                    String latKey = "fitness:metrics[" + i + "]:location:latitude";
                    objectBuilder.putDouble(latKey, lat);

                    String lngKey = "fitness:metrics[" + i + "]:location:longitude";
                    objectBuilder.putDouble(lngKey, lng);
                }
            }
            else {
                int msgId = R.string.empty_file;
                Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                toast.show();

                return;
            }
        }

        // create the object
        ShareOpenGraphObject course = objectBuilder.build();
        // The course object is embedded under fitness:course, the same name set as the preview
        // property below, so the dialog previews the course.
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("fitness.walk")
                .putObject("fitness:course", course)
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("fitness:course")
                .setAction(action)
                .build();

        // Publishes route with the share dialog, if it can be shown. Otherwise, from program.
        if (canPresentShareDialog) {
            // The result of the dialog is delivered to shareRouteCallback, registered on the same
            // CallbackManager in onCreate.
            this.shareDialog.show(content);
        }
        else {
            Profile profile = Profile.getCurrentProfile();
            // Direct publishing needs both a loaded profile and the publish permission; otherwise
            // the user is told the share cannot continue.
            if (profile != null && this.hasPublishPermission()) {
                FacebookCallback<Sharer.Result> callback = this.shareRouteCallback;
                ShareApi.share(content, callback);
            }
            else {
                int msgId = R.string.cannot_continue;
                Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    // Tests building a link content for facebook.
    private void testShareLinkContent() {
        Uri siteUri = Uri.parse("http://demo-site.example/demo-1/");
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentUrl(siteUri)
            .build();
    }

    // Updates user interface, according to current user login status.
    private void updateUI() {
        Profile profile = Profile.getCurrentProfile();
        // The name and picture are shown only when a token and a profile exist together; either
        // missing hides both.
        if (this.hasAccessToken() && profile != null) {
            // Set user's name.
            String name = profile.getName();
            this.profileName.setText(name);
            this.profileName.setVisibility(View.VISIBLE);

            // Set user's picture.
            String pictureId = profile.getId();
            this.profilePicture.setProfileId(pictureId);
            this.profilePicture.setVisibility(View.VISIBLE);
        }
        else {
            // Reset user's name.
            this.profileName.setVisibility(View.GONE);
            // Clearing the text and profile id, not just hiding the views, keeps a previous user's
            // data off screen after logout.
            this.profileName.setText(null);

            // Reset user's picture.
            this.profilePicture.setVisibility(View.GONE);
            this.profilePicture.setProfileId(null);
        }
    }

    // Process result from selecting route.
    public void afterSelectRouteReturn(int resultCode, Intent data) {
        // Takes the file path and type RouteActivity returns and shares it; a cancelled picker
        // does nothing.
        if (resultCode == RESULT_OK) {
            String key = "SelectedRoute";
            String path = data.getStringExtra(key);

            key = "SelectedType";
            // A missing type defaults to 0, which goes to the path branch of onShareRouteClicked.
            int selectedType = data.getIntExtra(key, 0);

            // Publish route.
            if (this.hasPublishPermission() || this.canPresentShareDialog) {
                this.onShareRouteClicked(path, selectedType);
            }
            else {
                // The chosen path is not kept, so after this login the user has to pick the route
                // again.
                this.logInWithPublishPermissions();
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the CallbackManager first, so login and share dialog results reach
        // their callbacks before the request codes 20 and 50 are checked.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20) {
            this.afterSelectPhotosReturn(resultCode, data);
        }
        else if (requestCode == 50) {
            this.afterSelectRouteReturn(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare Facebook-related objects (CallbackManager, ShareDialog, ProfileTracker).
        Context context = this.getApplicationContext();
        // The SDK is initialised before the CallbackManager, LoginManager and layout are used, as
        // those steps come after it.
        FacebookSdk.sdkInitialize(context);
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        // From here on every login started by LoginManager reports to loginCallback.
        loginManager.registerCallback(this.callbackManager, this.loginCallback);

        // Prepare user interface.
        int layoutId = R.layout.facebook_activity;
        this.setContentView(layoutId);

        // Creating the options object loads the settings that the static call below and the GPS
        // calls in onPause and onResume read.
        new c_Opcje(context); // load options
        // When the saved mode says to resume playback, the player screen is started over this
        // activity.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            // Starting playing last player's mode.
            Intent local = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(local);
        }

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        SocialMenuItem[] items = new SocialMenuItem[] {
                new SocialMenuItem(
                        getString(R.string.select_photos_menu), getString(R.string.select_photos_hint)),
                new SocialMenuItem(
                        getString(R.string.select_route_menu), getString(R.string.select_route_hint))};
        SocialMenuAdapter menuAdapter = new SocialMenuAdapter(items);
        // Menu clicks come back to onItemClick with the item position, 0 for photos and 1 for
        // routes.
        menuAdapter.setOnItemClickListener(this);
        this.profilePicture = (ProfilePictureView) this.findViewById(R.id.profileImage);
        this.profileName = (TextView) this.findViewById(R.id.profileName);

        // Prepare share dialog.
        this.shareDialog = new ShareDialog(this);
        // Registered on the same CallbackManager as the login, so onActivityResult serves both.
        shareDialog.registerCallback(this.callbackManager, this.shareRouteCallback);

        // After recreation the fragment manager brings back a visible photo dialog, but this new
        // activity must be set on it again as its listener.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            String tag = PHOTO_SHARE_KEY;
            this.photoShareDialog = (PhotoShareDialogFragment)
                    fragmentManager.findFragmentByTag(tag);
            if (this.photoShareDialog != null) {
                this.photoShareDialog.setOnShareClickListener(this);
            }
        }

        // Prepare profile tracker.
        this.profileTracker = new ProfileTracker() {
            // Any profile change, including logout, refreshes the name and picture.
            @Override
            protected void onCurrentProfileChanged(Profile profile1, Profile profile2) {
                updateUI();
            }
        };

        // Checks only Open Graph content, the only kind this activity shares through the dialog.
        this.canPresentShareDialog =
                ShareDialog.canShow(ShareOpenGraphContent.class);

        // The buttons run the same gate as the menu, but each goes straight to one picker.
        Button btnPhotos = (Button) findViewById(R.id.button_publikuj_zdjecia);
        btnPhotos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                publikuj_zdjecie();
            };
        });

        Button btnTracks = (Button) findViewById(R.id.button_publikuj_slady);
        btnTracks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                publikuj_slady_trasy_punkty();
            };
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the tracker started in onCreate so it no longer calls updateUI for a destroyed
        // activity.
        this.profileTracker.stopTracking();
    }

    /**
     * Checks run in order: connection, token, publish permission, token expiry; only the first
     * failing one acts, and a missing permission starts a login instead of a picker.
     */
    @Override
    public void onItemClick(View view, int pos) {
        // Check if an internet connection is available.
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
            return;
        }
        if (!this.hasAccessToken()) {
            // Please log in.
            int msgId = R.string.please_log_in;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        }
        else if (!this.hasPublishPermission()) {
            logInWithPublishPermissions();
        }
        else if (!this.isTokenExpired()) {
            // Positions other than 0 and 1 do nothing.
            switch (pos) {
                case 0:
                    // Select photos
                    this.onSelectPhotosClicked();
                    break;
                case 1:
                    // Select route
                    this.onSelectRouteClicked();
                    break;
            }
        }
        else {
            // Token expired.
            int msgId = R.string.expired_token;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with activateApp in onResume; the GPS stop call that follows is likewise undone
        // by the start call in onResume.
        AppEventsLogger.deactivateApp(this);

        // Temporarily stop GPS.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);

        // Resume temporarily stopped GPS.
        c_Opcje.gpsOpcje.startGPSTymczasowo();
        // Refreshing here picks up login changes made while the activity was in the background.
        this.updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the photo dialog is restored through its fragment tag in
        // onCreate.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharePhotoClicked(List<Photo> photos, Privacy privacy) {
        // Builds one FileParameters per photo, each with a caption and the same privacy field, and
        // hands them with the connection and service parameters to PhotoUploadService. The upload
        // itself runs in that service.
        int size = photos.size();
        // Graph v2.4 is gone: the placeholder host stands in for it; the token goes over HTTPS only.
        String baseUrl = "https://graph.facebook.example";
        String publisherUrl = "/v2.4/me/photos";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Relies on a current token, which the gate before the photo picker required.
        String token = accessToken.getToken();
        ConnectionParameters connectionParameters =
                new ConnectionParameters(baseUrl, publisherUrl, token);
        int uploadId = this.PHOTO_UPLOAD_ID;
        String serviceName = getString(R.string.facebook);
        ServiceParameters serviceParameters =
                new ServiceParameters(uploadId, serviceName);
        FileParameters[] fileParameters = new FileParameters[size];
        String fileFieldName = "source";
        String captionFieldName = "caption";
        String privacyFieldName = "privacy";
        String privacyString = null;
        // Maps the enum to the privacy strings sent to the Graph endpoint; every constant has a
        // case.
        switch (privacy) {
            case PUBLIC:
                privacyString = "EVERYONE";
                break;
            case FRIENDS:
                privacyString = "ALL_FRIENDS";
                break;
            case ONLY_ME:
                privacyString = "SELF";
                break;
        }
        for (int i=0; i<size; ++i) {
            Photo photo = photos.get(i);
            List<Pair<String, String>> fields = new ArrayList<>();
            Pair<String, String> captionField =
                    new Pair<>(captionFieldName, photo.getDescription());
            fields.add(captionField);

            // Wraps the privacy in a JSON object, e.g. FRIENDS gives {"value": "ALL_FRIENDS"}.
            String val = "{\"value\": \"" + privacyString + "\"}";
            Pair<String, String> privacyField =
                    new Pair<>(privacyFieldName, val);
            fields.add(privacyField);

            // A Photo is passed where FileParameters expects a File, so the photo itself is the
            // file to upload under the field name "source".
            FileParameters parameter =
                    new FileParameters(photo, fileFieldName, fields);
            fileParameters[i] = parameter;
        }
        Intent intent = new Intent(this, PhotoUploadService.class);
        // The extras are read by PhotoUploadService under these keys; the array goes in as
        // parcelables written by FileParameters.
        intent = intent.putExtra("ConnectionParams", connectionParameters);
        intent = intent.putExtra("ServiceParams", serviceParameters);
        intent = intent.putExtra("FileParams", fileParameters);
        this.startService(intent);
    }

    /**
     * Runs the same gate as onItemClick, then opens the route picker.
     */
    public void publikuj_slady_trasy_punkty() {
        // Check if an internet connection is available.
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
            return;
        }
        if (!this.hasAccessToken()) {
            // Please log in.
            int msgId = R.string.please_log_in;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        } else if (!this.hasPublishPermission()) {
            logInWithPublishPermissions();
        } else if (!this.isTokenExpired()) {
            this.onSelectRouteClicked();
        } else {
            // Token expired.
            int msgId = R.string.expired_token;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Runs the same gate as onItemClick, then opens the photo gallery.
     */
    public void publikuj_zdjecie() {
        // Check if an internet connection is available.
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
            return;
        }
        if (!this.hasAccessToken()) {
            // Please log in.
            int msgId = R.string.please_log_in;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        } else if (!this.hasPublishPermission()) {
            logInWithPublishPermissions();
        } else if (!this.isTokenExpired()) {
            this.onSelectPhotosClicked();
        } else {
            // Token expired.
            int msgId = R.string.expired_token;
            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

}
