package dalvenor.kamap_pro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Uprawnienia systemowe ekranu mapy: konto (rejestracja), karta pamieci (mapy) i lokalizacja (GPS).
 * Metody sprawdz* zwracaja, czy uprawnienia sa nadane; brakujace prosza o nie, a odpowiedz wraca
 * do onRequestPermissionsResult aktywnosci (pierwsze uprawnienie na liscie wskazuje rodzaj prosby).
 */
public class c_ustawianiaSystemu {
	private static final String[] UPRAWNIENIA_KARTY = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };
	private static final String[] UPRAWNIENIA_GPS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private final Activity activity;

	public c_ustawianiaSystemu(Activity activity) {
		this.activity = activity;
	}

	private static boolean nadane(Context context, String[] uprawnienia) {
		for (String u : uprawnienia)
			if (ContextCompat.checkSelfPermission(context, u) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	private boolean sprawdzLubZapytaj(String[] uprawnienia, int kod) {
		if (nadane(activity, uprawnienia))
			return true;
		ActivityCompat.requestPermissions(activity, uprawnienia, kod);
		return false;
	}

	/** GET_ACCOUNTS (konto Google w kluczu urzadzenia); bez niego prosi o nie. */
	public boolean sprawdzUprawnieniaKonta() {
		return sprawdzLubZapytaj(new String[] { Manifest.permission.GET_ACCOUNTS }, 3);
	}

	public boolean sprawdzUprawnieniaKarty() {
		return nadane(activity, UPRAWNIENIA_KARTY);
	}

	public void zapytajUprawnieniaKarty() {
		ActivityCompat.requestPermissions(activity, UPRAWNIENIA_KARTY, 1);
	}

	/** Lokalizacja przed wlaczeniem GPS; bez niej prosi o nia. */
	public boolean sprawdzWszystkieUprawnieniaGPS() {
		return sprawdzLubZapytaj(UPRAWNIENIA_GPS, 2);
	}

	public boolean sprawdzWszystkieUprawnienia() {
		return nadane(activity, UPRAWNIENIA_GPS);
	}

	public static boolean czySaUprawnieniaGPS() {
		return nadane(c_Opcje.context, UPRAWNIENIA_GPS);
	}
}
