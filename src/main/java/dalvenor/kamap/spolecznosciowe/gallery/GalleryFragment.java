/*
 * Lists the gallery photos in a RecyclerView, as a three-column grid or a detailed vertical list,
 * and runs the options-menu actions on the checked photos. onCreateView reads the view mode from
 * the activity's private preferences and onPause writes it back. Each mode change rebuilds the
 * decoration, layout manager and adapter over the photo list taken from GalleryActivity. Menu
 * handlers call the host: apply hands over the checked photos, home dismisses, and a tapped photo
 * asks the host to show it. As a PhotoContainerFragment callback target it removes or updates
 * items when a single photo is deleted or edited.
 */
package dalvenor.kamap.spolecznosciowe.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import androidx.recyclerview.widget.DividerItemDecoration;
import dalvenor.kamap.spolecznosciowe.GalleryBinder;
import dalvenor.kamap.spolecznosciowe.GridDividerDecoration;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.seemap.R;

public class GalleryFragment extends Fragment
    implements GalleryBinder.OnPhotoCheckedChangedListener,
               GalleryBinder.OnPhotoClickedListener,
               PhotoContainerFragment.PhotoDeleteCallback, PhotoContainerFragment.PhotoEditCallback
{
    public static final String GALLERY_MODE_KEY = "dalvenor.kamap.spolecznosciowe:GalleryMode";

    /**
     * Kept so the next layout change can remove the current decoration before it adds a new one;
     * otherwise the dividers would stack.
     */
    private RecyclerView.ItemDecoration decoration;
    private RecyclerView.LayoutManager    galleryLayoutManager;
    private RecyclerView               galleryRecyclerView;
    private GalleryBinder.GalleryAdapter                 galleryAdapter;
    private GalleryMode                           galleryMode;
    private List<Photo>                                photos;

    /**
     * Saved in onCreateOptionsMenu. setGalleryModeIcon reads it, so a mode change needs the menu
     * to exist first.
     */
    private Menu menu;

    private ActionBar          actionBar;
    private DetachCallback detachCallback = null;
    private PhotoClickCallback photoClickCallback = null;

    private void onApplyClicked()
    {
        // Only the adapter tracks which items are checked, so the selection is read from it on
        // each click.
        final Photo[] checkedPhotos = this.galleryAdapter.getCheckedPhotos();
        final List<Photo>  checkedPhotosList  = Arrays.asList(checkedPhotos);
        final Activity  activity = this.getActivity();

        // With nothing checked the user sees a toast and the host is not called, so the gallery
        // stays open.
        if(checkedPhotosList.isEmpty()){
            Toast.makeText(activity, R.string.no_photos_selected, Toast.LENGTH_LONG).show();
        }
        else {
            // detachCallback is assigned in onAttach from the GalleryActivity host.
            GalleryFragment.this.detachCallback.onApply(checkedPhotosList);
        }
    }

    private void onClearCheckedClicked()
    {
        this.galleryAdapter.clearCheckedPhotos();
    }

    /**
     * Asks for confirmation in a custom two-button dialog. checkedPhotosCount fills the count in the message.
     */
    private void onDeleteClicked()
    {
        // Read once, so the OK listener deletes the photos checked when the dialog opened and
        // reports against that count.
        final Photo[] checkedPhotos = this.galleryAdapter.getCheckedPhotos();
        final int           checkedPhotosCount = checkedPhotos.length;
        final Activity     activity = this.getActivity();
        if( checkedPhotosCount > 0 ) {

            final Dialog dialog = new Dialog(activity,R.style.KZAlertDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
            dialog.setContentView(R.layout.dialog_2b);
            // Not cancelable by the system. Only the two buttons and the back-key listener below
            // close the dialog.
            dialog.setCancelable(false);
            LinearLayout ll_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
            TextView tt_Temat = (TextView) dialog.findViewById(R.id.TextView_temat);
            tt_Temat.setText(R.string.multi_delete_file);
            final TextView tt_Wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
            // Fills the count into the message; for example, three checked photos put 3 into the
            // confirmation text.
            tt_Wiadomosc.setText(this.getString(R.string.multi_delete_confirm, checkedPhotosCount));
            ImageView iv_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
            final Button dialogButton_ok = (Button) dialog.findViewById(R.id.button_left);
            dialogButton_ok.setText(R.string.ok);
            dialogButton_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int deletedCount = 0;
                        for ( Photo photo : checkedPhotos) {
                            // The item leaves the adapter before delete is tried, whatever the
                            // result; only the success count depends on that result.
                            galleryAdapter.remove(photo);

                            if(photo.delete()){
                                ++deletedCount;
                            }
                        }

                        // Reports successes against the total; for example, 3 checked photos with
                        // one failed delete show 2 and 3.
                        Toast.makeText(GalleryFragment.this.getActivity(),
                            GalleryFragment.this.getString(
                                R.string.multi_photo_delete_successful,
                                deletedCount, checkedPhotosCount),
                            Toast.LENGTH_LONG).show();
                        // If any step above throws, the catch skips this cancel and the dialog
                        // stays open.
                        dialog.cancel();
                    } catch (Throwable ee) {
                    }

                }
            });
            final Button dialogButton_cancel = (Button) dialog.findViewById(R.id.button_right);
            dialogButton_cancel.setText(R.string.cancel);
            dialogButton_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                    }

                    // Returning false lets the key event continue after the cancel.
                    return false;
                }
            });
            dialog.show();
            // Hidden after show because this dialog does not use the icon from the shared
            // two-button layout.
            iv_icon.setVisibility(View.GONE);
        } else {
            // With nothing checked, only a toast is shown and no dialog opens.
            Toast.makeText(this.getActivity(),this.getString(R.string.no_photos_selected, checkedPhotosCount),Toast.LENGTH_LONG)
                 .show();
        }
    }//<-- end onDeleteClicked()

    private void onFindClicked(){
        // TODO implement
    }

    private void onHomeClicked()
    {
        this.detachCallback.onDismiss();
    }

    private void onSetViewGridClicked(){
        // Skips the rebuild when grid mode is already active, so a repeated tap keeps the current
        // adapter.
        if(this.galleryMode != GalleryMode.GRID){
            this.galleryMode = GalleryMode.GRID;

            this.setGalleryModeIcon();
            this.setGalleryLayout();
        }
    }

    private void onSetViewListClicked(){
        // Same guard for list mode.
        if(this.galleryMode != GalleryMode.LINEAR){
            this.galleryMode = GalleryMode.LINEAR;

            this.setGalleryModeIcon();
            this.setGalleryLayout();
        }
    }

    private void onSortClicked(){
        // TODO implement
    }

    private void    restorePreferences(){
        final Activity       activity = this.getActivity();
        final SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        final String   galleryModeString = preferences.getString(
            GALLERY_MODE_KEY, GalleryMode.LINEAR.name());

        // valueOf needs an exact GalleryMode name. savePreferences writes name(), so the strings
        // match, and a first run falls back to LINEAR.
        this.galleryMode = GalleryMode.valueOf(galleryModeString);
    }

    private void      savePreferences(){
        final Activity       activity = this.getActivity();
        final SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putString(GALLERY_MODE_KEY, this.galleryMode.name());
        // apply writes in the background, so onPause does not wait for the disk.
        editor.apply();
    }

    private void setGalleryLayout(){
        final FragmentActivity activity = this.getActivity();

        // Drops the previous decoration before a new one is chosen, so switching modes does not
        // leave two sets of dividers.
        this.galleryRecyclerView.removeItemDecoration(this.decoration);

        switch(this.galleryMode) {
            case GRID:
                this.decoration = new GridDividerDecoration(activity);
                // Each mode builds a new adapter over the same photos list. The listeners are
                // attached again below because they belong to the adapter.
                this.galleryAdapter = new GalleryBinder.BasicGalleryAdapter(activity, this.photos);
                // Grid mode shows three photos per row.
                this.galleryLayoutManager = new GridLayoutManager(activity, 3);
                break;
            case LINEAR:
                this.decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                this.galleryAdapter = new GalleryBinder.DetailsGalleryAdapter(activity, this.photos);
                this.galleryLayoutManager = new LinearLayoutManager(activity);
                break;
        }

        this.galleryAdapter.setOnPhotoCheckedChangedListener(this);
        this.galleryAdapter.setOnPhotoClickedListener(this);
        this.galleryRecyclerView.addItemDecoration(this.decoration);
        this.galleryRecyclerView.setLayoutManager(this.galleryLayoutManager);
        // Decoration, layout manager and adapter are swapped together, so the RecyclerView uses
        // the set that matches galleryMode.
        this.galleryRecyclerView.setAdapter(this.galleryAdapter);
    }

    private void  setGalleryModeIcon(){
        MenuItem menuItem;

        switch(this.galleryMode){
            case GRID:
                // The icon shows the current mode: module for grid, list for the linear view.
                menuItem = this.menu.findItem(R.id.gallerySetView);
                menuItem.setIcon(R.drawable.module);
                break;
            case LINEAR:
                menuItem = this.menu.findItem(R.id.gallerySetView);
                menuItem.setIcon(R.drawable.list);
                break;
        }
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // Both callbacks point to the same host. If the host is not a GalleryActivity, the
            // cast fails and both stay null.
            this.detachCallback    = (GalleryActivity)activity;
            this.photoClickCallback = (GalleryActivity)activity;
        } catch( ClassCastException e ) { }
    }

    @Override public void     onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needed for this fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
        this.setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        this.menu = menu;
        // Clears the menu before inflating this fragment's items, so entries are not duplicated.
        this.menu.clear();

        inflater.inflate(R.menu.menu_gallery_main, menu);

        // Sets the icon right after inflation, once the menu reference is valid.
        this.setGalleryModeIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the activity's list reference, the same list GalleryActivity returns from
        // getPhotos.
        this.photos = ((GalleryActivity)this.getActivity()).getPhotos();

        final View view = inflater.inflate(R.layout.g_gallery_fragment, container, false);

        this.actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        this.galleryRecyclerView = (RecyclerView)view.findViewById(R.id.galleryRecyclerView);
        this.galleryRecyclerView.setHasFixedSize(true);
        this.galleryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The mode must be restored before setGalleryLayout, which switches on it.
        this.restorePreferences();
        this.setGalleryLayout();

        return view;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        boolean consumed;

        switch(item.getItemId())
        {
            case android.R.id.home: this.onHomeClicked(); consumed = true; break;
            case R.id.gallerySetViewGrid: this.onSetViewGridClicked(); consumed = true; break;
            case R.id.gallerySetViewList: this.onSetViewListClicked(); consumed = true; break;
            case R.id.galleryDeleteMultiple:this.onDeleteClicked();consumed = true;break;
            case R.id.galleryClearChecked: this.onClearCheckedClicked(); consumed = true; break;
            case R.id.galleryApply: this.onApplyClicked(); consumed = true; break;

            default: consumed = false;
        }

        // Unhandled ids go to the default Fragment handling.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override public void     onPause()
    {
        super.onPause();
        // Saving in onPause keeps the last chosen mode for the next time the view is created.
        this.savePreferences();
    }

    @Override public void     onPhotoCheckedChanged(Photo photo)
    {
    }

    @Override public void     onPhotoClicked(Photo photo)
    {
        // Marks this fragment as not visible before the host replaces it with the single-photo
        // view.
        this.setUserVisibleHint(false);
        // The adapter position becomes the index that the host passes to PhotoContainerFragment.
        this.photoClickCallback.onPhotoClick(this.galleryAdapter.indexOf(photo));
    }

    @Override public void onPhotoDelete(Photo photo)
    {
        this.galleryAdapter.remove(photo);
        // Popping the back stack closes the single-photo view and shows the gallery again.
        this.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override public void onPhotoEdit(int photoIndex, Photo photo)
    {
        // Replaces the item at photoIndex with the edited photo.
        this.galleryAdapter.update(photoIndex, photo);
    }

    /**
     * Stored by name, so renaming a constant would make a saved value fail valueOf.
     */
    public enum GalleryMode {
        LINEAR,
        GRID
    }

    /**
     * Implemented by GalleryActivity: onApply returns the chosen photos, and onDismiss cancels and
     * closes.
     */
    public interface  DetachCallback {
        void onApply(List<Photo> photos);
        void onDismiss();
    }

    /**
     * Receives the adapter position of the photo to open.
     */
    public interface PhotoClickCallback {
        void   onPhotoClick(int photoIndex);
    }
}
