package dalvenor.kamap.sciezka;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Lets the user pick a saved gpx or kml track file and delete it after a confirmation dialog: the
 * track counterpart of c_act_trasy_skasuj, working on c_Opcje.gpsOpcje.sciezka and paths/.
 */
public class c_act_sciezka_skasuj extends c_act_trasy_skasuj {

	public c_act_sciezka_skasuj() {
		napis_polecenie = R.string.sciezka_skasuj_polecenie;
		napis_pytanie = R.string.sciezka_skasuj_pytanie;
		napis_powodzenie = R.string.sciezka_skasuj_powodzenie;
		napis_niepowodzenie = R.string.sciezka_skasuj_niepowodzenie;
	}

	@Override
	c_sciezka kasowana() {
	  if(c_Opcje.gpsOpcje.sciezka == null)
	    return new c_sciezka("paths/","sciezka1",getApplicationContext());
	  else
	    return c_Opcje.gpsOpcje.sciezka;
	}
}
