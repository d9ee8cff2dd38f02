/*
 * Shows the photo list held by the host GalleryActivity in a RecyclerView, either as a vertical
 * list with dividers or as a three-column grid, and lets the user sort, check, clear and delete
 * entries from the options menu. onCreateView takes the photo list from the activity, restores the
 * saved layout mode and builds the matching adapter. Switching mode rebuilds the adapter, layout
 * manager and decoration together through setGalleryLayout, and onPause stores the mode again.
 * Check and click events from the adapter come back to this fragment, which forwards clicks, apply
 * and dismiss to the host activity through the two callback interfaces.
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import dalvenor.kamap.spolecznosciowe.GridDividerDecoration;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class GalleryFragment extends Fragment
        implements GalleryBinder.OnPhotoCheckedChangedListener,
        GalleryBinder.OnPhotoClickedListener {
    /**
     * Key under which the layout mode's enum name is stored in the activity's private preferences.
     */
    public static final String GALLERY_MODE_KEY = "dalvenor.kamap.wycieczki.lista_wycieczek:GalleryMode";
    private ActionBar actionBar;
    private RecyclerView galleryRecyclerView;
    private Menu menu;
    private PhotoClickCallback photoClickCallback;
    private RecyclerView.ItemDecoration decoration;
    private RecyclerView.LayoutManager galleryLayoutManager;
    /**
     * setGalleryLayout switches on this value, so it must be set first; onCreateView calls
     * restorePreferences before building the layout for that reason.
     */
    private GalleryMode galleryMode;
    /**
     * The list object taken from the host activity and passed to every adapter that
     * setGalleryLayout builds, so both layouts show the same entries.
     */
    private List<Photo> photos;
    /**
     * Replaced on every layout change, and all selection, deletion and update calls go to
     * whichever adapter is current.
     */
    private GalleryBinder.GalleryAdapter galleryAdapter;
    private DetachCallback detachCallback;

    /**
     * Collects the checked entries from the adapter. With none checked it shows a toast; otherwise
     * it hands the list to the host through onApply.
     */
    private void onApplyClicked() {
        List<Photo> checkedPhotos = Arrays.asList(galleryAdapter.getCheckedPhotos());

        if (checkedPhotos.isEmpty()) {

            Toast.makeText(getActivity(), "Nie wybrano wycieczek", Toast.LENGTH_LONG).show();
        } else {

            detachCallback.onApply(checkedPhotos);
        }
    }

    private void onClearCheckedClicked() {
        galleryAdapter.clearCheckedPhotos();
    }

    /**
     * With nothing checked it only shows a toast. Otherwise it asks for confirmation in a custom
     * dialog, and deletion runs only when the left (OK) button is pressed.
     */
    private void onDeleteClicked() {
        final Photo[] checkedPhotos = galleryAdapter.getCheckedPhotos();
        final int checkedPhotosCount = checkedPhotos.length;

        if (checkedPhotosCount <= 0) {

            Toast.makeText(getActivity(), getString(R.string.no_photos_selected, checkedPhotosCount), Toast.LENGTH_LONG).show();

        } else {
            final Dialog dialog = new Dialog(getActivity(), R.style.KZAlertDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
            dialog.setContentView(R.layout.dialog_2b);
            // The dialog is not cancelable, so the key listener below handles Back itself.
            dialog.setCancelable(false);
            LinearLayout linearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
            TextView textView_temat = (TextView) dialog.findViewById(R.id.TextView_temat);
            textView_temat.setText(R.string.wycieczki_lista_usun_potwierdzenie_tytul);

            TextView textView_wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
            textView_wiadomosc.setText(getString(R.string.wycieczki_lista_usun_potwierdzenie_tekst, checkedPhotosCount));

            ImageView imageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
            Button buttonLeft = (Button) dialog.findViewById(R.id.button_left);
            buttonLeft.setText(R.string.ok);
            buttonLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        int rVal = 1;
                        int deleted = 0;

                        // Stops at the first photo that could not be deleted
                        for (Photo photo : checkedPhotos) {
                            // A result of 1 counts as deleted, and any other value ends the loop.
                            // For example, with three photos checked and the second failing,
                            // deleted is 1 and the third photo is never tried.
                            rVal = galleryAdapter.skasujWycieczke(photo);
                            if (rVal == 1) {
                                deleted++;
                            } else {
                                break;
                            }
                        }

                        // rVal holds the last result. A value of 1 means every checked photo was
                        // deleted; -1 reports how many were deleted before the failure.
                        if (rVal == 1) {
                            Toast.makeText(getActivity(), getString(R.string.wycieczki_lista_usun_potwierdzenie_usuniecia, deleted, checkedPhotosCount), Toast.LENGTH_LONG).show();
                        } else if (rVal == -1) {
                            Toast.makeText(getActivity(), getString(R.string.wycieczki_lista_usun_potwierdzenie_blad_kasowania_wybranej, deleted, checkedPhotosCount), Toast.LENGTH_LONG).show();
                        }

                        dialog.cancel();

                    } catch (Throwable ex) {
                    }
                }
            });
            Button buttonRight = (Button) dialog.findViewById(R.id.button_right);
            buttonRight.setText(R.string.cancel);
            buttonRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // Back closes the dialog explicitly because setCancelable(false) turns off the
                    // default handling. Returning false still lets the event pass on.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                    }
                    return false;
                }
            });
            dialog.show();

            // The dialog layout's icon is hidden after show() and is not used for this
            // confirmation.
            imageView_icon.setVisibility(View.GONE);
        }
    }

    private void onFindClicked() {
    }

    /**
     * Leaves the gallery through the host's onDismiss.
     */
    private void onHomeClicked() {
        detachCallback.onDismiss();
    }

    /**
     * Does nothing when grid mode is already set, so the adapter is not rebuilt without need.
     */
    private void onSetViewGridClicked() {
        if (galleryMode != GalleryMode.GRID) {
            galleryMode = GalleryMode.GRID;
            setGalleryModeIcon();
            setGalleryLayout();
        }
    }

    private void onSetViewListClicked() {
        if (galleryMode != GalleryMode.LINEAR) {
            galleryMode = GalleryMode.LINEAR;
            setGalleryModeIcon();
            setGalleryLayout();
        }
    }

    private void onSortClicked() {
    }

    /**
     * The ordering is done by c_Opcje.wycieczkiOpcje, not by this fragment; afterwards the adapter
     * redraws every item.
     */
    private void onSortDistance() {
        c_Opcje.wycieczkiOpcje.sortuj_po_odleglosci();
        galleryAdapter.updateAll();
    }

    private void onSortName() {
        c_Opcje.wycieczkiOpcje.sortuj_po_nazwie();
        galleryAdapter.updateAll();
    }

    /**
     * Reads the mode from the activity's private preferences and falls back to LINEAR. A stored
     * name that matches no constant makes valueOf throw.
     */
    private void restorePreferences() {
        SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        galleryMode = GalleryMode.valueOf(sp.getString(GALLERY_MODE_KEY, GalleryMode.LINEAR.name()));
    }

    /**
     * apply() writes in the background, so onPause is not held up by disk I/O.
     */
    private void savePreferences() {
        SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(GALLERY_MODE_KEY, galleryMode.name());
        editor.apply();
    }

    /**
     * Swaps the decoration, adapter and layout manager together. LINEAR uses a vertical divider, a
     * detail adapter and a linear manager; GRID uses a grid divider, a basic adapter and a
     * three-column grid manager.
     */
    private void setGalleryLayout() {
        FragmentActivity activity = getActivity();
        GalleryBinder.GalleryAdapter adapter = null;

        // Removes the previous decoration first; otherwise dividers would pile up on each mode
        // switch.
        galleryRecyclerView.removeItemDecoration(decoration);

        switch (galleryMode) {
            case LINEAR:
                decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                adapter = new GalleryBinder.DetailsGalleryAdapter(activity, photos);
                galleryLayoutManager = new LinearLayoutManager(activity);
                break;
            case GRID:
                decoration = new GridDividerDecoration(activity);
                adapter = new GalleryBinder.BasicGalleryAdapter(activity, photos);
                galleryLayoutManager = new GridLayoutManager(activity, 3);
                break;
        }

        galleryAdapter = adapter;
        // The listeners are registered again on every call because the adapter is a new object
        // each time.
        galleryAdapter.setOnPhotoCheckedChangedListener(this);
        galleryAdapter.setOnPhotoClickedListener(this);
        galleryRecyclerView.addItemDecoration(decoration);
        galleryRecyclerView.setLayoutManager(galleryLayoutManager);
        galleryRecyclerView.setAdapter(adapter);
    }

    private void setGalleryModeIcon() {
        switch (galleryMode) {
            case LINEAR:
                break;
            case GRID:
                break;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Both callbacks are the host activity cast to GalleryActivity. onCreateView makes the
            // same cast to fetch the photo list.
            detachCallback = (GalleryActivity) activity;
            photoClickCallback = (GalleryActivity) activity;
        } catch (ClassCastException ex) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // Cleared first so that items already added to the menu are not kept alongside this
        // fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_wycieczki_lista, menu);
        setGalleryModeIcon();


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before setGalleryLayout, which passes this list to the new adapter.
        photos = ((GalleryActivity) getActivity()).getPhotos();

        View v = inflater.inflate(R.layout.g_gallery_fragment, container, false);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        galleryRecyclerView = v.findViewById(R.id.galleryRecyclerView);
        galleryRecyclerView.setHasFixedSize(true);
        galleryRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The mode is restored before the layout is built because setGalleryLayout switches on it.
        restorePreferences();
        setGalleryLayout();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; any other item goes to the default
        // handling.
        switch (item.getItemId()) {

            case android.R.id.home:
                onHomeClicked();
                return true;

            case R.id.gallerySortDistance:
                onSortDistance();
                return true;

            case R.id.gallerySortName:
                onSortName();
                return true;


            case R.id.galleryDeleteMultiple:
                onDeleteClicked();
                return true;

            case R.id.galleryClearChecked:
                onClearCheckedClicked();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the last chosen mode for the next onCreateView.
        savePreferences();
    }

    @Override
    public void onPhotoCheckedChanged(Photo photo) {
        galleryAdapter.getCheckedPhotosCount();
    }

    @Override
    public void onPhotoClicked(Photo photo) {
        // The host receives the clicked photo's position in the current adapter, not the photo
        // itself.
        setUserVisibleHint(false);
        photoClickCallback.onPhotoClick(galleryAdapter.indexOf(photo));
    }

    /**
     * Removes the photo from the adapter, then pops the top back-stack entry from the activity's
     * fragment manager.
     */
    public void onPhotoDelete(Photo photo) {
        galleryAdapter.remove(photo);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Replaces the entry at the given adapter position with the edited photo.
     */
    public void onPhotoEdit(int position, Photo photo) {
        galleryAdapter.update(position, photo);
    }

    /**
     * Implemented by the host activity: onApply receives the checked photos, and onDismiss is
     * called when Home is pressed.
     */
    public interface DetachCallback {
        void onApply(List<Photo> photos);

        void onDismiss();
    }

    public interface PhotoClickCallback {
        void onPhotoClick(int position);
    }

    public enum GalleryMode {
        LINEAR,
        GRID
    }
}
