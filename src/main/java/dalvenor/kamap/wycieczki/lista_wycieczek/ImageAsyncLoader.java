/*
 * Loads scaled, rotated thumbnails into ImageViews off the UI thread and keeps the decoded bitmaps
 * in an in-memory LRU cache keyed by photo path. On a cache hit, load shows the bitmap directly.
 * On a miss, it puts a placeholder AsyncDrawable into the view that holds a weak link to a new
 * BitmapLoaderTask; later loads for the same view use that link to find and cancel an outdated
 * task. When a task finishes, its bitmap is shown only if the view still points to that task, so a
 * recycled view never shows the image for an earlier path.
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

public class ImageAsyncLoader
{

    private LruCache<String, Bitmap> memoryCache;
    private int targetHeight;
    private int targetWidth;

    public ImageAsyncLoader( int targetWidth,  int targetHeight )
    {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // The cache budget is one eighth of the heap limit, in kilobytes. For example, a 256 MB
        // limit gives 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
         final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>( cacheSize )
        {
            @Override
             protected int sizeOf( String key, Bitmap bitmap )
            {
                // Measures size in kilobytes to match the budget's unit. For example, a 300×300
                // ARGB_8888 bitmap (1200 bytes per row) counts as 351.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Returns false when the view is already loading this same path, so no second task starts. A
     * task for another path, or one whose path is still null, is cancelled and true is returned.
     */
    private boolean cancelPotentialWork(String photoPath,  ImageView imageView)
    {
         final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
        if (bitmapLoaderTask != null)
        {
             final String otherPhotoPath = bitmapLoaderTask.photoPath;

            if ((otherPhotoPath == null) || !otherPhotoPath.equals(photoPath))
            {
                bitmapLoaderTask.cancel(true);
            }
            else
            {
                return false;
            }
        }

         return true;
    }

    public static BitmapLoaderTask getBitmapLoaderTask( ImageView imageView)
    {
        if (imageView != null)
        {
             final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                 final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapLoaderTask();
            }
        }

        return null;
    }

    /**
     * Keeps the first bitmap stored for a key; a later bitmap for the same path is not stored.
     */
    public void addBitmapToMemoryCache( String key,  Bitmap bitmap )
    {
        if (getBitmapFromMemCache(key) == null)
        {
            memoryCache.put(key, bitmap);
        }
    }

    public  Bitmap getBitmapFromMemCache( String key)
    {
        return memoryCache.get(key);
    }

    /**
     * A cache hit is shown at once with no task. On a miss, the placeholder stays in the view
     * until the task's result arrives.
     */
    public void load( String photoPath,  ImageView imageView,  Bitmap placeholderBitmap)
    {
         Bitmap cachedBitmap = getBitmapFromMemCache(photoPath);

        if (cachedBitmap != null)
        {
            imageView.setImageBitmap(cachedBitmap);
        }
        else if (cancelPotentialWork(photoPath, imageView))
        {
             final BitmapLoaderTask bitmapLoaderTask = new BitmapLoaderTask(imageView);
             final Resources resources = imageView.getContext().getResources();
             final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, bitmapLoaderTask);
            imageView.setImageDrawable(asyncDrawable);
            bitmapLoaderTask.execute(photoPath);
        }
    }

    private static class AsyncDrawable extends BitmapDrawable
    {

         /**
          * Held weakly so the drawable does not keep a finished or cancelled task alive.
          */
         private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

        public AsyncDrawable( Resources res,  Bitmap bitmap,  BitmapLoaderTask bitmapLoaderTask )
        {
            super(res, bitmap);
            bitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(bitmapLoaderTask);
        }

        public BitmapLoaderTask getBitmapLoaderTask()
        {
            return bitmapLoaderTaskReference.get();
        }
    }

    public class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap>
    {

         private final WeakReference<ImageView> imageViewReference;
         /**
          * Set only when doInBackground starts, so until then cancelPotentialWork sees null and
          * cancels the task.
          */
         private String photoPath;

        public BitmapLoaderTask( ImageView imageView )
        {

            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Runs on the background thread. A failed decode is logged and yields null, which is
         * neither cached nor shown.
         */
        protected Bitmap decodeThumbnail(String... params)
        {
            this.photoPath = params[0];

            Bitmap bitmap = null;

            try
            {
                bitmap = new Photo(photoPath).getRotatedThumbnail(targetWidth, targetHeight);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (bitmap != null)
            {
                addBitmapToMemoryCache(photoPath, bitmap);
            }
            return bitmap;
        }

        protected void showBitmap( Bitmap bitmap)
        {

            // A cancelled task's result is dropped, even though decodeThumbnail may already have
            // put it in the cache.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null)
            {
                 final ImageView imageView = imageViewReference.get();
                // Shows the bitmap only if the view still holds this task's AsyncDrawable; if a
                // newer load has replaced it, nothing is shown.
                if (this == getBitmapLoaderTask(imageView))
                {
                    if (imageView != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        @Override
        protected Bitmap doInBackground( String... params)
        {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute( Bitmap bitmap)
        {
            showBitmap(bitmap);
        }
    }
}
