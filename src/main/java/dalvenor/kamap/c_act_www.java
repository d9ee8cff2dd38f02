/*
 * Displays the web page whose address comes in the playURL intent extra, with JavaScript and zoom
 * enabled. On a fresh start the address is loaded 50 ms after onCreate. After recreation, the
 * WebView history saved in onSaveInstanceState is restored instead. Links open in this view; the
 * back key and the back button walk the page history, while the close button, or back on the first
 * page, finishes.
 */
package dalvenor.kamap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/***
 * wyswietla strone www przekazana w "playURL"
 */
public class c_act_www extends Activity {
	
	WebView webView;   
	String  homeUrl     =   "";
    
	private void startBrowser()
	{
		webView.loadUrl(homeUrl);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{       	
        super.onCreate(savedInstanceState);
            
        setContentView(R.layout.www);

		new c_Opcje(getApplicationContext());
		
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true)
		{
			Intent myIntent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(myIntent);
		}
		
        webView = (WebView) findViewById(R.id.webview_k);  

	        // A non-null bundle means recreation. homeUrl then stays empty, and an empty bundle
	        // leaves the WebView blank.
	        if (savedInstanceState != null)
	    	{
	    		WebSettings webSettings = webView.getSettings();  
	    		webSettings.setJavaScriptEnabled(true);
	    		webSettings.setSupportZoom(true);
	    		if (!savedInstanceState.isEmpty())
	    		{
	    			webView.restoreState(savedInstanceState);
	    		}		
	    	}
	    	else
	    	{
	    		Intent i = getIntent();
		  		Bundle extras = i.getExtras();
		  		homeUrl= extras.getString("playURL");

	    		WebSettings webSettings = webView.getSettings();  
	    		webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);

                webView.setWebViewClient(new WebViewClient());  // otwiera adresy w tym oknie

		          // The load is posted, so it runs after onCreate returns, once the client below
		          // is installed.
		          Handler hh1 = new Handler();
		          
		          hh1.postDelayed(new Runnable()
	        	  {
	                  public void run() {
	                	  startBrowser();
	                  }
		          }, 50);
	    	}
	  
	        // This client replaces the one set above and applies in both branches; it keeps
	        // navigation inside the view and resets the title to SeeMap at each page start.
	        webView.setWebViewClient(new WebViewClient()
	        {
	        	public void onPageStarted(WebView view, String url, Bitmap favicon) 
	        	{
	        		setTitle("SeeMap");
	        	}
	        });
		
		 ((Button) findViewById(R.id.button_cofnij)).setOnClickListener(new View.OnClickListener()
		 {

            public void onClick(View v)
            {
           		if (webView.canGoBack())
    			webView.goBack();
            	
            }
        });
		 
		 
		 ((Button) findViewById(R.id.button_zamknij)).setOnClickListener(new View.OnClickListener() {

             public void onClick(View v) {
                 finish();
             }
         });
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		if(webView.canGoBack()==true)
    		{
    			webView.goBack();
    		}
    		else
    		{
    			finish();
    		}  		
    	}
    	// Only the back key is consumed; other keys reach super.onKeyDown.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    		return true;
    	return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Stores the history and pages in the same bundle as the activity state, which onCreate
    	// hands back to restoreState.
    	webView.saveState(outState);
    	super.onSaveInstanceState(outState);
    }
}
