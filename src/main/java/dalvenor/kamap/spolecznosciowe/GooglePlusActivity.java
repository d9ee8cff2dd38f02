/*
 * Signs the user in to the Google+ API and shares photos chosen in a gallery screen. onStart
 * connects the GoogleApiClient, and onConnected shows the profile. onConnectionFailed either shows
 * the signed-out UI or, after a sign-in click, launches a resolution flow whose result reconnects
 * in afterGooglePlusReturn. The flags shouldResolve and isResolving decide which path a failure
 * takes. Sharing runs as a chain of activity results: the gallery is opened, the chosen photos
 * become a share intent, and the share's result is shown in a dialog.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.util.ArrayList;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class GooglePlusActivity extends AppCompatActivity implements
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SocialMenuAdapter.OnItemClickListener {
    
    /**
     * Each of the three request codes routes a returning activity result to its own handler in
     * onActivityResult.
     */
    private static final int GALLERY_ACTIVITY_REQUEST_CODE = 20;
    private static final int GOOGLE_PLUS_REQUEST_CODE = 30;
    private static final int GOOGLE_PLUS_SHARE_REQUEST_CODE = 40;
    
    private GoogleApiClient googleApiClient;
    /**
     * True while a resolution activity is open, so a further connection failure does not start a
     * second one.
     */
    private boolean isResolving = false;
    private ImageView profileImage;
    private TextView profileName;
    /**
     * Set only by a sign-in click; without it, a failed connection just shows the signed-out UI
     * instead of prompting the user.
     */
    private boolean shouldResolve = false;
    private SignInButton signInButton;
    private Button signOutButton;
    
    /**
     * A cancelled or failed resolution clears shouldResolve, so the reconnect below falls back to
     * the signed-out UI instead of prompting again.
     */
    private void afterGooglePlusReturn(final int resultCode) {
        if (resultCode != RESULT_OK) {
            shouldResolve = false;
        }
        
        isResolving = false;
        googleApiClient.connect();
        
    }
    
    /**
     * Acts only when the gallery returned RESULT_OK; the photos come from the SelectedPhotos
     * extra, and each one is attached as a file Uri.
     */
    private void afterSelectPhotosReturn(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            final ArrayList<Photo> photos = data.getParcelableArrayListExtra("SelectedPhotos");
            
            final PlusShare.Builder builder = new PlusShare.Builder(this);
            for (final Photo photo : photos) {
                builder.addStream(Uri.fromFile(new File(photo.getAbsolutePath())));
            }
            builder.setType("image/jpeg");
            builder.setText(getString(R.string.google_plus_photo_description));
            
            // The share result comes back under its own request code and ends in
            // afterSharePhotosReturn.
            this.startActivityForResult(builder.getIntent(), GooglePlusActivity.GOOGLE_PLUS_SHARE_REQUEST_CODE);
        }
    }
    
    private void onSelectPhotosClicked() {
        final Intent intent = new Intent(this, GalleryActivity.class);
        this.startActivityForResult(intent, GooglePlusActivity.GALLERY_ACTIVITY_REQUEST_CODE);
    }
    
    private void onSignInClicked() {
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
        } else {
            // Must be set before connect, so that a failure of this connect starts the resolution
            // flow.
            shouldResolve = true;
            
            if (!InternetUtils.isOnline(this)) {
                InternetUtils.showConnectHint(this);
            } else {
                googleApiClient.connect();
                Toast.makeText(this, R.string.signing_in, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void onSignOutClicked() {
        // The default account is cleared only while connected; the signed-out UI is shown either
        // way.
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
        }
        
        showSignedOutUI();
        Toast.makeText(this, R.string.signing_out, Toast.LENGTH_LONG).show();
    }
    
    private void showSignedInUI() {
        // Needs a connected client, which is the case when this is called from onConnected.
        final Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        final String name = person.getDisplayName();
        final String imageUrl = person.getImage().getUrl();
        // Drops the last two characters of the image URL and appends 200; the URL must be at least
        // two characters long, or substring throws.
        final String largeImageUrl = imageUrl.substring(0, imageUrl.length() - 2) + "200";
        
        this.signInButton.setVisibility(View.GONE);
        this.signOutButton.setVisibility(View.VISIBLE);
        
        this.profileName.setText(name);
        this.profileName.setVisibility(View.VISIBLE);
        
        // The profile image is fetched in the background and set on profileImage when it is ready.
        new LoadProfileImageAsyncTask(this.profileImage).execute(new String[] {
                largeImageUrl
        });
        this.profileImage.setVisibility(View.VISIBLE);
    }
    
    private void showSignedOutUI() {
        this.signInButton.setVisibility(View.VISIBLE);
        this.signOutButton.setVisibility(View.GONE);
        
        this.profileName.setVisibility(View.GONE);
        this.profileName.setText(null);
        
        this.profileImage.setImageDrawable(null);
        this.profileImage.setVisibility(View.GONE);
    }
    
    /**
     * Reports success only for RESULT_OK; any other code, including a cancelled share, shows the
     * upload error.
     */
    public void afterSharePhotosReturn(final int resultCode) {
        final AlertDialog.Builder dialogBuilder;
        
        if (resultCode == RESULT_OK) {
            dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.success).setMessage(R.string.upload_success);
        } else {
            dialogBuilder = new AlertDialog.Builder(this).setTitle(this.getString(R.string.error)).setMessage(
                    R.string.upload_error);
        }
        
        dialogBuilder.setPositiveButton(R.string.ok, null).show();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Request codes not listed here are ignored.
        switch (requestCode) {
            case GALLERY_ACTIVITY_REQUEST_CODE:
                afterSelectPhotosReturn(resultCode, intent);
                break;
            case GOOGLE_PLUS_REQUEST_CODE:
                afterGooglePlusReturn(resultCode);
                break;
            case GOOGLE_PLUS_SHARE_REQUEST_CODE:
                afterSharePhotosReturn(resultCode);
                break;
        }
    }
    
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.signInButton:
                onSignInClicked();
                break;
            case R.id.signOutButton:
                onSignOutClicked();
                break;
        }
    }
    
    @Override
    public void onConnected(final Bundle bundle) {
        // Clearing the flag means a later failure, such as one after a disconnect, shows the
        // signed-out UI instead of launching resolution.
        shouldResolve = false;
        showSignedInUI();
    }
    
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // A failure is resolved interactively only when the user asked to sign in and no
        // resolution is already open.
        if (isResolving || !shouldResolve) {
            this.showSignedOutUI();
        } else if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, GOOGLE_PLUS_REQUEST_CODE);
                // The flag is set only after the resolution has started, so if that throws, the
                // flag stays false and the client is retried.
                isResolving = true;
            } catch (final IntentSender.SendIntentException e) {
                isResolving = false;
                
                if (!InternetUtils.isOnline(this)) {
                    InternetUtils.showConnectHint(this);
                } else {
                    googleApiClient.connect();
                }
            }
        } else {
            // No resolution is available, so the result's text is shown as a toast.
            Toast.makeText(this, connectionResult.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onConnectionSuspended(final int cause) {
        // Reconnects straight away after a suspension.
        googleApiClient.connect();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_plus_activity);
        
        // The c_Opcje instance is created with the application context before its static check is
        // called.
        new c_Opcje(getApplicationContext());
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
        }
        
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
        this.signInButton = findViewById(R.id.signInButton);
        this.signOutButton = findViewById(R.id.signOutButton);
        this.profileImage = findViewById(R.id.profileImage);
        this.profileName = findViewById(R.id.profileName);
        
        this.signInButton.setOnClickListener(this);
        this.signOutButton.setOnClickListener(this);
        
        // The client asks for the Plus API with the login and profile scopes; it is connected in
        // onStart and onSignInClicked, not here.
        this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE).build();
        
        final Button btn_publikuj_zdjecia = this.findViewById(R.id.button_publikuj_zdjecia);
        btn_publikuj_zdjecia.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                publikuj_zdjecie();
                
            }
        });
        
    }
    
    /**
     * Uses the same checks as publikuj_zdjecie; only menu position 0 does anything, and it opens
     * the gallery.
     */
    @Override
    public void onItemClick(final View view, final int position) {
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
        } else if (googleApiClient.isConnecting()) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
        } else if (!googleApiClient.isConnected()) {
            Toast.makeText(this, R.string.please_log_in, Toast.LENGTH_LONG).show();
        } else {
            switch (position) {
                case 0:
                    this.onSelectPhotosClicked();
                    break;
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // GPS OPCJE ZAWSZE WSTAWIAC TO DO METODY
        
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // GPS OPCJE ZAWSZE WSTAWIAĆ TO DO TEJ METODY
        
        c_Opcje.gpsOpcje.startGPSTymczasowo();
        
    }
    
    /**
     * Connecting on every start restores a signed-in session without prompting; if that fails,
     * shouldResolve is false and the signed-out UI is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
        } else {
            googleApiClient.connect();
        }
    }
    
    /**
     * Disconnects once the activity stops, so the next onStart reconnects.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!InternetUtils.isOnline(this)) {
            InternetUtils.showConnectHint(this);
        }
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }
    
    /**
     * Opens the gallery only once the client is connected; otherwise it tells the user to go
     * online, to wait for a connect in progress, or to sign in.
     */
    public void publikuj_zdjecie() {
        
        if (!(InternetUtils.isOnline(this))) {
            
            InternetUtils.showConnectHint(this);
            
        } else if (googleApiClient.isConnecting()) {
            
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            
        } else if (!(googleApiClient.isConnected())) {
            
            Toast.makeText(this, R.string.please_log_in, Toast.LENGTH_LONG).show();
            
        } else {
            
            this.onSelectPhotosClicked();
            
        }
        
    }
    
}
