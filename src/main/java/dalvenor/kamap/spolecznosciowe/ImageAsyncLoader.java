/*
 * Loads thumbnails into ImageViews on a background AsyncTask and keeps the decoded bitmaps in an
 * in-memory LRU cache keyed by file path. load shows a cached bitmap at once. Otherwise it puts
 * into the view an AsyncDrawable that holds the placeholder and a weak link to a new task, and
 * cancels any older task loading a different path. The drawable is how a task and a view find each
 * other: a finished task sets its bitmap only if the view's drawable still points at that same
 * task. This way a recycled view never receives a stale image.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

public class ImageAsyncLoader {
    private int targetHeight;
    private int targetWidth;
    private LruCache<String, Bitmap> memoryCache;
    
    public ImageAsyncLoader(final int targetWidth, final int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        
        // The cache budget is one eighth of the maximum heap, in kilobytes; for example, a 256 MB
        // heap gives 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        
        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Sizes are counted in kilobytes to match the budget; a bitmap with 800 row bytes
                // and 200 rows counts as 156.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }
    
    /**
     * Returns false when the view already has a task for the same path, so no duplicate load
     * starts; a task whose photoPath is still null has not begun loading and is cancelled.
     */
    private boolean cancelPotentialWork(final String photoPath, final ImageView imageView) {
        final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
        
        if (bitmapLoaderTask != null) {
            final String otherPhotoPath = bitmapLoaderTask.photoPath;
            if ((otherPhotoPath == null) || !otherPhotoPath.equals(photoPath)) {
                bitmapLoaderTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        
        // No task associated with the ImageView or an existing task was cancelled
        return true;
    }
    
    public static BitmapLoaderTask getBitmapLoaderTask(final ImageView imageView) {
        if ((imageView != null)) {
            final Drawable drawable = imageView.getDrawable();
            if ((drawable instanceof AsyncDrawable)) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapLoaderTask();
            }
        }
        
        return null;
    }
    
    /**
     * An existing entry for the key is kept, not replaced.
     */
    public void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        if (this.getBitmapFromMemCache(key) == null) {
            this.memoryCache.put(key, bitmap);
        }
    }
    
    public Bitmap getBitmapFromMemCache(final String key) {
        return this.memoryCache.get(key);
    }
    
    public void load(final String photoPath, final ImageView imageView, final Bitmap placeholderBitmap) {
        final Bitmap bitmap = getBitmapFromMemCache(photoPath);
        
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(photoPath, imageView)) {
            final BitmapLoaderTask bitmapLoaderTask = new BitmapLoaderTask(imageView);
            final Resources res = imageView.getContext().getResources();
            // The drawable holds only a weak reference to the task, and the task only a weak one
            // to the view, so neither keeps the other alive.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, placeholderBitmap, bitmapLoaderTask);
            imageView.setImageDrawable(asyncDrawable);
            bitmapLoaderTask.execute(new String[] {
                photoPath
            });
        }
    }
    
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;
        
        public AsyncDrawable(final Resources res, final Bitmap bitmap, final BitmapLoaderTask bitmapLoaderTask) {
            super(res, bitmap);
            this.bitmapLoaderTaskReference = new WeakReference<>(bitmapLoaderTask);
        }
        
        public BitmapLoaderTask getBitmapLoaderTask() {
            return this.bitmapLoaderTaskReference.get();
        }
    }
    
    public class BitmapLoaderTask extends AsyncTask {
        private String photoPath;
        private final WeakReference<ImageView> imageViewReference;
        
        public BitmapLoaderTask(final ImageView imageView) {
            this.imageViewReference = new WeakReference<>(imageView);
        }
        
        protected Bitmap loadBitmap(final String... params) {
            // photoPath is assigned here on the background thread, which is why
            // cancelPotentialWork can see null for a task that has not started yet.
            this.photoPath = params[0];
            
            Bitmap bitmap = null;
            try {
                final Photo photo = new Photo(this.photoPath);
                bitmap = photo.getRotatedThumbnail(targetWidth, targetHeight);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            
            if (bitmap != null) {
                addBitmapToMemoryCache(this.photoPath, bitmap);
            }
            return bitmap;
        }
        
        protected void showBitmap(final Bitmap bitmap) {
            // A cancelled task discards its result, even though the bitmap may already be in the
            // cache.
            final Bitmap bitmapVar = this.isCancelled() ? null : bitmap;
            
            if ((this.imageViewReference != null) && (bitmapVar != null)) {
                final ImageView imageView = this.imageViewReference.get();
                final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
                
                // Sets the bitmap only if the view is still alive and still bound to this task
                // rather than to a newer one.
                if ((this == bitmapLoaderTask) && (imageView != null)) {
                    imageView.setImageBitmap(bitmapVar);
                }
            }
        }
        
        @Override
        protected Object doInBackground(final Object[] params) {
            return this.loadBitmap((String[]) params);
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            this.showBitmap((Bitmap) result);
        }
    }
}
