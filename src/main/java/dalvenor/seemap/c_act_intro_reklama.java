/*
 * Second splash screen that shows the compass layout and, after a delay, locks the orientation,
 * closes itself and opens c_act_kamap. onResume posts zamknijRunnable on the handler after
 * splashDelayMs, and onPause removes it, so leaving the screen cancels the pending switch and
 * returning restarts the full delay. phase starts at 1, so the first run of the runnable takes the
 * closing branch.
 */
package dalvenor.seemap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;

import dalvenor.kamap_pro.c_act_kamap;

public class c_act_intro_reklama extends Activity
{
	Context appContext;
	c_act_intro_reklama self;

	LinearLayout compassLayout;
	LinearLayout galileosLayout;


	// Set the duration of the splash screen
	protected boolean active = true;
	protected long splashDelayMs = 2000;
	/**
	 * With 0 the runnable first swaps to the second layout and re-posts itself; 1 goes straight to
	 * closing.
	 */
	int phase = 1;

	String dataDir = "";

	boolean paused = false;
	boolean resumed = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_reklama);


        appContext = getApplicationContext();

       self=this;

		compassLayout = (LinearLayout)findViewById(R.id.linearLayout_compass);
		galileosLayout = (LinearLayout)findViewById(R.id.linearLayout_galileos);

		compassLayout.setVisibility(View.VISIBLE);
		// The second layout is shown only by the phase 0 branch of the runnable.
		galileosLayout.setVisibility(View.GONE);

	}

	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {   
	   paused=true;
		finish();
	   return super.onKeyDown(keyCode, event);
	  }

	 @Override
		protected void onPause(){
	    	super.onPause();
			paused=true;
		    // Removing the pending runnable stops the timer from finishing this screen and opening
		    // the map screen after it has been left.
		    this.mHandler.removeCallbacks(zamknijRunnable);
	    }

	private Handler mHandler = new Handler();

	private Runnable zamknijRunnable = new Runnable()
	{
		public void run()
		{
			// Shows the second layout for 600 ms; setting phase to 1 makes the re-posted run take
			// the closing branch.
			if(phase==0) {
				compassLayout.setVisibility(View.GONE);
				galileosLayout.setVisibility(View.VISIBLE);
				mHandler.postDelayed(zamknijRunnable,600);

				phase=1;

			} else {

				stopOrientation();
				self.finish();
				startActivity(new Intent(getApplicationContext(), c_act_kamap.class));
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		paused=false;
		// Posted with the full 2000 ms on every resume, since onPause cleared any earlier post.
		this.mHandler.postDelayed(zamknijRunnable,splashDelayMs);
		stopOrientation();
	}

	private void stopOrientation()
	{
		// Same mapping as in c_act_intro: the configuration orientation and display rotation
		// choose portrait, reverse portrait, landscape or reverse landscape.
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
