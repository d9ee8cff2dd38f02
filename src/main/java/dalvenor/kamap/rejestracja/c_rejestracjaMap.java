/*
 * Activation screen for the selected map. It shows the map name and a device code; Activate writes
 * the typed key into the map's description file and checks it. Success closes with RESULT_OK, a
 * rejected key shows a message and stays open, and leaving without activation stores the time and
 * map file in c_Opcje.
 */
package dalvenor.kamap.rejestracja;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Rejestracja wybranej mapy: pokazuje kod urzadzenia, a podany klucz aktywacyjny zapisuje w linii
 * klucz_aktywacyjny pliku opisu mapy (.kmd), skad czyta go sprawdzanie aktywacji. Klucz, ktory nie
 * aktywuje mapy, nie zostaje w pliku.
 */
public class c_rejestracjaMap extends Activity {
	dalvenor.kamap_pro.rejestraca.c_szyfruj szyfr;
	EditText kluczEdit;
	boolean aktywowano = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rejestracja_mapy);
		new c_Opcje(getApplicationContext());
		szyfr = new dalvenor.kamap_pro.rejestraca.c_szyfruj(getApplicationContext());
		((TextView) findViewById(R.id.text_rejestracja_mapa)).setText(c_Opcje.wybranaMapa.nazwa);
		// tryb is 0 when a Google account email is found, otherwise 1; it picks which device code
		// is shown.
		int tryb = szyfr.googleAccount.pobierz_email().length() > 0 ? 0 : 1;
		((TextView) findViewById(R.id.text_rejestracja_kod)).setText(szyfr.KR_szyfr.pobierz_klucz_uzadzenia_oficjalny(tryb));
		kluczEdit = (EditText) findViewById(R.id.edit_rejestracja_klucz);
		findViewById(R.id.button_rejestracja_aktywuj).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A read or write error shows the save-error message and leaves aktywowano
					// unchanged.
					aktywowano = zapiszKlucz(kluczEdit.getText().toString().trim());
				} catch (Throwable e) {
					Toast.makeText(getApplicationContext(), R.string.rejestracja_blad_zapisu, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(getApplicationContext(), aktywowano ? R.string.rejestracja_aktywowano
						: R.string.rejestracja_zly_klucz, Toast.LENGTH_LONG).show();
				if (aktywowano) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		findViewById(R.id.button_rejestracja_anuluj).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Wpisuje klucz w linie klucz_aktywacyjny pliku .kmd (lub dodaje ja przed &lt;/mapa&gt;) i sprawdza
	 * aktywacje; gdy klucz nie aktywuje mapy, przywraca poprzednia tresc pliku.
	 */
	boolean zapiszKlucz(String klucz) throws Exception {
		File plik = new File(c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_opisu);
		// The loop keeps reading because a single read may return fewer bytes than requested.
		byte[] poprzedni = new byte[(int) plik.length()];
		FileInputStream in = new FileInputStream(plik);
		for (int n = 0; n < poprzedni.length;)
			n += in.read(poprzedni, n, poprzedni.length - n);
		in.close();
		String tekst = new String(poprzedni, "windows-1250");
		// quoteReplacement escapes $ and \ in the key so replaceFirst inserts it literally.
		String linia = Matcher.quoteReplacement(" <klucz_aktywacyjny>" + klucz + "</klucz_aktywacyjny>");
		// The whole first line containing the tag is replaced; otherwise a new line goes in before
		// the first </mapa>.
		if (tekst.contains("klucz_aktywacyjny"))
			tekst = tekst.replaceFirst("[^\n]*klucz_aktywacyjny[^\n]*", linia);
		else
			tekst = tekst.replaceFirst("</mapa>", linia + "\n</mapa>");
		zapisz(plik, tekst.getBytes("windows-1250"));
		// The check reads the file just written, so the write must come first; on failure the
		// original bytes are restored unchanged.
		if (szyfr.KR_szyfr.aktywacja())
			return true;
		zapisz(plik, poprzedni);
		return false;
	}

	private static void zapisz(File plik, byte[] dane) throws Exception {
		FileOutputStream out = new FileOutputStream(plik);
		out.write(dane);
		out.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// niezarejestrowanej mapy nie mozna otworzyc ponownie przed uplywem przerwy rejestracyjnej
		if (!aktywowano) {
			// Seconds since the epoch.
			c_Opcje.rejestracja_czas_ostatniego_zamkniecia = System.currentTimeMillis() / 1000;
			c_Opcje.rejestracja_nazwa_zamknietej_mapy = c_Opcje.wybranaMapa.plik_mapy;
		}
	}
}
