/*
 * Shows an info screen with two link-styled labels that open pages in the in-app c_act_www
 * activity, plus the installed version name and version code. On creation it may also start the
 * playback view right away, depending on an option check in c_Opcje. Leaving through the back key
 * or the action-bar up arrow returns result code 1 with the extras "wyjdz" and "funkcja". While
 * the screen is paused, the shared GPS helper is stopped, and it is started again on resume.
 */
package dalvenor.kamap;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_info extends AppCompatActivity
{

 	@Override
	public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.info);
		ActionBar pasek_akcji =getSupportActionBar();
		pasek_akcji.setDisplayHomeAsUpEnabled(true);
		pasek_akcji.setDisplayShowHomeEnabled(true);
		
		//sprawdzanie czy ma włączyć od razu odwtarzanie mapy
		new c_Opcje(this.getApplicationContext());
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
		{
			Intent odtwarzanie_widok=new Intent(this.getApplicationContext(),c_act_odtwarzanie_widok.class);
			this.startActivity(odtwarzanie_widok);
		}
		TextView textlicencja=(TextView)findViewById(R.id.textlicencja);
		String temp_tekst = "<a href=\"http://www.shop.example/zakup/licencja_program.html\">licencja</a>";
		// No link movement method is set, so the anchor in this markup only styles the text; the
		// click listener below decides which address is opened.
		Spanned text = Html.fromHtml(temp_tekst);
		textlicencja.setText(text);
		textlicencja.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Bundle mBundle = new Bundle();
				// c_act_www receives the page address under the "playURL" key, and this address
				// differs from the one shown in the markup above.
				mBundle.putString("playURL", "http://www.shop.example/zakup/compass/licencja_program.html");
				Intent intencja_c_act_www = new Intent(getApplicationContext(),c_act_www.class);
				intencja_c_act_www.putExtras(mBundle);
				c_act_info.this.startActivity(intencja_c_act_www);
			}
		});
		TextView tpi=(TextView)findViewById(R.id.textinstrukcja_m);
		tpi.setText(Html.fromHtml("<a href=\"http://www.shop.example/zakup/compass/instrukcja_programu.html\">instrukcja</a>"));
		tpi.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Bundle mBundle = new Bundle();
				mBundle.putString("playURL", "http://www.shop.example/zakup/compass/instrukcja_programu.html");
				Intent intencja_c_act_www = new Intent(getApplicationContext(),c_act_www.class);
				intencja_c_act_www.putExtras(mBundle);
				c_act_info.this.startActivity(intencja_c_act_www);
			}
		});
			TextView text_wersja=(TextView)findViewById(R.id.text_wersja);
			TextView text_kompilaca=(TextView)findViewById(R.id.text_kompilaca);
			// If reading the package info fails, the exception is swallowed and both text views
			// keep whatever text the layout gives them.
			try {
				String wersja=this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
				int kompilacja=this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
				text_wersja.setText(wersja);
				text_kompilaca.setText(Integer.toString(kompilacja));
			} catch (Throwable e) {
			}
			

	}
	
	void finishWithResult()
	{
		Intent i=new Intent();
		i.putExtra("wyjdz", "tak");
		i.putExtra("funkcja", "nic");
		// Callers see result code 1, with "wyjdz" set to "tak" and "funkcja" set to "nic".
		this.setResult(1,i);
		this.finish();	
	}
	 /** Handle the back key. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ( keyCode==KeyEvent.KEYCODE_BACK)
		{
			 // The event still goes on to the superclass afterwards, so the result is set before
			 // the default back handling runs.
			 finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_c_act_wymiana, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        	// The up arrow enabled in onCreate ends the screen with the same result as the back
        	// key.
        	case android.R.id.home:
        		{
	        		 finishWithResult();
	            	return true;
        		}
        	default:
            	return super.onOptionsItemSelected(item);
        }
    }
	 @Override
	protected void onPause()
	 {
		 super.onPause();
        // This call is paired with the start in onResume, so the GPS is kept off only while this
        // screen is in the background.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
	 }
	 @Override
	protected void onResume()
	 {
		 super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
	 }
}
