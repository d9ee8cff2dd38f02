/*
 * Shows a screen with two buttons: one closes the app at once, the other opens MyPreferenceList
 * for a result with request code 3333. When that screen returns, the 3D settings are saved and the
 * app closes. Unlike ActivityClose, closeApp here always ends the process with System.exit after
 * setting result 3333. onCreate may also start the playback view when the options ask for it.
 */
package dalvenor.kamap.d3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class Break extends Activity // zworka
{
	void closeApp()	// zamknij zakoncz aplikacje intencja
	{
		Intent intencja = new Intent(); 
   		intencja.putExtra("funkcja", "nic"); 
   		setResult(3333, intencja); // 3333 close
   		finish();
   		// finish only schedules the close; System.exit ends the process right away.
   		System.exit(0);
	}
	
    @Override
    protected void onActivityResult(int p_requestCode, int p_resultCode, Intent intent) {
    	super.onActivityResult(p_requestCode, p_resultCode, intent);
    	
    	// Any result code is handled the same, so leaving the preference screen by any means
    	// closes the app.
    	if ((p_requestCode == 3333))    // 3333 close
    	{ 
    		
    		// If saving throws, the throwable is swallowed and closeApp is skipped, so this screen
    		// stays open.
    		try {
    			D3Activity.zapiszUstawienia3D();
   	    		closeApp();
    		}
    		catch (Throwable e) {
    			
    		}

    	} 
   }


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break);
        
        
        // opcje
        new c_Opcje(getApplicationContext());

        // c_Opcje is created just above with the application context before this static check
        // runs.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
	    {
   
         Intent zamknij_aplikacja;
         zamknij_aplikacja = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class); // przechowuje uchwyt intent
         startActivity(zamknij_aplikacja);
	    }
        
       
        
        Button buttonclose=(Button)findViewById(R.id.buttonClose);
        buttonclose.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	closeApp();
	    }
	    });
        
        Button button_d3_opcje=(Button)findViewById(R.id.button_d3_opcje);
        button_d3_opcje.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent game3DActivityApp = new Intent(getApplicationContext(), MyPreferenceList.class); // przechowuje uchwyt intent
		    	// onActivityResult checks this request code 3333 to save and close.
		    	startActivityForResult( game3DActivityApp, 3333); // 3333 close
		    }
		    });
       
    } 
    
    
    @Override
    protected void onPause() {
 	   super.onPause();
    }
     
    @Override
    protected void onResume() {
 	   super.onResume();
    }
    

}
