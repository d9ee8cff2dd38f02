package dalvenor.kamap.d3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.pobierz.c_act_pobierz_start;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

/**
 * Decides how the 3D view opens: at once if the height file exists, via the download screen if the
 * whole-area file is missing, otherwise after building the height file in a background task.
 */
public class c_wysokosci_przygotuj {

	ProgressDialog progressDialog;
	
	c_wysokosci heights;

	Activity activity;
	
	c_act_kamap mapActivity;
	
	Context context;
	
	public c_wysokosci_przygotuj( Activity a ) {
		activity = a;
		// The passed Activity must be a c_act_kamap; any other activity makes this cast throw.
		mapActivity = (c_act_kamap) activity;
		context = c_Opcje.context;
		heights = new c_wysokosci();
	}
	
	/**
	 * Pins the requested orientation to the current one, reverse variants included, using the
	 * display rotation (0 to 3) to choose between normal and reverse.
	 */
	private void stopOrientation() {
		int orientation = context.getResources().getConfiguration().orientation;

		int displayRotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// dla orientacji pionowej - urządzenie obrócone 0 stopni lub 270
			if( displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270 )
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else {
			// dla orientacji poziomej urządzenie obrócone 90lub 0 stopni
			if( displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_0 )
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	/**
	 * Returns 1 when the view was started now, 3 when the download screen was opened, and 2 when
	 * the background build was started or when preparation threw.
	 */
	public int przygotuj_uruchom_widok3d() {
		try {
			// sprawdź czy plik wysokości istnieje
			if( new File( heights.plik_wysokosci).exists() ) {
				uruchom_widok_3d();
				return 1;
			}
			// Sprawdz czy istnieje plik wysokosci dla calego terenu
			if(!new File( heights.plik_wysokosci_polska).exists() ) {
				activity.startActivity(new Intent(context, 
								c_act_pobierz_start.class));
				return 3;
			}
			new Watek_asynchroniczny(context).execute("");
		}catch (Throwable e) {
			Toast.makeText(c_Opcje.context, R.string.d3_blad_przygotowania_widoku, Toast.LENGTH_LONG).show();
		}
		return 2;
	} // przygotuj uruchom_widok3d

	/**
	 * Uruchamia aktywność widoku 3D
	 */
	public void uruchom_widok_3d() {
		// The request code tells the result handler whether GPS was on: 3331 with GPS, 3330
		// without.
		if(c_Opcje.gpsOpcje.gpsWlacz)
			activity.startActivityForResult( 
					new Intent(context, D3Activity.class), 3331); // 3331
		else
			activity.startActivityForResult( 
				new Intent(context, D3Activity.class), 3330);
		
		mapActivity.czyscWidoki();
	} // uruchom widok 3D

	/**
	 * Watek_asynchroniczny
	 *
	 * Przygotowuje plik wysokosci w trakcie oczekiwania uzytkownika na
	 * utworzenie widoku
	 * 
	 */
	private class Watek_asynchroniczny extends
	AsyncTask<String, Void, String> {
		private Context context;
		int result=1;

		public Watek_asynchroniczny( Context context ) {
			this.context = context;
		}

		protected String buildHeightFile( String...params ) {
			// Pobierz i wczytaj mapę aby poznać parametry mapy potrzebne
			// do utworzenia mapy wysokości
			c_mapa_data c_mapa = new c_mapa_data();
			c_mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_mapy;
			try {
				c_mapa.wczytaj_mape();
			} catch (IOException e) {
				e.printStackTrace();
				result = 0;
				return null;
			}
			
			// The cast before dividing avoids integer division, which would give 0 for a map wider
			// than high; e.g. 600 high and 800 wide gives 0.75. An IOException above ends the
			// task before this point, so zoom level 1 is read only after a successful load.
			float img_height_width = (float)c_mapa.powiekszenia[1].wys_obraz / c_mapa.powiekszenia[1].szer_obraz;
			// Utworz plik z danymi wysokosci dla danej mapy
			result = heights.utworz_plik_wysokosci( img_height_width ); 
			return null;
		}

		protected void updateProgress( Void...  progress ) {
		}

		protected void finishPreparation( String result ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			mapActivity.stopAktywacjaRunnable=false;
			// pokaż widok 3D (1 = plik wysokosci utworzony)
			if(this.result == 1 ) {
				uruchom_widok_3d();
				// uruchom widok 3D
			} else {
				if( this.result==3)
					Toast.makeText(c_Opcje.context, R.string.d3_blad_przygotowania_plikuwidoku, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(c_Opcje.context, R.string.d3_blad_przygotowania_widoku, Toast.LENGTH_LONG).show();
			}
		} // finishPreparation

		@Override
		protected String doInBackground(String... params) {
			return buildHeightFile(params);
		}

		@Override
		protected void onPostExecute( String result ) {
			finishPreparation(result);
		}

		@Override
		protected void onPreExecute() {
			// zablokuj orientację
			stopOrientation();
			
			progressDialog = ProgressDialog.show(activity, "", "Przygotowuję dane dla widoku 3D. Proszę czekać...");
			mapActivity.stopAktywacjaRunnable=true;
			// po naciśnieciu przycisku wstecz przerywamy przygotowanie danych i uruchomienie widoku
			progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if( keyCode==KeyEvent.KEYCODE_BACK ) {
						// Back only sets the cancel flag that the height build can see; the
						// listener returns true for every key, so the dialog stays until
						// onPostExecute dismisses it.
						heights.cancelled=true;
						mapActivity.stopAktywacjaRunnable=false;
					}
					return true;
				}
			});
		} // onPreExecute

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		} // onProgressUpdate
	} // Watek_asynchrniczny

} // c_wysokosci_przygotuj
