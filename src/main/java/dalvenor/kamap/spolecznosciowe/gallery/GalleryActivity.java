/*
 * Hosts the photo gallery in one fragment container and switches between the GalleryFragment list
 * and a PhotoContainerFragment that shows a single photo. The photos are the shared
 * c_Opcje.galeryOpcje.photoList, which is loaded when empty, and the fragments read it through
 * getPhotos. An intent extra decides the first screen. A photo tapped in the gallery opens with a
 * back-stack entry. The caller receives either the selected photos with RESULT_OK or
 * RESULT_CANCELED.
 */
package dalvenor.kamap.spolecznosciowe.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.spolecznosciowe.InternetUtils;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class GalleryActivity extends AppCompatActivity implements
    GalleryFragment.DetachCallback,
    GalleryFragment.PhotoClickCallback,
    PhotoContainerFragment.DetachCallback
{
    public static final String GALLERY_ITEMS_KEY    = "dalvenor.kamap.spolecznosciowe:GalleryItems";
    public static final String GALLERY_FRAGMENT_TAG = "GalleryFragment";
    public static final String PHOTO_CONTAINER_FRAGMENT_TAG = "PhotoContainerFragment";

    private ArrayList<Photo> photos = null;

    ActionBar actionBar;
    Fragment galleryFragment;
    Fragment photoContainerFragment;

    private Intent returnIntent = new Intent();

    public List<Photo> getPhotos(){
        return this.photos;
    }

    private void setGalleryFragment(){
        final      FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        this.galleryFragment = new GalleryFragment();

        fragmentTransaction.add(R.id.fragmentContainer, this.galleryFragment, GALLERY_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    @Override public void    onApply(List<Photo> photos)
    {
        if (InternetUtils.isOnline(this)) {
            // Copied into an ArrayList because putParcelableArrayListExtra accepts only that type,
            // and the fragment passes a list built by Arrays.asList.
            final ArrayList<Photo> photosList = new ArrayList<>(photos);

            this.returnIntent.putParcelableArrayListExtra("SelectedPhotos", photosList);
            this.setResult(Activity.RESULT_OK, this.returnIntent);

            finish();
        } else {
            // When offline the activity stays open, so the user can apply again after connecting.
            InternetUtils.showConnectHint(this);
        }
    }

    @Override public void    onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
    }

    @Override public void     onBackPressed()
    {
        super.onBackPressed();

        this.resetActionBar();
        // Clears the title and marks the result as cancelled on every back press, whether super
        // popped a fragment or closed the activity.
        this.setResult(Activity.RESULT_CANCELED, this.returnIntent);
    }

    @Override protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_gallery_activity);
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        this.resetActionBar();

        // After recreation the fragment manager re-adds the saved fragments itself, so this branch
        // only reloads the shared photo list and adds no fragment.
        if(savedInstanceState != null) {
            if (c_Opcje.galeryOpcje.photoList.isEmpty())
                c_Opcje.galeryOpcje.getPhotoList();
            this.photos = c_Opcje.galeryOpcje.photoList;
        } else {
            if (c_Opcje.galeryOpcje.photoList.isEmpty())
                c_Opcje.galeryOpcje.getPhotoList();
            this.photos = c_Opcje.galeryOpcje.photoList;

            Intent i = getIntent();
            // Default -1 means no photo was requested and the gallery opens. A value such as 4
            // opens the fifth photo directly, with no back-stack entry, so leaving that photo ends
            // the activity.
            final int photoIndex = i.getIntExtra("GalleryFragmentIndex", -1);

            if(photoIndex < 0){
                this.setGalleryFragment();
            } else {
                this.setPhotoContainerFragment(photoIndex, false);
            }
        }
    }

    @Override public void onDetach()
    {
        FragmentManager fm = this.getSupportFragmentManager();

        // Entries exist only for photos opened from the gallery, and popping one returns to it. A
        // photo opened from the intent has no entry, so the activity finishes.
        if(fm.getBackStackEntryCount() > 0){
            this.resetActionBar();
            fm.popBackStack();
        } else {
            this.finish();
        }
    }

    @Override public void onDismiss()
    {
        this.setResult(Activity.RESULT_CANCELED,this.returnIntent);
        this.finish();
    }

    @Override public void onPhotoClick(int photoIndex)
    {
        this.setPhotoContainerFragment(photoIndex, true);
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(GALLERY_ITEMS_KEY, this.photos);
    }

    private void resetActionBar()
    {
        this.actionBar.setTitle(null);
        this.actionBar.setSubtitle(null);
    }

    private void setPhotoContainerFragment(int photoIndex, boolean addToBackStack)
    {
        this.photoContainerFragment = new PhotoContainerFragment();
        Bundle args = new Bundle();
        args.putInt("Photo", photoIndex);
        this.photoContainerFragment.setArguments(args);

        final      FragmentManager fragmentManager = getSupportFragmentManager();
        // The four fades cover enter and exit and the reverse pair used when the back stack is
        // popped.
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().setCustomAnimations(
            R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);

        // Replace removes the gallery from the container. With the back-stack entry, a pop brings
        // it back.
        fragmentTransaction.replace(R.id.fragmentContainer, this.photoContainerFragment, PHOTO_CONTAINER_FRAGMENT_TAG);

        if(addToBackStack) fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }
}
