/*
 * Shows trip photos full screen through a GalleryFragment and reports an outcome to the activity
 * that started it. onCreate reads the photo list from the shared c_Opcje.wycieczkiOpcje object
 * and, on a fresh start with no GalleryFragmentIndex extra, adds the fragment. The activity
 * implements the fragment's photo-click and detach callbacks. Clicking a photo opens the trip
 * gallery for that photo's trip with request code 1111, and that screen's reply decides whether
 * this one closes too. Results carry "wyjdz" and "funkcja" extras, or the chosen photos under
 * "SelectedPhotos".
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.spolecznosciowe.InternetUtils;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class GalleryActivity extends AppCompatActivity implements
        GalleryFragment.PhotoClickCallback, GalleryFragment.DetachCallback {
    Fragment fragment;
    public static final String GALLERY_FRAGMENT_TAG = "GalleryFragment";
    public static final String PHOTO_CONTAINER_FRAGMENT_TAG = "PhotoContainerFragment";
    public static final String GALLERY_ITEMS_KEY = "dalvenor.kamap.wycieczki.lista_wycieczek:GalleryItems";

    /**
     * Holds the same list object as c_Opcje.wycieczkiOpcje.photoList, not a copy, so changes to
     * one show in the other.
     */
    private ArrayList<Photo> photos = null;
    ActionBar actionBar;
    /**
     * Shared by onApply and onDismiss, so both send the same Intent object back.
     */
    private Intent returnIntent = new Intent();

    private void resetActionBar(){
        actionBar.setTitle(null);
        actionBar.setSubtitle(null);
    }

    private void setGalleryFragment(){
        fragment = new GalleryFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, fragment, GALLERY_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Result code 333 with "wyjdz"="nie" reports that the user left the gallery without asking the
     * caller to exit.
     */
    void cancelAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("wyjdz", "nie");
        intent.putExtra("funkcja", "nic");
        setResult(333, intent); finish();
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1111 is the request code used in onPhotoClick, so only replies from the trip gallery are
        // handled here.
        if (requestCode == 1111) {
            try {
                String wyjdz = data.getStringExtra("wyjdz");
                // Only an explicit "tak" passes its "funkcja" on (default "nic") with result code
                // 1; any other answer keeps this activity open.
                if ((wyjdz != null) && (wyjdz.compareTo("tak") == 0)) {
                    Intent intent = new Intent();
                    intent.putExtra("wyjdz", "tak");
                    String co = data.getStringExtra("funkcja");
                    if (co != null)
                        intent.putExtra("funkcja", co);
                    else intent.putExtra("funkcja", "nic");
                    setResult(1, intent); finish();
                }
            } catch (Throwable t) {
                Intent intent = new Intent();
                intent.putExtra("wyjdz", "tak");
                intent.putExtra("funkcja", "nic");
                setResult(1, intent); finish();
            }
        }
    }



    @Override
    public void onApply(List<Photo> photos){
        // Without a connection the hint is shown and the activity stays open, so nothing is
        // returned.
        if(!InternetUtils.isOnline(this)){
            InternetUtils.showConnectHint(this);
            return;
        }

        // Copied into an ArrayList because putParcelableArrayListExtra requires that type.
        ArrayList<Photo> selectedPhotos = new ArrayList<>(photos);
        returnIntent.putParcelableArrayListExtra("SelectedPhotos",
                selectedPhotos);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_gallery_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        resetActionBar();

        // On re-creation the list is reloaded only if the shared list is empty, and the fragment
        // is not added again, because the fragment manager restores it.
        if(savedInstanceState != null) {
            if (c_Opcje.wycieczkiOpcje.photoList.isEmpty())
                c_Opcje.wycieczkiOpcje.getPhotoList();
            photos = c_Opcje.wycieczkiOpcje.photoList;
        }
        else{
            c_Opcje.wycieczkiOpcje.getPhotoList();
            photos = c_Opcje.wycieczkiOpcje.photoList;
            // A non-negative index skips adding the grid fragment.
            int galleryFragmentIndex = getIntent().getIntExtra("GalleryFragmentIndex", -1);
            if (galleryFragmentIndex < 0)
                setGalleryFragment();
        }

    }

    /**
     * Pops one back-stack entry if there is one, clearing the title and subtitle first; with an
     * empty stack the activity closes.
     */
    public void onDetach() {
      if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
        resetActionBar();
        getSupportFragmentManager().popBackStack();
      }
      else{
        finish();
      }
    }

    @Override
    public void onDismiss() {
        // cancelAndFinish then sets result code 333 with its own Intent, and the later setResult
        // call decides the result.
        setResult(RESULT_CANCELED, returnIntent);
        cancelAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPhotoClick(int position) {
        // The photo's trip is stored in the shared options before the trip gallery starts, so that
        // screen can read it from there; an out-of-range position throws.
        c_Opcje.wycieczkiOpcje.wycieczkaOgladana = photos.get(position).wycieczka;
        Intent lista = new Intent(getApplicationContext(),
                c_act_wycieczki_galeria.class);
        startActivityForResult(lista, 1111);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(GALLERY_ITEMS_KEY, photos);
    }
}
