/*
 * Splash screen that, on each resume, copies three data files from the app assets into the
 * internal files directory on a background task, then opens the next intro screen or shows an
 * error and closes. copyFileOrDir decides from an expected byte size whether a copy is needed and
 * sets dataDir, which copyFile then writes into, so it must run first. The shared cancelled flag
 * is set by a key press or pause and cleared on resume. It stops a copy between chunks and keeps
 * onPostExecute from moving on. Before and after the task the screen orientation is locked to the
 * current one.
 */
package dalvenor.seemap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import dalvenor.kamap_pro.c_Opcje;

public class c_act_intro extends Activity
{
	Context appContext;
	c_act_intro self;

	c_Opcje options;

	protected boolean active = true;
	protected long splashDelayMs = 200;

	/**
	 * Target directory with a trailing slash, set by copyFileOrDir before each copyFile call.
	 */
	String dataDir = "";

	boolean cancelled = false;

	boolean initOk = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);


        appContext = getApplicationContext();

       self=this;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
	        try {
		        Method ms = StrictMode
				        .class
				        .getMethod("disableDeathOnFileUriExposure");

		        ms.invoke(null);
	        } catch (Exception e) {
		        e.printStackTrace();
	        }


        }
    }

	private boolean copyFile(String filename)
	{
		AssetManager assetManager = appContext.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String filename1=filename;
		try {
			Log.i("tag", "copyFile() "+filename);
			in = assetManager.open(filename);
			// An asset with an extra .mp3 ending is written without it, so pl_mala.kmp.mp3 lands
			// as pl_mala.kmp.
			if(filename.endsWith(".mp3")) filename1=filename.substring(0,filename.length()-4);
			out = new FileOutputStream(dataDir+filename1);
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
			  out.write(buffer, 0, read);
			  // Checked after each 1 KB chunk so a pause or key press stops the copy; the partial
			  // file keeps a wrong size, so the next run copies it again.
			  if(cancelled) return false;
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			return true;

		} catch(Throwable e) {
		} finally {
			try { if(in != null) in.close(); } catch(Throwable e) {}
			try { if(out != null) out.close(); } catch(Throwable e) {}
		}
		   // Reached after an exception; the finally block has already closed any open stream.
		   return false;
		}

	private boolean copyFileOrDir(String filename, long length)
	{
		try
		{
			   String filename1=filename;
			   if(filename.endsWith(".mp3")) filename1=filename.substring(0, filename.length()-4);

			   // getFileStreamPath gives the path in the app's private files directory; its length
			   // is 0 when the file does not exist.
			   File dataDir1 = appContext.getFileStreamPath(filename1);
			   dataDir=dataDir1.getParent()+"/";
			   boolean success=true;
			   // Copies only on a size mismatch, so a file already present with the expected size
			   // is kept; after copying, a size that still differs counts as failure.
			   if(dataDir1.length() != length) //jeżeli brak pliku lub inny rozmiar
			   {
				   success=copyFile(filename);
				   if(success && appContext.getFileStreamPath(filename1).length()!=length)
					   return false;
			   }

			  return success;
		}catch(Throwable e){return false;}

	}
	
	 private class Watek_asynchroniczny extends AsyncTask<String, Void, String>
	 {

	     protected String doInBackground(String... params)
	     {
	        try {
	        	
	        long start=System.currentTimeMillis();

	        // Each file is tried only if the earlier ones succeeded and nothing cancelled; the
	        // numbers are expected sizes in bytes.
	        initOk = copyFileOrDir("pl_mala.kmp.mp3",5147577l);
			  if(initOk && !cancelled)	
			  initOk=copyFileOrDir("pl_mala.klb",1024l);
	        if(initOk && !cancelled)	
	        initOk=copyFileOrDir("pl_mala.kmd",572l);

	        if(initOk && !cancelled)
	        {
		        options = new c_Opcje(getApplicationContext());

			        c_Opcje.kasowanie_pierwsze_uruchomienie();
			  long teraz = (System.currentTimeMillis()-start);
		      // Pads the work to at least one second: 300 ms of copying adds a 700 ms sleep.
		      if(1000-teraz > 0) SystemClock.sleep(1000-teraz);
	        }

	         return null;
			
	        
	       } catch(Throwable e) {
	    	   // Any failure, including in c_Opcje setup, makes onPostExecute show the error
	    	   // instead of moving on.
	    	   initOk=false;
	    	}
	        return null;
	     }

	     @Override
		protected void onPreExecute()
	     {
	    	stopOrientation();
		 }

	     protected void onPostExecute(String result)
	     {
	    	 try {
	    		stopOrientation(); 
	    	 // A cancelled run does nothing here; the next onResume starts a fresh task.
	    	 if(!cancelled)
	    	 if(initOk) {
	    		 
		 		   self.finish();
		 		  startActivity(new Intent(getApplicationContext(),c_act_intro_reklama.class));
		 		   
		 		 	   
	    	 } else {
	    		 Toast.makeText(getApplicationContext(),getString(R.string.blad_inicjalizacji), 2000).show();
	    		 finish();
	    	 }
	    	 }catch(Throwable e){ 
	    		 Toast.makeText(getApplicationContext(),getString(R.string.blad_inicjalizacji),2000).show(); 
	    			finish();
	    	 };
	     }
	 }


	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {   
	   // Setting the flag before finishing stops a running copy and its navigation.
	   cancelled=true;
	   finish();
	   return super.onKeyDown(keyCode, event);
	  }

	 @Override
		protected void onPause() {
	    	super.onPause();
	    	cancelled=true;
	    }

		@Override
		protected void onResume() {
			super.onResume();
			cancelled=false;
			// A new task starts on every resume, so returning to this screen repeats the size
			// checks.
			new Watek_asynchroniczny().execute(new String[] {""});
		}

	/**
	 * Requests the fixed orientation that matches the current rotation.
	 */
	private void stopOrientation()
	{
		// In a portrait configuration, rotations 0 and 270 map to portrait and any other to
		// reverse portrait; otherwise 0 and 90 map to landscape and any other to reverse
		// landscape.
		int natural_orientation = getResources().getConfiguration().orientation;
		Display display = getWindowManager().getDefaultDisplay();
		int rot=display.getOrientation();
	    if (natural_orientation == Configuration.ORIENTATION_PORTRAIT) {
	        switch (rot) {
	            case Surface.ROTATION_0:
	            case Surface.ROTATION_270:
	            	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            	 return;
	            case Surface.ROTATION_90:
	                rot=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;
	            default:
	            	rot=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
	        }
	    } else {
	        switch (rot) {
	            case Surface.ROTATION_0:
	            case Surface.ROTATION_90:
	            	rot=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            	break;
	            case Surface.ROTATION_270: 
	            	rot=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
	            default:
	            	rot=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break; 
	        }    
	    }
		setRequestedOrientation(rot);   
	}
}
