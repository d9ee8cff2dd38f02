/*
 * Entry screen for map downloads. It sets up the shared c_Opcje state and, if
 * c_Opcje.odtwazanie_sprawdz_czy_odtwarzac reports that playback must resume, opens the playback
 * view on top. It then shows two clickable HTML links. The back key returns result 1 with
 * "wyjdz"="nie". Temporary GPS is stopped in onPause and restarted in onResume.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_info extends Activity 
	{
	void exitWithoutDownload()
		{
		Intent intent=new Intent();
		intent.putExtra("wyjdz", "nie");
		intent.putExtra("funkcja", "nic"); 
		setResult(1, intent);			
		finish();		
		}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pobierz_info);        
        TextView tekst;  
          
        // The instance is discarded; the constructor runs before the static c_Opcje calls below.
        new c_Opcje(getApplicationContext());
                
 		if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true)							//sprawdza czy trzeba odtworzyc
 			{
 			Intent intent=new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);			
			// Started without waiting for a result, so this screen stays underneath the playback
			// view.
			startActivity(intent); 		
 			}
        
        tekst=(TextView)findViewById(R.id.text_link_mapy);
        tekst.setText(Html.fromHtml("<a href=\"http://www.mapstore.example/zakup/zasiegi_map.html\">mapy</a>"));
        // Without LinkMovementMethod the anchor is only rendered and cannot be tapped.
        tekst.setMovementMethod(LinkMovementMethod.getInstance());   
        
        tekst=(TextView)findViewById(R.id.text_link_sklepy);
        tekst.setText(Html.fromHtml("<a href=\"http://www.mapstore.example/zakup/sklep_pozostale_sklepy.html\">zakupy</a>"));
        tekst.setMovementMethod(LinkMovementMethod.getInstance());        
        }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
			exitWithoutDownload();
			}	
		return super.onKeyDown(keyCode, event);
		}	
		
	@Override
	protected void onPause() 
		{
	    super.onPause();	    	    
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
		}

	@Override
	protected void onResume() 
		{
	    super.onResume();	    
	    c_Opcje.gpsOpcje.startGPSTymczasowo();
		}

	}
