/*
 * Shows the description of the place or trip held in c_Opcje.miejsca.wybrane_miejsce: the
 * description file is read, each byte pair is swapped, the result is decoded as UTF-16LE, wrapped
 * into a page by to_html, written beside the file and loaded into the WebView. The arrow buttons
 * move the shared selection along miejsca_lista_sortowana, then reload the page, button visibility
 * and history. Every exit sets result code 1 with "wyjdz" and "funkcja" extras, which tell the
 * caller whether to leave and whether to show a point. Showing a trip on the map or turning it
 * into a route runs in an AsyncTask behind a progress dialog with the orientation locked.
 */
package dalvenor.kamap.miejsca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_miesca_opis_miesca extends Activity {

	/**
	 * Local copy of the shared selection, refreshed only by zaladuj_miejsce; the other methods
	 * read this field, so after changing c_Opcje.miejsca.wybrane_miejsce that method must run
	 * again.
	 */
	c_miejsca.c_miejsce wybrane_miejsce;
	Button button_prawa;
	Button button_lewa;
	String katalog;
	c_act_miesca_opis_miesca this_activity;
	Button button_nawiguj;
	WebView webView1;
	LinearLayout linearLayout_button_prawa;
	public ProgressDialog progressDialog;
	LinearLayout linearLayout_button_lewa;
	/**
	 * Path of the generated page, set by zaladuj_miejsce and deleted in onDestroy.
	 */
	String sciezka_temp_html = "";
	/**
	 * Raised by czyscHistorie and lowered by onProgressChanged once the next page reaches 100%.
	 */
	boolean czysc_historie = false;

	private Handler handler = new Handler();

	/**
	 * Asks before turning the trip into a route; only the positive button starts
	 * Watek_asynchroniczny_trasa, the negative one just closes the dialog.
	 */
	private void dialog_przypisz_szlak() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Po zatwierdzeniu wycieczka stanie się trasą .\n\nBędzie możliwe nawigowanie po trasie i korzystanie z opcji menu Trasy.")
				.setCancelable(false)
				.setPositiveButton(R.string.dalej,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								try {
									new Watek_asynchroniczny_trasa()
											.execute("");
									dialog.cancel();
								} catch (Throwable e) {
								}
							}
						});
		builder.setNegativeButton(R.string.anuluj,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Locks the screen to its current orientation so it does not turn while a task and its
	 * progress dialog run. Portrait with rotation 0 or 270 maps to portrait, any other rotation to
	 * reverse portrait; otherwise rotation 90 or 0 maps to landscape and the rest to reverse
	 * landscape, e.g. landscape at ROTATION_270 gives reverse landscape.
	 */
	private void stopOrientation() {

		int orientation = getResources().getConfiguration().orientation;

		int rotation = getWindowManager().getDefaultDisplay().getOrientation();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			return;

		} else {

			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

			return;
		}
	}

	/**
	 * Returns the path of the written page, or the value it started with if any step throws, in
	 * which case the exception text is shown as a toast. The whole description file is read into
	 * memory at once.
	 */
	String zapisz_opis_pliku_do_html(String dir) {

		String sciezka = dir + wybrane_miejsce.plik_opisu;
		String sciezka_html = "";
		try {

			File file = new File(sciezka);
			byte[] bytes = new byte[(int) file.length()];

			DataInputStream in = new DataInputStream(new FileInputStream(file));

			in.readFully(bytes);
			in.close();

			byte[] buf = new byte[bytes.length];

			// zamiana kolejnosci bajtow w kazdej parze
			boolean parzysty;
			// t alternates between 0 and 1 while indeks counts every byte, so even positions go
			// one slot right and odd ones one slot left: bytes A B C D become B A D C before
			// UTF-16LE decoding.
			int indeks = 0, t = -1;

			for (byte x : bytes) {
				t++;
				parzysty = t % 2 == 0;

				if (parzysty) {
					buf[indeks + 1] = x;
				} else {
					buf[indeks - 1] = x;
					t = -1;
				}
				indeks++;
			}

			String tekst = new String(buf, "UTF-16LE");
			String html = to_html(tekst);

			// Every ".kmo" in the path is replaced, so the page is written next to the description
			// in the same directory. Image paths in to_html are relative to it. A name without
			// ".kmo" gets ".html" appended, so the description itself is never overwritten.
			sciezka_html = sciezka.replace(".kmo", ".html");
			if (sciezka_html.equals(sciezka)) sciezka_html = sciezka + ".html";

			File file_html = new File(sciezka_html);
			// Deleting first makes the page start empty rather than keep the tail of an older,
			// longer one.
			file_html.delete();
			file_html.createNewFile();

			FileOutputStream fOut = new FileOutputStream(file_html);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(html);
			myOutWriter.close();
			fOut.close();
		} catch (Throwable e) {
			Toast.makeText(getApplicationContext(), e.toString(), 2000).show();
		}

		return sciezka_html;
	}

	/**
	 * If no place is selected the activity finishes with "wyjdz" set to "tak". webView1 is looked
	 * up before that check, so onCreate can still configure it afterwards.
	 */
	void zaladuj_miejsce() {
		wybrane_miejsce = c_Opcje.miejsca.wybrane_miejsce;
		webView1 = (WebView) findViewById(R.id.webView1);

		if (null == wybrane_miejsce) {
			zakoncz();
			return;
		}

		katalog = c_Opcje.miejsca.katalog;

		try {
			sciezka_temp_html = zapisz_opis_pliku_do_html(katalog);
			// Any failure while writing or loading is ignored and the view keeps whatever it
			// showed.
			webView1.loadUrl("file://" + sciezka_temp_html);

		} catch (Throwable e) {

		}
	}

	/**
	 * Finds the current selection in the sorted list by equals and, if found and not last, selects
	 * the next entry and reloads. Example: with three entries and the current one at index 2,
	 * nothing happens; if the current one is absent, nothing happens either.
	 */
	void wyswietl_nastepne_miejsce() {
		boolean flaga = false;
		int i = 0;

		for (int t = 0; t < c_Opcje.miejsca.miejsca_lista_sortowana.size(); t++) {
			if (c_Opcje.miejsca.miejsca_lista_sortowana.get(i).equals(
					wybrane_miejsce)) {
				flaga = true;
				break;
			}
			i++;
		}

		if (flaga == true
				&& i < (c_Opcje.miejsca.miejsca_lista_sortowana.size() - 1)) {
			c_Opcje.miejsca.wybrane_miejsce = c_Opcje.miejsca.miejsca_lista_sortowana
					.get(i + 1);

			zaladuj_miejsce();
			wyswietl_przyciski();

			czyscHistorie();
		}

	}

	/**
	 * Mirror of wyswietl_nastepne_miejsce: moves to the previous entry when the current one is
	 * found at an index above 0, with any exception ignored.
	 */
	void wyswietl_poprzednie_miejsce() {
		boolean flaga = false;
		int i = 0;
		try {

			for (int t = 0; t < c_Opcje.miejsca.miejsca_lista_sortowana.size(); t++) {
				if (c_Opcje.miejsca.miejsca_lista_sortowana.get(i).equals(
						wybrane_miejsce)) {
					flaga = true;
					break;
				}
				i++;
			}

			if (flaga == true && i > 0) {
				c_Opcje.miejsca.wybrane_miejsce = c_Opcje.miejsca.miejsca_lista_sortowana
						.get(i - 1);

				zaladuj_miejsce();
				wyswietl_przyciski();
				czyscHistorie();

			}
		} catch (Throwable e) {

		}

	}

	/**
	 * Czysci historie widoku strony html. Stosowana po kazdej zmianie
	 * wyswietlanego miejsca
	 */
	public void czyscHistorie() {

		// History is cleared twice: by the flag once the new page reports 100% in
		// onProgressChanged, and by the runnable posted below after 10 ms.
		czysc_historie = true;

		Runnable mPendingRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					webView1.clearHistory();

				} catch (Throwable e) {

				}
			}
		};

		handler.postDelayed(mPendingRunnable, 10);
	}

	/**
	 * Hides the right arrow at the last index and the left arrow at index 0; when the selection is
	 * not in the list both stay visible. Example: a one-entry list with the selection at 0 hides
	 * both. The navigate button shows only for typ other than 0.
	 */
	void wyswietl_przyciski() {

		int i = 0;
		boolean flaga = false;
		try {

			for (int t = 0; t < c_Opcje.miejsca.miejsca_lista_sortowana.size(); t++) {

				if (c_Opcje.miejsca.miejsca_lista_sortowana.get(i).equals(
						wybrane_miejsce)) {
					flaga = true;

					break;
				}
				i++;

			}

			if (flaga == true
					&& i == (c_Opcje.miejsca.miejsca_lista_sortowana.size() - 1)) {
				linearLayout_button_prawa.setVisibility(View.INVISIBLE);
			} else {
				linearLayout_button_prawa.setVisibility(View.VISIBLE);

			}

			if (flaga == true && i == 0) {
				linearLayout_button_lewa.setVisibility(View.INVISIBLE);
			} else {
				linearLayout_button_lewa.setVisibility(View.VISIBLE);

			}

			if (wybrane_miejsce.typ == 0) {
				button_nawiguj.setVisibility(View.GONE);
			} else {
				button_nawiguj.setVisibility(View.VISIBLE);
			}

		} catch (Throwable e) {

		}

	}

	/**
	 * Result for a plain exit: "wyjdz" is "tak" and "funkcja" is "nic".
	 */
	void zakoncz() {
		Intent wynik = new Intent();
		wynik.putExtra("wyjdz", "tak");
		wynik.putExtra("funkcja", "nic");
		this.setResult(1, wynik);
		this.finish();
	}

	/**
	 * Same as zakoncz but with "wyjdz" set to "nie", so the caller stays open.
	 */
	void anuluj_wyjscie() {
		Intent wynik = new Intent();
		wynik.putExtra("wyjdz", "nie");
		wynik.putExtra("funkcja", "nic");
		this.setResult(1, wynik);
		this.finish();
	}

	/**
	 * Exit asking the caller to show the point stored in c_Opcje.mapaSzerokosc and mapaDlugosc.
	 */
	void zakoncz2() {
		Intent wynik = new Intent();
		wynik.putExtra("wyjdz", "tak");
		wynik.putExtra("funkcja", "pokaz_punkt");
		this.setResult(1, wynik);
		this.finish();
	}

	/**
	 * Wywolywana przy uruchomieniu aktywnosci
	 * 
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.miesca_miesce_opis);

		new c_Opcje(getApplicationContext());

		// odtwarzanie
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
			startActivity(new Intent(getApplicationContext(),
					c_act_odtwarzanie_widok.class));

		}
		linearLayout_button_prawa = (LinearLayout) findViewById(R.id.linearLayout_button_prawa);
		linearLayout_button_lewa = (LinearLayout) findViewById(R.id.linearLayout_button_lewa);

		button_nawiguj = (Button) findViewById(R.id.button_nawiguj);

		this_activity = this;

		// Must run before the WebView settings below, since it is what assigns webView1.
		zaladuj_miejsce();

		WebSettings webSettings = webView1.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webView1.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Clears once the newly loaded page is in place, so the previous one is not kept.
				if (newProgress == 100 && czysc_historie) {
					czysc_historie = false;
					view.clearHistory();
				}
			}
		});

		// ustawienie przycisków
		Button button1 = (Button) findViewById(R.id.button_pokaz_kamap);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				pokaz_na_mapie();
			}
		});

		button_prawa = (Button) findViewById(R.id.button_prawa);
		button_prawa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				wyswietl_nastepne_miejsce();
			}
		});

		button_lewa = (Button) findViewById(R.id.button_lewa);
		button_lewa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				wyswietl_poprzednie_miejsce();
			}
		});

		button_nawiguj = (Button) findViewById(R.id.button_nawiguj);
		button_nawiguj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialog_przypisz_szlak();
			}
		});

		// Runs after the layouts and button_nawiguj are found, because it changes their
		// visibility.
		wyswietl_przyciski();

	}

	@Override
	public void onDestroy() {

		// Removes the generated page so it does not stay beside the description file.
		File file = new File(sciezka_temp_html);
		file.delete();

		super.onDestroy();
	}

	/**
	 * Zastępuje domyślną obsługę przycisku Wstecz
	 * 
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through the page history first and leaves only when there is none. Other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (webView1.canGoBack() == true) {
				webView1.goBack();

			} else {
				// No page to go back to, so the activity closes with "wyjdz" set to "nie".
				anuluj_wyjscie();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// GPS is paused while the activity is hidden and restarted in onResume.
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	@Override
	protected void onResume() {
		super.onResume();

		c_Opcje.gpsOpcje.startGPSTymczasowo();

	}

	/**
	 * Pokazuje miejsce / szlak na mapie
	 */

	public void pokaz_na_mapie() {

		try {

			// A place (typ 0) sets the map centre to its own coordinates and finishes at once; a
			// trip centres on its last recorded point and then loads its points in the background
			// before finishing.
			if (wybrane_miejsce.typ == 0) {

				c_Opcje.mapaSzerokosc = wybrane_miejsce.szerokosc;
				c_Opcje.mapaDlugosc = wybrane_miejsce.dlugosc;

				zakoncz2();

			} else {

				// ustawienie 'wybrane miejsce' na ostatnie polozenie wycieczki
				if (wybrane_miejsce.l_szer.size() > 0) {
					c_Opcje.mapaSzerokosc = wybrane_miejsce.l_szer
							.get(wybrane_miejsce.l_szer.size() - 1);
					c_Opcje.mapaDlugosc = wybrane_miejsce.l_dl
							.get(wybrane_miejsce.l_dl.size() - 1);
				}

				new Watek_asynchroniczny().execute("");

			}

		} catch (Throwable e) {

		}

	}

	/**
	 * Na podstawie wybranej wycieczki (szlaku) przypisuje punkty do trasy
	 */
	public void przypisz_szlak_do_trasy() {

		try {

			// Replaces the shared route with a new empty path and copies each point of the loaded
			// trip into it in order, with no reversal. Any exception is ignored.
			c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1",
					getApplicationContext());

			c_Opcje.gpsOpcje.trasa.skasujTemp();
			c_Opcje.gpsOpcje.trasa.brakPlikuTemp = true;
			c_Opcje.gpsOpcje.trasa.NowaSciezka();
			c_Opcje.gpsOpcje.odwrocona_trasa = false;

			wybrane_miejsce.zaladujTrase();

			for (c_sciezka.punkt_sciezki t : wybrane_miejsce.trasa.sciezka) {
				c_Opcje.gpsOpcje.trasa.DodajZapisz(t.dlugosc, t.szerokosc,
						t.wysokosc, t.polozenie_X, t.polozenie_Y,
						t.czas_rejestracji);
			}

		} catch (Throwable e) {

		}

	}

	/**
	 * Wykorzystywana aby ukryć kontrolkę powiększania (zoom) widoku WebView.
	 */
	public void setZoomControlGone(View view) {
		// Swaps the WebView's private zoom controller through reflection for one whose zoom
		// controls are hidden; when the field cannot be found or set, the stack trace is printed
		// and the view is left as it was.
		Class classType;
		Field field;
		try {
			classType = WebView.class;
			field = classType.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
					view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tworzy strone html z opisem wybranego miejsca
	 */
	public String to_html(String text) {
		// Builds the page as one string: a title bar labelled by typ, one block per image, a box
		// with kinds and distances, then the description text. Any exception makes it return an
		// empty string.
		String wynik = "";

		try {

			wynik = "<!DOCTYPE html>\n"
					+ "<html>\n"
					+ "<head>\n"
					+ "<meta charset=\"utf-16LE\">\n"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n"
					+ "</head>\n"
					+ "<body bgcolor=\"#fffbf0\" >\n"
					+ "<div style=\"margin-top: 8px;margin-bottom: 0px; padding: 5px; color: #efefef; background-color:#003f6f;font-family: Calibri ;overflow:auto; text-align: center; font-size: large; \" ><b>"
					+ (wybrane_miejsce.typ == 0 ? "Miejsce: " : "Wycieczka: ")
					+ wybrane_miejsce.nazwa + "</b></div>";

			for (String t : wybrane_miejsce.obrazki) {
				// Keeps only the part after the first slash, e.g. "foto/a.jpg" becomes "a.jpg", so
				// the image is looked up next to the page; a name with no slash is kept whole.
				t = t.substring(t.indexOf("/") + 1, t.length());

				wynik += "\n<div style=\"margin_top: 5px; background-color:#ededed;font-family: Calibri ; padding-left: 5px; padding-right: 5px; padding-top:3px; padding-bottom:3px\" >";
				wynik += "\n<center><img src='" + t
						+ " 'style=\"width: auto;max-width: 100%; height: auto;\"  /></center></div>";

			}

			String podrodzaje = "";

			// rodzaje / podrodzaje miejsca
			if (wybrane_miejsce.typ == 0) {

				// rodzaje is indexed by the place's rodzaj, so rodzaj must be a valid index into
				// it.
				podrodzaje = "<b>Rodzaj:</b> "
						+ c_Opcje.miejsca.rodzaje[wybrane_miejsce.rodzaj];

				if (wybrane_miejsce.podrodzaj.size() > 0) {
					podrodzaje += " (";
					for (String s : wybrane_miejsce.podrodzaj) {
						podrodzaje += s + ", ";
					}
					// Trims the trailing ", " and closes the bracket, e.g. subtypes a and b give "
					// (a, b)".
					podrodzaje = podrodzaje.substring(0,
							podrodzaje.length() - 2)
							+ ")";
				}
			} else {
				// wycieczki
				if (wybrane_miejsce.podrodzaj.size() > 1) {

					podrodzaje += "<b>Rodzaj:</b> ";

					for (String s : wybrane_miejsce.podrodzaj) {
						podrodzaje += s + ", ";
					}
					podrodzaje = podrodzaje.substring(0,
							podrodzaje.length() - 2);
				}

			}

			// Distance is shown for both types; length only for trips (typ 1).
			podrodzaje += "<br><b>Odległość:</b> "
					+ wybrane_miejsce.formatuj_odleglosc(wybrane_miejsce.odleglosc);

			// jezeli wycieczka
			if (wybrane_miejsce.typ == 1) {
				podrodzaje += "<br><b>Długość:</b> "
						+ wybrane_miejsce.formatuj_odleglosc(wybrane_miejsce.dlugosc_w_metrach);

			}

			wynik += "\n<div style=\"margin-top: 5px;margin-bottom: 5px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri;font-size: medium; overflow:auto; border-style:solid solid solid solid; border-width: thin; border-color:#aaaaaa;\" >"
					+ podrodzaje + "</div>";

			wynik += "\n<div style=\"margin-top: 5px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#eeeeee;font-family: Calibri ;overflow:auto; border-style:solid; border-width: thin; border-color:#aaaaaa; text-align: center;\" ><b>Opis </b></div>";
			// The description text is inserted as is, so any markup in it is rendered.
			wynik += "\n<div style=\"margin-top: 0px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri ;overflow:auto; border-style:none solid solid solid; border-width: thin; border-color:#aaaaaa;\" >"
					+ text + "</div>";

			wynik += "\n</body>" + "\n</html>";

		} catch (Throwable e) {
			wynik = "";
		}

		return wynik;

	}

	// Asynchroniczny watek w tle

	/**
	 * Watek laduje wycieczke (szlak), a po zaladowaniu konczy aktywnosc,
	 * przekazujac polecenie pokazania punktu na mapie
	 */

	private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {
		/**
		 * Message of an exception raised in doInBackground, read in onPostExecute on the UI
		 * thread.
		 */
		String exception;

		@Override
		protected void onPreExecute() {
			stopOrientation();

			// The shared progressDialog field holds this dialog until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(c_act_miesca_opis_miesca.this, "",
					"Wczytuję szlak. Proszę czekać...");

		}

		// opcjonalna - informuje na bieżąco o postępie
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {

			boolean flaga = false;
			try {
				// Adds the trip to the displayed trails only if an equal entry is not already
				// there, so it is never listed twice.
				for (c_miejsca.c_miejsce t : c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki) {
					if (t.equals(wybrane_miejsce)) {
						flaga = true;
						break;
					}
				}

				if (!flaga)
					c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki
							.add(wybrane_miejsce);

				// zaladuj punkty szlaku
				wybrane_miejsce.zaladujTrase();

			} catch (Throwable e) {

				exception = e.toString();

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			stopOrientation();

			progressDialog.dismiss();

			// On failure the message is shown and the activity closes with "wyjdz" set to "nie";
			// otherwise the caller is asked to show the point set in pokaz_na_mapie.
			if (exception != null) {

				Toast.makeText(c_act_miesca_opis_miesca.this.getApplicationContext(),
						exception, 2000).show();

				anuluj_wyjscie();
				return;
			}

			zakoncz2();

		}

	}

	/**
	 * Watek przypisuje wycieczke (szlak) do trasy, a po zakonczeniu konczy
	 * aktywnosc, przekazujac polecenie pokazania punktu na mapie
	 */

	private class Watek_asynchroniczny_trasa extends
			AsyncTask<String, Void, String> {
		String exception;

		@Override
		protected void onPreExecute() {
			stopOrientation();

			progressDialog = ProgressDialog.show(c_act_miesca_opis_miesca.this, "",
					"Wczytuję trasę. Proszę czekać...");

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// After the route is built the trip is removed from the displayed and selected
				// lists, and the map is centred on its first point, not its last as in
				// pokaz_na_mapie.
				przypisz_szlak_do_trasy();

				// jesli istnieje element w miejsca_lista_wyswietlane_szlaki
				// lub w miejsca_lista_zaznaczone to usun go
				c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki
						.remove(wybrane_miejsce);
				c_Opcje.miejsca.miejsca_lista_zaznaczone.remove(wybrane_miejsce);

				c_Opcje.mapaSzerokosc = wybrane_miejsce.l_szer.get(0);
				c_Opcje.mapaDlugosc = wybrane_miejsce.l_dl.get(0);

			} catch (Throwable e) {

				exception = null;

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			stopOrientation();

			progressDialog.dismiss();

			if (exception != null) {

				Toast.makeText(c_act_miesca_opis_miesca.this.getApplicationContext(),
						exception, 2000).show();

			}

			// Finishes with the show-point result whether or not a message was shown.
			zakoncz2();

		}

	}

}
