/*
 * Shows one gallery photo at a time in a WebView, with previous and next buttons that step through
 * the photo list taken from the hosting GalleryActivity. The index position picks the photo, and
 * each step updates the photo field, the button states, the loaded file and the action bar title
 * and subtitle. Menu items open a details dialog, an edit dialog whose saved result replaces the
 * list entry, and a delete confirmation. Edit and delete results go to the fragment tagged
 * "GalleryFragment" when onAttach found one. The position survives recreation through the saved
 * state.
 */
package dalvenor.kamap.spolecznosciowe.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap.spolecznosciowe.PhotoSaveDialogFragment;
import dalvenor.seemap.R;

public class PhotoContainerFragment extends Fragment implements View.OnClickListener,
        PhotoSaveDialogFragment.OnSaveDialogClickListener {
    /**
     * Tag under which the edit dialog is shown, so onCreateView can find a restored dialog and
     * reattach its listener.
     */
    public static final String PHOTO_EDIT_KEY = "dalvenor.kamap.spolecznosciowe:PhotoEdit";
    /**
     * Saved-state key for the current index; onCreate reads it only when restoring, not from the
     * first arguments.
     */
    public static final String POSITION_KEY = "dalvenor.kamap.spolecznosciowe:Position";

    private ActionBar actionBar;
    private PhotoSaveDialogFragment dialog;
    private DetachCallback detachCallback;
    private PhotoEditCallback photoEditCallback;
    private PhotoDeleteCallback photoDeleteCallback;
    private Button nextButton;
    private Button previousButton;
    private Photo photo;
    private WebView photoWebView;
    private ProgressBar progressBar;
    private List<Photo> photos;
    /**
     * Index into photos of the displayed photo; the step handlers only move it within 0 to
     * photos.size() - 1.
     */
    private int position;


    /**
     * Hides the progress bar and reveals the WebView once a load completes; setPhoto uses it for
     * every photo loaded.
     */
    WebViewClient pageFinishedClient =  new WebViewClient(){
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            photoWebView.setVisibility(View.VISIBLE);
        }
    };





    /**
     * Formats the file's modification time with the pattern day.month.year hours:minutes in the
     * device's default locale.
     */
    private String getFileDate() {
        final DateFormat dateFormat = new SimpleDateFormat(
                "dd.MM.yyyy HH:mm", Locale.getDefault());
        return dateFormat.format(photo.lastModified());
    }

    /**
     * Shows the size in KB, or in MB from 1024 KB upward, with at most two decimals and no
     * trailing zeros: 1536 bytes gives "1.5 KB", 2621440 bytes gives 2560 KB and so "2.5 MB".
     */
    private String getFileSize() {
        final DecimalFormat f = new DecimalFormat("#.##");
        final double sizeKb = photo.length() / 1024.0d;

        if(sizeKb >= 1024.0d) {
            final double sizeMB = sizeKb / 1024.0d;
            return f.format(sizeMB) + " MB";
        } else {
            return f.format(sizeKb) + " KB";
        }
    }

    /**
     * Leaves it to the activity's DetachCallback to close the view; a ClassCastException in
     * onAttach leaves that callback unset.
     */
    private void onHomeClicked() {
        detachCallback.onDetach();
    }

    /**
     * Does nothing at the last index, so a click there keeps the current photo and headers.
     */
    private void onNextButtonClicked() {
        if(position < photos.size() - 1) {
            this.position++;
            this.photo = photos.get(position);
            setPhoto();
            setActionBarHeaders();
        }
    }

    private void onPreviousButtonClicked() {
        if(position > 0) {
            this.position--;
            this.photo = photos.get(position);
            setPhoto();
            setActionBarHeaders();
        }
    }

    /**
     * Builds the subtitle from date and size joined by an en dash, such as "<date> – 1.5 KB".
     */
    private void setActionBarHeaders() {
        final String title = photo.getNameWithoutExtension();
        actionBar.setTitle(title);

        final String subtitle = getFileDate() + " \u2013 " + getFileSize();
        actionBar.setSubtitle(subtitle);
    }

    /**
     * Enables both buttons first, then disables each one at its end: with 3 photos, position 0
     * disables previous and position 2 disables next, and a single photo disables both.
     */
    private void setPhoto() {
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);

        if(position <= 0) {
            previousButton.setEnabled(false);
        }

        if(position >= photos.size() - 1) {
            nextButton.setEnabled(false);
        }

        photoWebView.loadUrl("file://" + photo.getAbsolutePath());
    }

    private void showDelayedProgressBar() {
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        };

        handler.postDelayed(r, 5);
    }

    /**
     * Asks for confirmation with the photo name filled into the message; the file is only deleted
     * when OK is pressed.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this.getActivity())
                .setMessage(String.format(getString(R.string.delete_confirm),
                        photo.getNameWithoutExtension()))
                .setTitle(getString(R.string.delete_file))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(photo.delete()) {
                                    Toast.makeText(getActivity(), R.string.photo_delete_successful, Toast.LENGTH_LONG).show();

                                    // With a callback the listener handles the deleted photo;
                                    // without one, the photo is removed from the list and the
                                    // activity is finished.
                                    if(photoDeleteCallback != null) {
                                        photoDeleteCallback.onPhotoDelete(photo);
                                    } else {
                                        photos.remove(photo);
                                        getActivity().finish();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.photo_delete_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * The local position view shadows the index field and holds the coordinates text.
     */
    private void showDetailsDialog() {
        final View details = View.inflate(getActivity(), R.layout.gallery_item_details, null);
        final TextView name = details.findViewById(R.id.galleryItemName);
        final TextView date = details.findViewById(R.id.galleryItemDateModified);
        final TextView size = details.findViewById(R.id.galleryItemSize);
        final TextView description = details.findViewById(R.id.galleryItemDescription);
        final TextView position = details.findViewById(R.id.galleryItemCoordinates);

        name.setText(photo.getNameWithoutExtension());
        date.setText(getFileDate());
        size.setText(getFileSize());
        description.setText(photo.getDescription());

        final double[] coordinates = photo.getCoordinates();
        // Formats the first two values of getCoordinates with seven decimals each; String.format
        // without a locale uses the default one, so the decimal separator can differ per device.
        position.setText(String.format("(%.7f, %.7f)", (Object[]) new Double[]{coordinates[0], coordinates[1]}));

        new AlertDialog.Builder(getActivity())
                .setView(details)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Registering this fragment as listener routes the saved photo to onOkDialogClick.
     */
    private void showEditDialog() {
        dialog = PhotoSaveDialogFragment.newInstance(photo);
        dialog.setOnSaveDialogClickListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), PHOTO_EDIT_KEY);
    }

    /**
     * Takes the detach callback from the activity and both photo callbacks from the fragment
     * tagged "GalleryFragment"; if no such fragment exists, the cast of null succeeds and both
     * stay null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final FragmentManager manager = getActivity().getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentByTag("GalleryFragment");

        // A failed cast stops the remaining assignments, so later callbacks stay null; the
        // handlers check the photo callbacks for null.
        try {
            detachCallback = (GalleryActivity) activity;
            photoEditCallback = (GalleryFragment) fragment;
            photoDeleteCallback = (GalleryFragment) fragment;
        } catch(ClassCastException e) {
        }
    }

    @Override
    public void onCancelDialogClick(Photo photo) {
        // don't do anything.
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.previousButton:
                onPreviousButtonClicked();
                break;
            case R.id.nextButton:
                onNextButtonClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceStance) {
        super.onCreate(savedInstanceStance);
        setHasOptionsMenu(true);

        // Saved state wins over the arguments, so a restored fragment keeps the index it had
        // instead of the starting one.
        final Bundle extras = savedInstanceStance != null ? savedInstanceStance : getArguments();

        // The first arguments carry the starting index under "Photo", while saved state uses
        // POSITION_KEY; both default to 0.
        String key = savedInstanceStance != null ? POSITION_KEY : "Photo";
        position = extras.getInt(key, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so items added by other fragments do not remain next to the
        // gallery item menu.
        menu.clear();
        inflater.inflate(R.menu.menu_gallery_item, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Order matters: photos and position must be known before photo is picked, the action bar must
     * be set before the headers, and setPhoto runs last because it needs the buttons and the
     * WebView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        photos = ((GalleryActivity) getActivity()).getPhotos();
        final View view = inflater.inflate(R.layout.g_photo_container_fragment, container, false);

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Assumes position is a valid index into the list from the activity.
        photo = photos.get(position);
        setActionBarHeaders();

		CookieManager.getInstance();
        previousButton = view.findViewById(R.id.previousButton);
        nextButton = view.findViewById(R.id.nextButton);
        progressBar = view.findViewById(R.id.progress);
        photoWebView = view.findViewById(R.id.photoWebView);
        photoWebView.setWebViewClient(pageFinishedClient);

        // An edit dialog restored after recreation needs this fragment as its listener again.
        dialog = (PhotoSaveDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(PHOTO_EDIT_KEY);
        if (dialog != null) {
            dialog.setOnSaveDialogClickListener(this);
        }


        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);


		// Enables zoom and fits the page to the screen; file access is what lets setPhoto load
		// photos from local paths.
		final WebSettings webSettings = photoWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
        // Starts at a scale of 10 percent before the page loads.
        photoWebView.setInitialScale(10);





        setPhoto();

        return view;
    }

    /**
     * Called with the photo saved by the edit dialog; it replaces the entry at the current index
     * before the headers are refreshed.
     */
    @Override
    public void onOkDialogClick(Photo photo) {
        photos.set(position, photo);
        this.photo = photo;
        setActionBarHeaders();

        // Null when onAttach found no GalleryFragment, in which case only this fragment and the
        // list see the change.
        if(photoEditCallback != null) {
            photoEditCallback.onPhotoEdit(position, this.photo);
        }

        Toast.makeText(getActivity(), R.string.photo_edit_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.galleryInfo:
                showDetailsDialog();
                return true;
            case R.id.galleryEdit:
                showEditDialog();
                return true;
            case R.id.galleryDeleteSingle:
                showDeleteDialog();
                return true;
            case android.R.id.home:
                onHomeClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the index under the key onCreate checks when savedInstanceState is not null.
        outState.putInt(POSITION_KEY, position);
        super.onSaveInstanceState(outState);
    }

    // ====================================
    // =              INTERFACES          =
    // ====================================

    public interface PhotoDeleteCallback {
        /**
         * Called only after the file was deleted; when set, it takes over updating the list
         * instead of the activity being finished.
         */
        void onPhotoDelete(Photo photo);
    }

    public interface PhotoEditCallback {
        /**
         * Receives the index and the edited photo after the list entry at that index was already
         * replaced.
         */
        void onPhotoEdit(int position, Photo photo);
    }

    public interface DetachCallback {
        /**
         * Implemented by the hosting activity and called when the action bar home item is
         * selected.
         */
        void onDetach();
    }

}
