/*
 * Asks whether to start a new track: Utworz makes a fresh c_sciezka in folder paths/ the global
 * current track, deletes its temporary file, marks that none exists, starts it with NowaSciezka
 * and closes, while Anuluj only closes.
 */
package dalvenor.kamap.sciezka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_sciezka_nowa extends Activity{

	c_sciezka track;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sciezka_nowa);
        
        @SuppressWarnings("unused")
		c_Opcje opcje =  new c_Opcje(getApplicationContext());
        
	   	// In playback mode the playback view is opened first, and this screen stays below it.
	   	if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true){
			Intent o = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(o);
		}
		
		// The new track uses folder "paths/" and the name "sciezka1", as the track menu's "new" does.
		track = new c_sciezka("paths/", "sciezka1", getApplicationContext());
		
		((Button)findViewById(R.id.utworz)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	c_Opcje.gpsOpcje.sciezka = track;
            	track.skasujTemp();
            	// brakPlikuTemp is set after skasujTemp, so the track records that no temporary
            	// file is left before NowaSciezka runs.
            	track.brakPlikuTemp = true;
            	track.NowaSciezka();
            	finish();
            }
		});
		
		((Button)findViewById(R.id.anuluj)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
		});
		
	}
}
