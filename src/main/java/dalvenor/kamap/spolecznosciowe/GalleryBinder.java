/*
 * Binds a list of Photo objects to RecyclerView rows, either as grid thumbnails or as linear rows
 * that also show a name and description. GalleryAdapter owns the photo list and a checkedPhotos
 * list that mirrors each photo's checked flag. add, remove, clearCheckedPhotos and the holders'
 * checkbox clicks update the flag and that list together. The two concrete adapters differ only in
 * the layout and holder they create. Every holder loads its thumbnail through the adapter's shared
 * ImageAsyncLoader, with a placeholder bitmap. Clicks on a row or its checkbox are reported
 * through the two listener interfaces, and either listener may be left unset.
 */
package dalvenor.kamap.spolecznosciowe;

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

import java.util.ArrayList;
import java.util.List;

import dalvenor.seemap.R;

public final class GalleryBinder {
    
    /**
     * Called after the photo's checked flag and the adapter's checked list have already been
     * updated, so both already reflect the new state.
     */
    public static interface OnPhotoCheckedChangedListener {
        public abstract void onPhotoCheckedChanged(final Photo photo);
    }
    
    public static interface OnPhotoClickedListener {
        public abstract void onPhotoClicked(final Photo photo);
    }
    
    public static class DetailsGalleryAdapter extends GalleryAdapter {
        public DetailsGalleryAdapter(final Context context, final List<Photo> photos) {
            super(context, photos);
        }
        
        /**
         * Inflates the linear layout, which must hold the name and description views as well as
         * the image and checkbox that the base holders look up.
         */
        @Override
        public GalleryAdapter.GalleryHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.gallery_item_linear, viewGroup, false);
            return new DetailsGalleryHolder(view);
        }
    }
    
    public static class BasicGalleryAdapter extends GalleryAdapter {
        
        public BasicGalleryAdapter(final Context context, final List<Photo> photos) {
            super(context, photos);
        }
        
        @Override
        public GalleryAdapter.GalleryHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.gallery_item_grid, viewGroup, false);
            return new BasicGalleryHolder(view);
        }
    }
    
    public static abstract class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {
        private OnPhotoCheckedChangedListener checkedListener;
        /**
         * Holds the photos whose flag is set; it is built from the initial list and then kept in
         * step by every method that changes it, and getCheckedPhotos and getCheckedPhotosCount
         * read only this list.
         */
        private List<Photo> checkedPhotos;
        private OnPhotoClickedListener clickedListener;
        private ImageAsyncLoader imageAsyncLoader;
        private List<Photo> photos;
        /**
         * Decoded once per adapter and shown by each holder until that holder's thumbnail finishes
         * loading.
         */
        private final Bitmap placeholderBitmap;
        
        public GalleryAdapter(final Context context, final List<Photo> photos) {
            this.photos = photos;
            this.checkedPhotos = new ArrayList<>();
            for (final Photo photo : photos) {
                if (photo.isChecked()) {
                    this.checkedPhotos.add(photo);
                }
            }
            // Thumbnails are requested as squares of THUMBNAIL_SIZE_DP converted to pixels, and
            // the loader caches them by file path.
            final int thumbnailSize = ImageUtils.convertDpToPixels(ImageUtils.THUMBNAIL_SIZE_DP);
            this.imageAsyncLoader = new ImageAsyncLoader(thumbnailSize, thumbnailSize);
            this.placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo);
        }
        
        public void add(final Photo photo) {
            this.photos.add(photo);
            if (photo.isChecked()) {
                this.checkedPhotos.add(photo);
            }
            // The new photo goes at the end, so its position is the new size minus one; for
            // example, adding to three photos notifies position 3.
            this.notifyItemInserted(this.photos.size() - 1);
        }
        
        /**
         * Unchecks each checked photo and refreshes its row by position before emptying the list,
         * so bound checkboxes redraw unchecked; no checked-listener callback fires here.
         */
        public void clearCheckedPhotos() {
            int i = 0;
            for (final Photo photo : this.photos) {
                if (photo.isChecked()) {
                    photo.setChecked(false);
                    this.notifyItemChanged(i);
                }
                i += 1;
            }
            this.checkedPhotos.clear();
        }
        
        /**
         * Returns a new array in the order the photos were checked, not in list order.
         */
        public Photo[] getCheckedPhotos() {
            return this.checkedPhotos.toArray(new Photo[this.checkedPhotos.size()]);
        }
        
        public int getCheckedPhotosCount() {
            return this.checkedPhotos.size();
        }
        
        @Override
        public int getItemCount() {
            return this.photos.size();
        }
        
        public int indexOf(final Photo photo) {
            return this.photos.indexOf(photo);
        }
        
        @Override
        public void onBindViewHolder(final GalleryAdapter.GalleryHolder holder, final int position) {
            holder.bindPhoto(this.photos.get(position));
        }
        
        /**
         * index must be in range or get throws; the row is then reported as removed at that same
         * index.
         */
        public void remove(final int index) {
            final Photo photo = this.photos.get(index);
            this.photos.remove(photo);
            if (photo.isChecked()) {
                this.checkedPhotos.remove(photo);
            }
            this.notifyItemRemoved(index);
        }
        
        /**
         * A photo that is not in the list is ignored; otherwise it is removed at its found
         * position, so the notification matches the row.
         */
        public void remove(final Photo photo) {
            final int index = this.photos.indexOf(photo);
            if (index < 0) {
                return;
            }
            
            this.photos.remove(index);
            if (photo.isChecked()) {
                this.checkedPhotos.remove(photo);
            }
            this.notifyItemRemoved(index);
        }
        
        public void setOnPhotoCheckedChangedListener(final OnPhotoCheckedChangedListener listener) {
            this.checkedListener = listener;
        }
        
        public void setOnPhotoClickedListener(final OnPhotoClickedListener listener) {
            this.clickedListener = listener;
        }
        
        /**
         * Replaces the photo at index and rebinds that row.
         */
        public void update(final int index, final Photo photo) {
            this.photos.set(index, photo);
            this.notifyItemChanged(index);
        }
        
        /**
         * Declared as an inner class, so it reads the enclosing adapter's loader and placeholder
         * directly.
         */
        public class BasicGalleryHolder extends GalleryHolder {
            private ImageView imageView;
            
            public BasicGalleryHolder(final View view) {
                super(view);
                this.imageView = view.findViewById(R.id.galleryItemImage);
            }
            
            @Override
            public void bindPhoto(final Photo photo) {
                super.bindPhoto(photo);
                // The loader shows a cached thumbnail at once, or shows the placeholder until a
                // background load for this path finishes.
                imageAsyncLoader.load(photo.getAbsolutePath(), this.imageView, placeholderBitmap);
            }
        }
        
        public class DetailsGalleryHolder extends BasicGalleryHolder {
            private TextView description;
            private TextView name;
            
            public DetailsGalleryHolder(final View view) {
                super(view);
                this.name = view.findViewById(R.id.galleryItemName);
                this.description = view.findViewById(R.id.galleryItemDescription);
            }
            
            @Override
            public void bindPhoto(final Photo photo) {
                super.bindPhoto(photo);
                this.name.setText(photo.getNameWithoutExtension());
                this.description.setText(photo.getDescription());
            }
        }
        
        /**
         * The row and its checkbox both use this holder as their click listener, and onClick tells
         * them apart by view id; each inflated layout needs a view with id galleryItemCheckBox, or
         * the constructor fails.
         */
        public abstract class GalleryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CheckBox checkBox;
            private Photo photo;
            
            public GalleryHolder(final View view) {
                super(view);
                view.setOnClickListener(this);
                this.checkBox = view.findViewById(R.id.galleryItemCheckBox);
                this.checkBox.setOnClickListener(this);
            }
            
            public void bindPhoto(final Photo photo) {
                this.photo = photo;
                // When a view is recycled, rebinding resets the checkbox from the model, so it
                // does not keep the previous row's state.
                this.checkBox.setChecked(photo.isChecked());
            }
            
            @Override
            public void onClick(final View view) {
                switch (view.getId()) {
                    case R.id.galleryItemCheckBox:
                        // A CheckBox toggles itself before its click listener runs, so isChecked
                        // already holds the new state here; that state is copied to the photo and
                        // to the checked list.
                        if (this.checkBox.isChecked()) {
                            this.photo.setChecked(true);
                            checkedPhotos.add(this.photo);
                        } else {
                            this.photo.setChecked(false);
                            checkedPhotos.remove(this.photo);
                        }
                        if ((checkedListener != null)) {
                            checkedListener.onPhotoCheckedChanged(this.photo);
                        }
                        break;
                    // Any other view id, meaning the row itself, counts as a plain photo click.
                    default:
                        if ((clickedListener != null)) {
                            clickedListener.onPhotoClicked(this.photo);
                        }
                        break;
                }
            }
        }
    }
}
