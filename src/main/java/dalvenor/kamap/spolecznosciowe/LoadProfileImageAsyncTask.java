/*
 * Downloads an image from a URL on a background thread and shows it in the ImageView given to the
 * constructor. doInBackground decodes the stream named by the first parameter through
 * downloadBitmap. onPostExecute then passes the result to showBitmap on the UI thread; the result
 * is null if the download or decoding failed.
 */
package dalvenor.kamap.spolecznosciowe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class LoadProfileImageAsyncTask extends AsyncTask {
	ImageView imageView;
	 
	public LoadProfileImageAsyncTask(ImageView imageView) {
		this.imageView = imageView;
	}
 
	protected Bitmap downloadBitmap(String... stringUrl) {
		String url = stringUrl[0];
		Bitmap icon = null ;
		try {
			InputStream in = new URL(url).openStream();
			try {
				icon = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}

	protected void showBitmap(Bitmap bitmap){
		imageView.setImageBitmap(bitmap);
	}
 
	@Override
	protected Object doInBackground(Object... stringUrl) {
		// The params array is cast to String[], and only its first element is read as the URL.
		Bitmap bitmap = downloadBitmap( (String[])stringUrl);
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Object bitmap) {
		showBitmap((Bitmap)bitmap);
	}
}
