package dalvenor.kamap.sciezka;

import dalvenor.kamap_pro.c_Opcje;

/**
 * Saves the current track as gpx or kml under a name the user enters: the track counterpart of
 * c_act_trasy_zapisz, working on c_Opcje.gpsOpcje.sciezka and paths/.
 */
public class c_act_sciezka_zapisz extends c_act_trasy_zapisz {

	public c_act_sciezka_zapisz() {
		komunikat_zapisu = "Zapisuję ścieżkę. Proszę czekać...";
	}

	@Override
	c_sciezka zapisywana() {
	  if(c_Opcje.gpsOpcje.sciezka == null)
	    return new c_sciezka("paths/","sciezka1",getApplicationContext());
	  else
	    return c_Opcje.gpsOpcje.sciezka;
	}
}
