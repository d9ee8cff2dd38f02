/*
 * Builds RecyclerView adapters and view holders for a list of trip photos, in a thumbnail-only
 * variant and a variant that also shows trip details. GalleryAdapter keeps the photo list it is
 * given and a second list of the photos marked checked; the constructor, add, remove,
 * clearCheckedPhotos and checkbox clicks keep the two in step. Holders load thumbnails through one
 * ImageAsyncLoader per adapter, with a shared placeholder bitmap. Item clicks and checkbox changes
 * are passed out through the two listener interfaces at the end of the file.
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public final class GalleryBinder {

    /**
     * Uses the linear item layout with name and description text views.
     */
    public static class DetailsGalleryAdapter extends GalleryAdapter {
        public DetailsGalleryAdapter(Context context,  List<Photo> items) {
            super(context, items);
        }

        @Override
        public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.wycieczki_gallery_item_linear, parent, false);
            return new DetailsGalleryHolder(view);
        }
    }

    /**
     * Uses the grid item layout, which holds an image and a checkbox.
     */
    public static class BasicGalleryAdapter extends GalleryAdapter {
        public BasicGalleryAdapter(Context context, List<Photo> items) {
            super(context, items);
        }

        @Override
        public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.gallery_item_grid, parent, false);
            return new BasicGalleryHolder(view);
        }
    }

    /**
     * Subclasses choose the item layout and holder type in onCreateViewHolder; binding, checking
     * and list changes live here.
     */
    public static abstract class GalleryAdapter
        extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {
        /**
         * The caller's list itself is kept, so add and remove change that list as well.
         */
        private List<Photo> photos;
        /**
         * Kept in step with Photo.isChecked, so getCheckedPhotosCount costs no scan.
         */
        private List<Photo> checkedPhotos;

        private OnPhotoClickedListener clickedListener;
        private OnPhotoCheckedChangedListener checkedListener;

        private ImageAsyncLoader imageAsyncLoader;
        private final Bitmap placeholderBitmap;

        /**
         * Seeds the checked list from photos that arrive already checked.
         */
        public GalleryAdapter(Context context, List<Photo> photos) {
            this.photos = photos;
            checkedPhotos = new ArrayList<Photo>();
            for (Photo photo : photos) {
                if (photo.isChecked())
                    checkedPhotos.add(photo);
            }

            // One square edge in pixels is used for both width and height of every decoded
            // thumbnail.
            int imageEdge = ImageUtils.convertDpToPixels(ImageUtils.THUMBNAIL_SIZE_DP);
            imageAsyncLoader = new ImageAsyncLoader(imageEdge,
                    imageEdge);
            // Decoded once and shown in every image view until its real thumbnail has loaded.
            placeholderBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.photo);
        }

        public void add(Photo wpis) {
            photos.add(wpis);
            if ( wpis.isChecked())
                checkedPhotos.add(wpis);
            // The new item is last, so its position is size minus one.
            notifyItemInserted(photos.size() - 1);
        }

        /**
         * Counts positions by hand because only changed rows are redrawn; the checked list is
         * emptied after the loop.
         */
        public void clearCheckedPhotos() {
            int i = 0;
            for(Photo photo : photos) {
                if (photo.isChecked()) {
                    photo.setChecked(false);
                    notifyItemChanged(i);
                }
                i++;
            }
            checkedPhotos.clear();
        }

        /**
         * Returns a new array, so later checks and unchecks do not change it.
         */
        public Photo[] getCheckedPhotos() {
            return checkedPhotos
                    .toArray(new Photo[checkedPhotos.size()]);
        }

        public int getCheckedPhotosCount() {
            return checkedPhotos.size();
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        public int indexOf(Photo photo) {
            return photos.indexOf(photo);
        }

        @Override
        public void onBindViewHolder(GalleryHolder holder, int position) {
            holder.bindPhoto(photos.get(position));
        }

        public void remove(Photo t) {
        }

        /**
         * Looks the photo up by position but removes it by object, so with equal duplicates the
         * first match goes; a bad index throws IndexOutOfBoundsException.
         */
        public void remove(int index) {
            Photo photo = photos.get(index);
            photos.remove(photo);
            if (photo.isChecked())
                checkedPhotos.remove(photo);
            notifyItemRemoved(index);
        }

        public void setOnPhotoCheckedChangedListener(OnPhotoCheckedChangedListener listener){
            checkedListener = listener;
        }

        public void setOnPhotoClickedListener(OnPhotoClickedListener listener){
            clickedListener = listener;
        }

        /**
         * Returns -2 when the photo is not in this adapter, otherwise the result of the shared
         * delete. The shared list is reloaded afterwards and every row is redrawn instead of one
         * removal being announced.
         */
        public int  skasujWycieczke(Photo tr) {
            int photoIndex = photos.indexOf(tr);
            if(photoIndex < 0) return -2;
            int res = c_Opcje.wycieczkiOpcje.skasujWycieczke(tr.wycieczka);
            c_Opcje.wycieczkiOpcje.getPhotoList();
            updateAll();
            return res;
        }

        /**
         * Replaces in place and leaves the checked list as it is.
         */
        public void update(int index, Photo photo) {
            photos.set(index, photo);
            notifyItemChanged(index);
        }

        public void updateAll() {
            notifyDataSetChanged();
        }

        /**
         * The row and its checkbox share this one listener, so onClick tells them apart by view
         * id.
         */
        public abstract class GalleryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CheckBox checkBox;
            private Photo photo;
            public GalleryHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                checkBox = (CheckBox) view.findViewById(R.id.galleryItemCheckBox);
                checkBox.setOnClickListener(this);
            }

            /**
             * setChecked does not fire the click listener, so binding never changes the checked
             * list.
             */
            public void bindPhoto(Photo photo) {
                this.photo = photo;
                checkBox.setChecked(photo.isChecked());
            }

            @Override
            public void onClick(View v) {
                // By the time the click arrives the checkbox has already toggled, so its state is
                // the new one.
                if(v.getId() == R.id.galleryItemCheckBox){
                    boolean isChecked = checkBox.isChecked();
                    photo.setChecked(isChecked);
                    if(isChecked)
                        checkedPhotos.add(photo);
                    else
                        checkedPhotos.remove(photo);

                    if(checkedListener != null)
                        checkedListener.onPhotoCheckedChanged(photo);
                } else{
                    if(clickedListener != null)
                        clickedListener.onPhotoClicked(photo);
                }
            }
        }

        public class BasicGalleryHolder extends GalleryHolder {
            private ImageView imageView;
            public BasicGalleryHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.galleryItemImage);
            }

            @Override
            public void bindPhoto(Photo photo) {
                super.bindPhoto(photo);
                // Loads by the photo's absolute path, showing the placeholder until decoding is
                // done.
                imageAsyncLoader.load(photo.getAbsolutePath(), imageView, placeholderBitmap);
            }
        }

        public class DetailsGalleryHolder extends BasicGalleryHolder {
            private TextView name;
            private TextView description;

            public DetailsGalleryHolder(View view) {
                super(view);

                name = (TextView) view.findViewById(R.id.galleryItemName);
                description = (TextView) view.findViewById(R.id.galleryItemDescription);
            }

            @Override
            public void bindPhoto(Photo photo) {
                super.bindPhoto(photo);

                // Set before the try, so a failure here is not caught below.
                name.setText(photo.wycieczka.nazwa);
                c_wycieczkiOpcje.c_wycieczka wycieczka = photo.wycieczka;
                // Any exception skips building the description, and the view is cleared instead.
                try {
                    String opis = "Wycieczka " + wycieczka.typ + " ";
                    // A null tag list throws here and sends control to the catch, which clears the
                    // description.
                    wycieczka.tagi.size();
                    opis += ", " + wycieczka.trudnosc;
                    // Length is shown only when the trip's track file exists and has a length
                    if (wycieczka.sciezkaDostepna) {
                        opis += "\nDługość: " + new DecimalFormat("#.#").format(
                                wycieczka.dlugoscSciezki) + " km";
                    }
                    // odleglosc is in metres, divided by 1000; dlugoscSciezki is already in km. For
                    // example, 12345 shows as 12.3 km, with a locale-dependent separator.
                    opis += ", Odległość: " + new DecimalFormat("#.#").format(
                            wycieczka.odleglosc / 1000.0) + " km";
                    // The rating is printed as a fraction of 5, e.g. "Ocena: 4/5".
                    opis += "\nOcena: " + wycieczka.ocena + "/5";
                    description.setText(opis);
                }catch(Throwable e){
                    description.setText("");
                }
            }
        }
    }

    /**
     * Called after a checkbox click, once the photo's flag and the checked list are updated.
     */
    public interface OnPhotoCheckedChangedListener {
        void onPhotoCheckedChanged(Photo photo);
    }

    /**
     * Called when a row is clicked anywhere except its checkbox.
     */
    public interface OnPhotoClickedListener{
        void onPhotoClicked(Photo wpis);
    }
}
