/*
 * Runs while the shared flag c_Opcje.trwa_odtwarzanie equals 2: starts c_odtwazanie_service and
 * animates a progress bar from a Handler that polls the flag every 300 ms. When the flag holds
 * another value, exitPlayback returns result 1 with "wyjdz"="tak" and closes the screen. The back
 * key instead sets the shared przerwij_pobieranie flag and returns result 1111. Polling stops in
 * onPause, together with temporary GPS, and restarts in onResume.
 */
package dalvenor.kamap.odtwazanie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_odtwarzanie_widok extends Activity 
	{
	ProgressBar progressBar;
	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper and the
	 * runnable may update the progress bar directly.
	 */
	private Handler mHandler = new Handler();	
	int progress = 0;
	int refreshDelay = 300;
	
	private Runnable pobierzRunnable = new Runnable()
		{
	    public void run()
	    	{
	        try
	        	{
	        	// Each tick adds 10, and 110 wraps to 0, so the bar makes one cycle every 11
	        	// ticks, about 3.3 s at 300 ms.
	        	if(c_Opcje.trwa_odtwarzanie==2)
	        		{
		        	progress+=10;
		        	if(progress>100)
		        		progress = 0;
		        	progressBar.setProgress(progress);
		        	mHandler.postDelayed(pobierzRunnable, refreshDelay);	
	        		}		        									
	        	else
	        		exitPlayback();	        		
	        	}
	        catch(Throwable ignored)
	        	{
	        	// Any failure only reschedules the tick, so polling goes on until the flag changes
	        	// or the screen pauses.
	        	mHandler.postDelayed(pobierzRunnable, refreshDelay);	
	        	}
	    	}
		};
	
	void exitPlayback()
		{		
		Intent intent=new Intent();
		intent.putExtra("wyjdz", "tak");
		intent.putExtra("funkcja", "nic"); 
		setResult(1, intent);			
		finish();
		}	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.odtwarzanie_widok);   
         
        progressBar = (ProgressBar)findViewById(R.id.progressBar_pobieraj);
        progressBar.setProgress(0);
        progressBar.setMax(100);        
        
        // The service is started through the shared c_Opcje.context, not through this activity.
        Intent mServiceIntent=new Intent(c_Opcje.context,c_odtwazanie_service.class);
		c_Opcje.context.startService(mServiceIntent);        
        
        mHandler.postDelayed(pobierzRunnable, refreshDelay);
        }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
			c_Opcje.pobierz_Opcje.przerwij_pobieranie=true;
			Intent intent=new Intent();
			intent.putExtra("funkcja", "nic");
			setResult(1111, intent);			
			finish();
			}	
		return super.onKeyDown(keyCode, event);
		}
	
	@Override
	protected void onPause() 
		{
	    super.onPause();  
	    mHandler.removeCallbacks(pobierzRunnable);
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
		}

	@Override
	protected void onResume() 
		{
	    super.onResume();
	    // Removing first makes sure the post from onCreate and this one do not run as two parallel
	    // chains.
	    mHandler.removeCallbacks(pobierzRunnable);
	    mHandler.postDelayed(pobierzRunnable, refreshDelay);	    
		}

	}
