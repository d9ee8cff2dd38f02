/*
 * Keeps the app's settings and session state in static fields, finds and parses map description
 * (.kmd) XML files, and saves and restores settings through SharedPreferences. The Context
 * constructor does the one-time setup in a fixed order: helper objects, storage folders,
 * preferences, ReadMaps (which may copy bundled assets), przywrocOpcje, then calibration and
 * places for the selected map. Later static calls such as zapiszOpcje, zaladujMape or
 * wykonaj_odtwazanie read preferencje, Mapy, gpsOpcje and wycieczkiOpcje, so they depend on that
 * constructor having run first. zapiszOpcje(false) records path, route and point counts, and the
 * next przywrocOpcje turns them into a one-shot replay that odtwazanie_sprawdz_czy_odtwarzac and
 * wykonaj_odtwazanie carry out.
 */
package dalvenor.kamap_pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap.c_gps;
import dalvenor.kamap.d3.c_wysokosci;
import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.miejsca.c_miejsca;
import dalvenor.kamap.pobieranie_map.c_pobierz_Opcje;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.spolecznosciowe.gallery.c_galeryOpcje;
import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;

public class c_Opcje {
	
	/**
	 * Set once by the Context constructor; sprawdzMape, the asset copy and the version-name
	 * lookups in the email methods all read it.
	 */
	public static Context context;
	public static int kolor_sciezki=1;
	public static int kolor_trasy=0;
	public static int kolor_wskaznika=0;
	/**
	 * Selects the coordinate text format used by zwroc_polozenie_double and
	 * zwroc_polozenie_string; only 0, 1 and 2 are handled there.
	 */
	public static int format_polozenia=0;  
	public static int wielkosc_wskaznika=1;
	public static double predkosc_srednia=1;
	public static String imie="";
	public static String nazwisko="";
	/**
	 * Map centre, together with mapaSzerokosc; zaladujMape sets it to the midpoint of the map
	 * bounds, and przywrocOpcje restores it from float preferences, so it keeps only float
	 * precision across restarts.
	 */
	public static double mapaDlugosc;
	public static double mapaSzerokosc;
	/**
	 * The first map ReadMaps parsed, which is the bundled pl_mala.kmd when that file parses;
	 * ReadMaps pins it at index 0 of Mapy.
	 */
	public static Mapa bazowaMapa;
	/**
	 * The constructor replaces null with an empty Mapa before loading maps; zaladujMape and
	 * przywrocOpcje later point it at an entry of Mapy.
	 */
	public static Mapa wybranaMapa;
	public static Mapa alt_wybranaMapa;
	public static boolean automaty_pierwsze_uruchomienie = true;
	public static boolean gps_automatycznie_uruchamiaj = false;
	public static boolean slad_automatycznie_uruchamiaj = false;
	public static c_gpsOpcje gpsOpcje;
	public static boolean kompasMagnetyczny = true;
	public static boolean rysuj_punkty = true;
	public static boolean rysuj_sciezke = true;
	public static boolean rysuj_trase = true;
	public static boolean rysuj_skale = true;
	public static boolean usypiaj;
	public static boolean ObracajMape = true;
	public static boolean kompasWlacz = true;
	public static boolean wyswietlaj_panel_predkosc = true;
	public static boolean wyswietlaj_panel_wysokosc = true;
	public static boolean wyswietlaj_panel_polozenie = false;
	public static boolean wyswietlaj_panele_informacyjne = true;
	public static Boolean menuUproszczone = true;
	public static String plik_mapy_tmp = " ";
	public static c_wycieczkiOpcje wycieczkiOpcje;
	/**
	 * These three counts are written by zapiszOpcje(false) from the current point, path and route
	 * sizes; a value above 0 makes wykonaj_odtwazanie restore that kind of data.
	 */
	public static int odtwarzanie_liczba_punktow;
	public static int odtwarzanie_liczba_sciezki;
	public static int odtwarzanie_liczba_trasy;
	public static int trwa_odtwarzanie;
	/**
	 * True after a clean save (zapiszOpcje(true)), and also the default when no key exists, so
	 * przywrocOpcje schedules a replay only when the last save was zapiszOpcje(false).
	 */
	public static Boolean odtwarzanie_stan_save = false;
	public static Boolean odtwarzanie_wlaczony_gps = false;
	public static Boolean odtwarzanie_rejestruj_sciezke = false;
	/**
	 * One-shot request set by przywrocOpcje and cleared by the first call to
	 * odtwazanie_sprawdz_czy_odtwarzac.
	 */
	public static Boolean odtwarzanie_odtwarzaj = false;
	/**
	 * Guards the Context constructor, so its setup runs only once per process even if more
	 * instances are created.
	 */
	public static Boolean obiekt_pierwsze_uruchomienie = true;
	
	public static String nazwa_pliku_waypoint = "";

	public static Boolean zamknij = false;
	public static String mapa_otwierana_blokowana_nazwa = "";
	public static int mapa_otwierana_blokowana_max_liczba = 2;
	public static boolean pokaz_google = false;
	public static boolean zmianaMapy;
	public static boolean jestWybranaMapa;
	public static ProgressDialog progressDialog;
	/**
	 * Parsed maps, with bazowaMapa at index 0 and the rest sorted by name; zaladujMape,
	 * przywrocOpcje and CzytajDane index into it.
	 */
	public static List<Mapa> Mapy;
	public static boolean wyberaj_najdokladniejsze_mapy = true;
	/**
	 * Null until the Context constructor opens the "preferencje" file; every save and restore
	 * method dereferences it.
	 */
	static SharedPreferences preferencje = null;
	public static c_pobierz_Opcje pobierz_Opcje;
	public static dalvenor.kamap.d3.pobierz.c_pobierz_Opcje pobierz_Opcje_wysokosci;
	/**
	 * Time of the last map close, in whole seconds; sprawdz_czy_mozesz_zaladowac compares it with
	 * currentTimeMillis()/1000.
	 */
	public static long rejestracja_czas_ostatniego_zamkniecia = 0;
	/**
	 * Length of the reopen pause in seconds, used only as an upper bound on the elapsed time.
	 */
	public static long rejestracja_czas_przerwy_rejestracyjnej = 12;
	public static String rejestracja_nazwa_zamknietej_mapy = "";
	
	public static int numer_punktu_idz_do;
	public static boolean wyswietlaj_idz_do;
	
	/**
	 * Built by zaladuj_dane_kalibracji for the selected map; formats 1 and 2, and the parsing of
	 * format 0, all go through it.
	 */
	public static c_gps.c_kalibracja dane_kalibracji;
	public static long czas_kalibracji = 0;
	public static c_miejsca miejsca = null;
	public static boolean rysuj_miejsca = true;
	/**
	 * Names of places to show again, read from indexed preference keys by przywrocOpcje and
	 * matched by name in wykonaj_odtwazanie.
	 */
	public static ArrayList<String> lista_wyswietlanych = new ArrayList<String>();
	
	public static boolean widok3Daktywny = false;
	public static float cameraPosition[] = new float[]{0.5f, 0.4f, 0.03f};
	public static int numerPowiekszenia3D = 0;

	public static float pozycja_m_x = 0.5f; 
	public static float pozycja_m_y = 0.5f;
	public static boolean stop3d = false;
	public static long czas_ostatniego_przesuniecia = 0;
	public static c_wysokosci alt = null;
	public static c_galeryOpcje galeryOpcje;
	public static boolean wyswietlaj_zdjecia = true;
	/**
	 * 1 when the last zapiszOpcje(false) recorded an open trip, whose info file name is then in
	 * infoWycieczki.
	 */
	public static int odtwarzanie_ciekawawycieczka = 0;
	public static String infoWycieczki = "";

	public static Boolean pokazInfoMenuMapa = false;
	public static Boolean pokazInfoMenuSpolecznosciowe = false;
	public static Boolean pokazInfoMenuWycieczka = false;
	public static Boolean pokazInfoMenuTrasy = false;
	public static Boolean pokazInfoMenuSladu = false;
	public static Boolean pokazInfoMenuPunktu = false;
	public static Boolean pokazInfoMenuWymiana = false;
	public static Boolean pokazInfoMenuGeocaching = false;
	
	public static String pobieranieNumeru_KluczMapy = "";
	public static String pobieranieNumeru_NumerSeryjny = "";
	
	Boolean wlaczony = false;
	
	/**
	 * External storage root with a trailing slash; ReadMaps only checks that it exists and is
	 * readable before scanning for maps.
	 */
	String katalogMap = Environment.getExternalStorageDirectory().getPath()+"/";
	/**
	 * Kept parallel to nazwyPlikowMap: the full path and the bare file name of the same .kmd file
	 * share an index.
	 */
	List<String> sciezkiPlikowMap = new ArrayList<String>();
	List<String> nazwyPlikowMap = new ArrayList<String>();
	
	/**
	 * One map description; _parseXml fills the fields named like the XML elements, and ReadMaps
	 * adds plik_opisu as the bare file name and sciezka as the folder. As an inner class, each
	 * instance needs an enclosing c_Opcje, and the boxed Double bounds stay null if their elements
	 * are absent.
	 */
	public class Mapa {
		public String nazwa;
		public String plik_mapy;
		public String plik_opisu;
		public String plik_kalibracji;
		public Double szerokosc_minimalna;
		public Double dlugosc_minimalna;
		public Double szerokosc_maksymalna;
		public Double dlugosc_maksymalna;
		public String identyfikator;
		public String wersja;
		public String klucz_aktywacyjny;
		public int skala;
		public String sciezka;
		public String wydawca;
		/**
		 * Reset to 0 by zaladujMape and kasowanie_pierwsze_uruchomienie.
		 */
		public int liczba_otwarc = 0;
	}
	/**
	 * Parses one .kmd file with DataHandler and sets sciezka to the file's folder. Checked parse
	 * and I/O exceptions are only logged, while runtime errors such as a bad number go to the
	 * caller, which is ReadMaps.
	 */
	private Mapa _parseXml(String path){
		Mapa mapa=null;
		  SAXParserFactory spf = SAXParserFactory.newInstance();
		  // element names are matched on localName, which a parser fills only with namespaces on
		  spf.setNamespaceAware(true);
		  try {
			  SAXParser sp = spf.newSAXParser(); 

			  XMLReader xr = sp.getXMLReader();
			  // external entities are not resolved in map description files
			  try {
				  xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				  xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  } catch (SAXException e) {
			  }
			  DataHandler myDataHandler = new DataHandler();
			  xr.setContentHandler(myDataHandler);
			  FileInputStream fis = new FileInputStream(path);
			  // The parser decodes text through this reader as windows-1250 and does not use the
			  // encoding declared inside the XML file.
			  InputSource n = new InputSource(new InputStreamReader(fis,"windows-1250"));
			  // The finally block closes the file even when parse throws, before the catch blocks
			  // below log the error.
			  try {
				  xr.parse(n); 
			  } finally {
				  fis.close();
			  }

			  mapa = myDataHandler.getMapa(); 
		  } catch (ParserConfigurationException e) {
			  Log.e("SAX XML", "blad parsowania xml", e);
		  } catch (SAXException e) {
			  Log.e("SAX XML", "blad xml", e);
		  } catch (IOException e) {
			  Log.e("SAX XML", "blad wej/wyj xml", e);
		  }
		  // Keeps the folder with its trailing slash, e.g. "/a/b/x.kmd" gives "/a/b/", so file
		  // names from the XML can be appended directly. When parsing failed, mapa is still null
		  // and this line throws; ReadMaps catches that and leaves the file out.
		  mapa.sciezka = path.substring(0, path.lastIndexOf("/")+1);
		  return mapa;
		}
	/**
	 * SAX handler with one flag per known element: startElement raises the flag, characters stores
	 * the trimmed text in the first field whose flag is up, and endElement lowers it again. Text
	 * outside these elements is ignored.
	 */
	public class DataHandler extends DefaultHandler{ 
		 private Mapa _mapa;
		 private boolean _inPlik_mapy = false, _inNazwa = false;
		 private boolean _inPlik_kalibracji = false, _inSzerokosc_minimalna = false;
		 private boolean _inDlugosc_minimalna = false, _inSzerokosc_maksymalna = false;
		 private boolean _inDlugosc_maksymalna = false, _inIdentyfikator = false;
		 private boolean _inWersja = false, _inKlucz_aktywacyjny = false;
		 private boolean _inSkala = false, _inWydawca = false;

		 public DataHandler(){
		  super();
		 }
		 
		/**
		 * Returns null until startDocument has run, and afterwards the Mapa filled by the most
		 * recent parse.
		 */
		public Mapa getMapa(){
			return this._mapa;
		}

		@Override 
		 public void startDocument() {
		  // A new Mapa for each document, so fields left over from an earlier parse cannot leak
		  // into the next one.
		  _mapa = new Mapa();
		}
		
		@Override
		public void endDocument() {
		}
		
		  @Override
		  public void startElement(String namespaceURI, String localName,
		                             String qName, Attributes atts) {
		    // Matches on localName only, so a prefixed element such as x:nazwa also matches;
		    // unknown elements leave every flag unchanged.
		    if (localName.equals("nazwa")) {
		    	this._inNazwa = true;
		    } else if (localName.equals("plik_mapy")) {
		    	this._inPlik_mapy = true;
		    } else if (localName.equals("plik_kalibracji")) {
		    	this._inPlik_kalibracji = true;
		    } else if (localName.equals("szerokosc_minimalna")) {
		    	this._inSzerokosc_minimalna = true;
		    } else if (localName.equals("dlugosc_minimalna")) {
		    	this._inDlugosc_minimalna = true;
		    } else if (localName.equals("szerokosc_maksymalna")) {
		    	this._inSzerokosc_maksymalna = true;
		    } else if (localName.equals("dlugosc_maksymalna")) {
		    	this._inDlugosc_maksymalna = true;
		    } else if (localName.equals("identyfikator")) {
		    	this._inIdentyfikator = true;
		    } else if (localName.equals("wersja")) {
		    	this._inWersja = true;
		    } else if (localName.equals("klucz_aktywacyjny")) {
		    	this._inKlucz_aktywacyjny = true;
		    } else if (localName.equals("skala")) {
		    	this._inSkala = true;
		    } else if (localName.equals("wydawca")) {
		    	this._inWydawca = true;
		    } 
		  }
		  
		  @Override
		  public void characters(char ch[], int start, int length) {
		    // Each chunk of text overwrites the target field. A non-numeric bound or skala throws
		    // NumberFormatException, which none of _parseXml's catch blocks handles, so ReadMaps
		    // skips that map.
		    String theString = new String(ch, start, length).trim();

		    if (this._inNazwa) 
		      _mapa.nazwa = theString; 
		    else if (this._inPlik_mapy) 
			  _mapa.plik_mapy = theString;
		    else if (this._inPlik_kalibracji) 
			  _mapa.plik_kalibracji = theString;
		    else if (this._inSzerokosc_minimalna) 
		      _mapa.szerokosc_minimalna = Double.valueOf(theString.trim()).doubleValue();
		    else if (this._inDlugosc_minimalna) 
			  _mapa.dlugosc_minimalna = Double.valueOf(theString.trim()).doubleValue();
		    else if (this._inSzerokosc_maksymalna) 
		      _mapa.szerokosc_maksymalna = Double.valueOf(theString.trim()).doubleValue();
		    else if (this._inDlugosc_maksymalna) 
			  _mapa.dlugosc_maksymalna = Double.valueOf(theString.trim()).doubleValue();
		    else if (this._inIdentyfikator) 
			  _mapa.identyfikator = theString;
		    else if (this._inWersja) 
			  _mapa.wersja = theString;
		    else if (this._inKlucz_aktywacyjny) 
			  _mapa.klucz_aktywacyjny = theString;
		    else if (this._inSkala) 
			  _mapa.skala = Integer.parseInt(theString);
		    else if (this._inWydawca) 
			  _mapa.wydawca = theString;
		  }
		  
		  @Override
		  public void endElement(String namespaceURI, String localName, String qName) {
			// Logs every closing tag, including ones the handler does not track.
			Log.v("endElement", localName);  
		    if (localName.equals("nazwa")) {
		    	this._inNazwa = false;
		    } else if (localName.equals("plik_mapy")) {
		    	this._inPlik_mapy = false;
		    } else if (localName.equals("plik_kalibracji")) {
		    	this._inPlik_kalibracji = false;
		    } else if (localName.equals("szerokosc_minimalna")) {
		    	this._inSzerokosc_minimalna = false;
		    } else if (localName.equals("dlugosc_minimalna")) {
		    	this._inDlugosc_minimalna = false;
		    } else if (localName.equals("szerokosc_maksymalna")) {
		    	this._inSzerokosc_maksymalna = false;
		    } else if (localName.equals("dlugosc_maksymalna")) {
		    	this._inDlugosc_maksymalna = false;
		    } else if (localName.equals("identyfikator")) {
		    	this._inIdentyfikator = false;
		    } else if (localName.equals("wersja")) {
		    	this._inWersja = false;
		    } else if (localName.equals("klucz_aktywacyjny")) {
		    	this._inKlucz_aktywacyjny = false;
		    } else if (localName.equals("skala")) {
		    	this._inSkala = false;
		    } else if (localName.equals("wydawca")) {
		    	this._inWydawca = false;
		    }
		  }
	 }
	
	/**
	 * Converts coordinate text written in the current format_polozenia into a number through
	 * dane_kalibracji. Any exception, including a null dane_kalibracji, or a format other than 0
	 * to 2 gives -1.
	 */
	public static double zwroc_polozenie_double(String s) {
		try {

			if (c_Opcje.format_polozenia == 0)
				return c_Opcje.dane_kalibracji.licz_s_na_s(s);
			else if (c_Opcje.format_polozenia == 1)
				return c_Opcje.dane_kalibracji.licz_s_m_na_s(s);
			else if (c_Opcje.format_polozenia == 2)
				return c_Opcje.dane_kalibracji.licz_s_m_s_na_s(s);
		} catch (Throwable e) {
		}
		return -1;
	}

	/**
	 * Format 0 rounds to six decimals with the default Locale, e.g. 21.0123456 gives "21.012346"
	 * (the separator depends on the Locale); formats 1 and 2 come from dane_kalibracji, and any
	 * other format gives "0.0".
	 */
	public static String zwroc_polozenie_string(double dlugosc) {
		if (c_Opcje.format_polozenia == 0)
			return String.format("%.6f", dlugosc);
		else if (c_Opcje.format_polozenia == 1)
			return c_Opcje.dane_kalibracji.licz_polozenie_s_m(dlugosc);
		else if (c_Opcje.format_polozenia == 2)
			return c_Opcje.dane_kalibracji.licz_polozenie_s_m_s(dlugosc);
		return "0.0";
	}

	// a map closed moments ago cannot be reopened until the registration pause has passed
	public static boolean sprawdz_czy_mozesz_zaladowac(int No) {
		try {

			// Out-of-range indexes give false; a negative No passes this test but Mapy.get throws,
			// and the catch below also returns false.
			if (Mapy == null || Mapy.size() <= No)
				return false;
			if (Mapy.get(No).plik_mapy.equals(rejestracja_nazwa_zamknietej_mapy)) {
				// Example with a pause of 12: closed at second 1000, asking at 1005 gives 5, which
				// is inside (0, 12), so false; at 1012 the difference is 12, not below 12, so
				// true. A difference of 0 (same second) is also allowed because of the > 0 test.
				long roznicaCzasu = (System.currentTimeMillis() / 1000 - rejestracja_czas_ostatniego_zamkniecia);
				if (roznicaCzasu > 0 && roznicaCzasu < rejestracja_czas_przerwy_rejestracyjnej)
					return false;
			}
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Selects map No and centres the view on its bounds; it does not rebuild dane_kalibracji or
	 * miejsca, which the constructor does next by calling zaladuj_dane_kalibracji.
	 */
	public static void zaladujMape(int No) {
		if (Mapy == null || Mapy.size() <= No)
			return;
		c_Opcje.wybranaMapa = Mapy.get(No);
		c_Opcje.wybranaMapa.liczba_otwarc = 0;
		c_Opcje.jestWybranaMapa = true;
		c_Opcje.zmianaMapy = true;
		// Midpoint of the bounds, e.g. longitudes 14 and 24 give a centre of 19; a null bound
		// would throw here on unboxing.
		c_Opcje.mapaDlugosc = (wybranaMapa.dlugosc_maksymalna + wybranaMapa.dlugosc_minimalna) / 2;
		c_Opcje.mapaSzerokosc = (wybranaMapa.szerokosc_maksymalna + wybranaMapa.szerokosc_minimalna) / 2;

	}
	/**
	 * Consumes the one-shot request from przywrocOpcje: the flag is cleared before the counts are
	 * checked, so later calls return false until przywrocOpcje sets it again. It returns true if
	 * any saved count is above 0 or a trip was saved.
	 */
	public static boolean odtwazanie_sprawdz_czy_odtwarzac() {
		Log.d("c_Opcje", "Spr_odt polecenie:" + odtwarzanie_odtwarzaj + " LS, LT, LP:" + odtwarzanie_liczba_sciezki
				+ " " + odtwarzanie_liczba_trasy + " " + odtwarzanie_liczba_punktow);
		if (odtwarzanie_odtwarzaj == false)
			return false;
		odtwarzanie_odtwarzaj = false;
		if (odtwarzanie_liczba_sciezki>0 || odtwarzanie_liczba_trasy>0 || odtwarzanie_liczba_punktow>0 || odtwarzanie_ciekawawycieczka==1)
			return true;
		else
			return false;
	}
	/**
	 * Restores the state saved by zapiszOpcje(false). Each step sits in its own try, so a failure
	 * in one does not stop the others, except the trip step at the end, which has no try.
	 */
	public static void wykonaj_odtwazanie() {
		try {
			if (odtwarzanie_liczba_sciezki > 0) {
				// The path is loaded only when its backup temp file exists and reading it
				// succeeds; odwroc_sciezke is then applied to the loaded data.
				if (c_Opcje.gpsOpcje.sciezka.zobaczCzyJestPlikTemp_zapas()) {
					if (c_Opcje.gpsOpcje.sciezka.wczytajTempDoPamieci()) {
						c_Opcje.gpsOpcje.sciezka.odwroc_sciezke();
					}
				}
			}
		} catch (Throwable e) {
		}
		
		try {
			if (odtwarzanie_liczba_trasy > 0) {
				if (c_Opcje.gpsOpcje.trasa.zobaczCzyJestPlikTemp_zapas()) {
					if (c_Opcje.gpsOpcje.trasa.wczytajTempDoPamieci()) {
						c_Opcje.gpsOpcje.trasa.odwroc_sciezke();
					}
				}
			}
		} catch (Throwable e) {
		}
		
		try {
			if (odtwarzanie_liczba_punktow > 0) {
				// Points are reopened from their temporary KML file, named by zwrocNazweTMP, when
				// that file exists.
				c_punkty punkty = c_Opcje.gpsOpcje.punkty;
				if (punkty.zobaczCzyJestPlikTempOdtwazaj()) {
					punkty.OtworzIstniejacyPlikKML(punkty.zwrocNazweTMP());
				}
			}
		} catch (Throwable e) {
		}
		try {
			// For each saved name, the first place with an equal name is added to the displayed
			// list and its route is loaded; names with no match are skipped, and a name saved
			// twice adds its place twice.
			if (lista_wyswietlanych.size() > 0 && c_Opcje.miejsca != null && c_Opcje.miejsca.miejsca_lista.size()>0) {
				for (String name : lista_wyswietlanych) {
					for (c_miejsca.c_miejsce mi: miejsca.miejsca_lista) {
						if (mi.nazwa.equals(name)) {
							miejsca.miejsca_lista_wyswietlane_szlaki.add(mi);
							mi.zaladujTrase();
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		try {
			// Restores the recording switch saved by zapiszOpcje(false); this runs even when no
			// other data was restored.
			c_Opcje.gpsOpcje.rejestruj_sciezke = c_Opcje.odtwarzanie_rejestruj_sciezke;
		} catch (Throwable e) {
		}
		if (c_Opcje.odtwarzanie_ciekawawycieczka == 1 && c_Opcje.infoWycieczki.length()>0) {
			// A new c_wycieczkiOpcje serves only as the outer instance needed to create the inner
			// c_wycieczka; the result is stored in the shared wycieczkiOpcje only if reading
			// infoWycieczki succeeds.
			c_wycieczkiOpcje tripOptions = new c_wycieczkiOpcje();
	    	c_wycieczkiOpcje.c_wycieczka trip = tripOptions.new c_wycieczka();
	    	if (trip.czytaj_z_pliku(infoWycieczki)) {
	    		trip.zaladujTrase();
		    	c_Opcje.wycieczkiOpcje.wycieczkaOgladana = trip;
		    	c_Opcje.wycieczkiOpcje.wycieczka = trip;
	    	}
		}
	}

	/**
	 * Loads saved settings into the static fields. It needs preferencje, Mapy, gpsOpcje and
	 * wycieczkiOpcje, so it must run after the constructor's setup and after ReadMaps. The saved
	 * map is found by its description file name; if it is absent, index 0 is selected and centred
	 * instead.
	 */
	public static void przywrocOpcje() {
		String mapName = c_Opcje.preferencje.getString("Mapa", null);
		boolean czy_mapa_wczytana = false;
		if (mapName != null) {
			for (Iterator<Mapa> iter = Mapy.iterator(); iter.hasNext();) {
				Mapa mapa = iter.next();
				// plik_opisu holds only the file name, so the same .kmd file name in two folders
				// selects the first match in Mapy order.
				if (mapa.plik_opisu.equals(mapName)) {
					c_Opcje.wybranaMapa = mapa;
					c_Opcje.jestWybranaMapa = true;
					c_Opcje.zmianaMapy = true;
					// Only the saved-map branch restores the stored centre; the fallback below
					// uses zaladujMape's midpoint.
					c_Opcje.mapaDlugosc = c_Opcje.preferencje.getFloat("mapaDlugosc", 0);
					c_Opcje.mapaSzerokosc = c_Opcje.preferencje.getFloat("mapaSzerokosc", 0);
					czy_mapa_wczytana = true;
					break;
				}
			}
		}
		if (czy_mapa_wczytana == false)
			zaladujMape(0);
		String tmp_imie = c_Opcje.preferencje.getString("Imie", null);
		c_Opcje.imie = (tmp_imie == null) ? "" : tmp_imie;
		String tmp_nazwisko = c_Opcje.preferencje.getString("Nazwisko", null);
		c_Opcje.nazwisko = (tmp_nazwisko == null) ? "" : tmp_nazwisko;
		c_Opcje.wyberaj_najdokladniejsze_mapy = c_Opcje.preferencje.getBoolean("wyberaj_najdokladniejsze_mapy", true);
		c_Opcje.wielkosc_wskaznika = c_Opcje.preferencje.getInt("wielkosc_wskaznika", 1);
		c_Opcje.kolor_wskaznika = c_Opcje.preferencje.getInt("kolor_wskaznika", 0);
		c_Opcje.kolor_sciezki = c_Opcje.preferencje.getInt("kolor_sciezki", 1);
		c_Opcje.kolor_trasy = c_Opcje.preferencje.getInt("kolor_trasy", 0);
		c_Opcje.format_polozenia = c_Opcje.preferencje.getInt("format_polozenia", 0);
		c_Opcje.kompasMagnetyczny = c_Opcje.preferencje.getBoolean("kompasMagnetyczny", true);		

		c_Opcje.wyswietlaj_panele_informacyjne = c_Opcje.preferencje.getBoolean("wyswietlaj_panele_informacyjne", true);		
		c_Opcje.wyswietlaj_panel_predkosc = c_Opcje.preferencje.getBoolean("wyswietlaj_panel_predkosc", true);		
		c_Opcje.wyswietlaj_panel_wysokosc = c_Opcje.preferencje.getBoolean("wyswietlaj_panel_wysokosc", true);		
		c_Opcje.wyswietlaj_panel_polozenie = c_Opcje.preferencje.getBoolean("wyswietlaj_panel_polozenie", false);		
		c_Opcje.rysuj_sciezke = c_Opcje.preferencje.getBoolean("rysuj_sciezke", true);		
		c_Opcje.rysuj_trase = c_Opcje.preferencje.getBoolean("rysuj_trase", true);		
		c_Opcje.rysuj_punkty = c_Opcje.preferencje.getBoolean("rysuj_punkty", true);		
		c_Opcje.rysuj_skale = c_Opcje.preferencje.getBoolean("rysuj_skale", true);		
		c_Opcje.usypiaj = c_Opcje.preferencje.getBoolean("usypiaj", false);		
		c_Opcje.menuUproszczone = c_Opcje.preferencje.getBoolean("menuUproszczone", true);		
		
		c_Opcje.gps_automatycznie_uruchamiaj = c_Opcje.preferencje.getBoolean("gps_automatycznie_uruchamiaj", false);		
		c_Opcje.slad_automatycznie_uruchamiaj = c_Opcje.preferencje.getBoolean("slad_automatycznie_uruchamiaj", false);	
		c_Opcje.gpsOpcje.czestosc_odczytu_gps = c_Opcje.preferencje.getInt("czestosc_odczytu_gps", 0);
		c_Opcje.gpsOpcje.gpsService = c_Opcje.preferencje.getBoolean("gpsService", true);
		c_Opcje.gpsOpcje.nawiguj = c_Opcje.preferencje.getBoolean("nawiguj", false);
		c_Opcje.gpsOpcje.odleglosc_do_sciezki_indeks = c_Opcje.preferencje.getInt("odleglosc_do_sciezki_indeks", 2);
		c_Opcje.gpsOpcje.odleglosc_do_sciezki = c_Opcje.preferencje.getInt("odleglosc_do_sciezki", 100);
		c_Opcje.gpsOpcje.dzwiek = c_Opcje.preferencje.getInt("dzwiek", 1);
		
		// Expands the saved frequency code: 1 gives czasOdczytuGPS 5000, 2 gives 10000, and 0, 3
		// or any other value sets the code back to 0 with both values 0. odlegloscGPS is always 0
		// here, and the odlegloscGPS key written by zapiszOpcje is not read back.
		switch (c_Opcje.gpsOpcje.czestosc_odczytu_gps) {
		case 0:
		default:
			c_Opcje.gpsOpcje.czestosc_odczytu_gps = 0;
			c_Opcje.gpsOpcje.odlegloscGPS = 0;
			c_Opcje.gpsOpcje.czasOdczytuGPS = 0;
			break;
		case 1:
			c_Opcje.gpsOpcje.odlegloscGPS = 0;
			c_Opcje.gpsOpcje.czasOdczytuGPS = 5000;
			break;
		case 2:
			c_Opcje.gpsOpcje.odlegloscGPS = 0;
			c_Opcje.gpsOpcje.czasOdczytuGPS = 10000;
			break;
		case 3:
			c_Opcje.gpsOpcje.odlegloscGPS = 0;
			c_Opcje.gpsOpcje.czasOdczytuGPS = 0;
			c_Opcje.gpsOpcje.czestosc_odczytu_gps = 0;
			break;
		}
		
		// The preference keys differ from the field names; a missing key turns map rotation off
		// even though the field starts as true.
		c_Opcje.ObracajMape = c_Opcje.preferencje.getBoolean("zezwoj_obracanie_mapy", false);
		c_Opcje.kompasWlacz = c_Opcje.preferencje.getBoolean("obracaj_mape_magnetycznie", true);
		c_Opcje.odtwarzanie_liczba_punktow = c_Opcje.preferencje.getInt("odtwarzanie_liczba_punktow",0);
		c_Opcje.odtwarzanie_liczba_sciezki = c_Opcje.preferencje.getInt("odtwarzanie_liczba_sciezki",0);
		c_Opcje.odtwarzanie_liczba_trasy = c_Opcje.preferencje.getInt("odtwarzanie_liczba_trasy", 0);
		c_Opcje.odtwarzanie_wlaczony_gps = c_Opcje.preferencje.getBoolean("odtwarzanie_wlaczony_gps", false);
		c_Opcje.odtwarzanie_rejestruj_sciezke = c_Opcje.preferencje.getBoolean("odtwarzanie_rejestruj_sciezke", false);
		c_Opcje.odtwarzanie_stan_save = c_Opcje.preferencje.getBoolean("odtwarzanie_stan_save", true);
		c_Opcje.wycieczkiOpcje.uzytkownik.login = c_Opcje.preferencje.getString("Wycieczki_login", "");
		c_Opcje.wycieczkiOpcje.uzytkownik.nazwisko = c_Opcje.preferencje.getString("Wycieczki_nazwisko", "");
		c_Opcje.wycieczkiOpcje.uzytkownik.imie = c_Opcje.preferencje.getString("Wycieczki_imie", "");
		c_Opcje.wycieczkiOpcje.uzytkownik.skrut = c_Opcje.preferencje.getString("Wycieczki_skrut", "");
		// Logs the trip user back in with the four values just restored, which are empty strings
		// on a fresh install.
		c_Opcje.wycieczkiOpcje.uzytkownik.zaloguj(wycieczkiOpcje.uzytkownik.login, wycieczkiOpcje.uzytkownik.nazwisko, wycieczkiOpcje.uzytkownik.imie, wycieczkiOpcje.uzytkownik.skrut);
		try {
			odtwarzanie_ciekawawycieczka = c_Opcje.preferencje.getInt("odtwarzanie_ciekawawycieczka",0);
			if (odtwarzanie_ciekawawycieczka == 1) {
				infoWycieczki = c_Opcje.preferencje.getString("odtwarzanie_ciekawawycieczka_plik", "");
			}
				
		} catch (Throwable e) {}
		// Reads the place names saved under the keys odtwarzanie_wycieczeka0 to
		// odtwarzanie_wycieczeka(n-1), where n is the saved count; a missing key adds "".
		try {
			rysuj_miejsca = c_Opcje.preferencje.getBoolean("odtwarzanie_rysuj_miejsca", true);
			lista_wyswietlanych = new ArrayList<String>();
			int liczba = c_Opcje.preferencje.getInt("odtwarzanie_liczba_wycieczek", 0);
			for (int i=0;i<liczba;i++) {
				lista_wyswietlanych.add(c_Opcje.preferencje.getString("odtwarzanie_wycieczeka"+i, ""));
			}
		} catch (Throwable e) {
		}
		// A replay is requested only after a zapiszOpcje(false) save; after a clean save it is
		// turned off.
		if (c_Opcje.odtwarzanie_stan_save == false) {
			c_Opcje.odtwarzanie_odtwarzaj = true;
			Log.d("c_Opcje", "polecenie odtwarzania LS, LT, LP:" + odtwarzanie_liczba_sciezki
					+ " "+ odtwarzanie_liczba_trasy + " " + odtwarzanie_liczba_punktow);
		}
		else {
			c_Opcje.odtwarzanie_odtwarzaj = false;
		}		
	}
	
	
	/**
	 * Resets per-session state for a new start; it dereferences gpsOpcje and Mapy, so it needs the
	 * constructor's setup.
	 */
	public static void kasowanie_pierwsze_uruchomienie() {
		nazwa_pliku_waypoint = "";
		c_Opcje.gpsOpcje.rejestruj_sciezke = false; 
		zamknij = false;
		wyswietlaj_idz_do = false;
		numer_punktu_idz_do = 0;
		for (Iterator<Mapa> iter = Mapy.iterator(); iter
				.hasNext();) {
			Mapa mapa = iter.next();
			mapa.liczba_otwarc = 0;
		}
	}
	
	/**
	 * Writes all settings and commits them synchronously. With czysc true, the replay counts are
	 * zeroed and the state is marked clean, so the next start restores nothing. With false, the
	 * current sizes, GPS state, places and trip are recorded, so the next przywrocOpcje schedules
	 * a replay.
	 */
	public static void zapiszOpcje(boolean czysc) {
		SharedPreferences.Editor editor = c_Opcje.preferencje.edit();		
		// Stores only the description file name, matching what przywrocOpcje compares against
		// plik_opisu.
		editor.putString("Mapa", c_Opcje.wybranaMapa.plik_opisu);
		editor.putString("Imie", c_Opcje.imie);
		editor.putString("Nazwisko", c_Opcje.nazwisko);
		editor.putFloat("mapaDlugosc", (float) c_Opcje.mapaDlugosc);
		editor.putFloat("mapaSzerokosc", (float) c_Opcje.mapaSzerokosc);
		editor.putBoolean("wyberaj_najdokladniejsze_mapy", c_Opcje.wyberaj_najdokladniejsze_mapy);
		editor.putInt("wielkosc_wskaznika", c_Opcje.wielkosc_wskaznika);
		editor.putInt("kolor_wskaznika", c_Opcje.kolor_wskaznika);
		editor.putInt("kolor_sciezki", c_Opcje.kolor_sciezki);
		editor.putInt("kolor_trasy", c_Opcje.kolor_trasy);
		editor.putInt("format_polozenia", c_Opcje.format_polozenia);
		editor.putBoolean("kompasMagnetyczny", c_Opcje.kompasMagnetyczny);
		editor.putBoolean("wyswietlaj_panele_informacyjne", c_Opcje.wyswietlaj_panele_informacyjne);
		editor.putBoolean("wyswietlaj_panel_predkosc", c_Opcje.wyswietlaj_panel_predkosc);
		editor.putBoolean("wyswietlaj_panel_wysokosc", c_Opcje.wyswietlaj_panel_wysokosc);
		editor.putBoolean("wyswietlaj_panel_polozenie", c_Opcje.wyswietlaj_panel_polozenie);
		editor.putBoolean("rysuj_sciezke", c_Opcje.rysuj_sciezke);
		editor.putBoolean("rysuj_trase", c_Opcje.rysuj_trase);
		editor.putBoolean("rysuj_punkty", c_Opcje.rysuj_punkty);
		editor.putBoolean("rysuj_skale", c_Opcje.rysuj_skale);
		editor.putBoolean("usypiaj", c_Opcje.usypiaj);
		editor.putBoolean("menuUproszczone", c_Opcje.menuUproszczone);
		editor.putBoolean("gps_automatycznie_uruchamiaj", c_Opcje.gps_automatycznie_uruchamiaj);	
		editor.putBoolean("slad_automatycznie_uruchamiaj", c_Opcje.slad_automatycznie_uruchamiaj);
		editor.putInt("czestosc_odczytu_gps", c_Opcje.gpsOpcje.czestosc_odczytu_gps);
		editor.putInt("odlegloscGPS", c_Opcje.gpsOpcje.odlegloscGPS);
		editor.putBoolean("gpsService", c_Opcje.gpsOpcje.gpsService);
		editor.putBoolean("nawiguj", c_Opcje.gpsOpcje.nawiguj);
		editor.putInt("odleglosc_do_sciezki_indeks", c_Opcje.gpsOpcje.odleglosc_do_sciezki_indeks);
		editor.putInt("odleglosc_do_sciezki", c_Opcje.gpsOpcje.odleglosc_do_sciezki);
		editor.putInt("dzwiek", c_Opcje.gpsOpcje.dzwiek);
		editor.putBoolean("zezwoj_obracanie_mapy", c_Opcje.ObracajMape);
		editor.putBoolean("obracaj_mape_magnetycznie", c_Opcje.kompasWlacz);
		editor.putString("Wycieczki_login", c_Opcje.wycieczkiOpcje.uzytkownik.login);
		editor.putString("Wycieczki_nazwisko", c_Opcje.wycieczkiOpcje.uzytkownik.nazwisko);
		editor.putString("Wycieczki_imie", c_Opcje.wycieczkiOpcje.uzytkownik.imie);
		editor.putString("Wycieczki_skrut", c_Opcje.wycieczkiOpcje.uzytkownik.skrut);
		if (czysc) {
			editor.putInt("odtwarzanie_liczba_punktow",0);
			editor.putInt("odtwarzanie_liczba_sciezki",0);
			editor.putInt("odtwarzanie_liczba_trasy", 0);
			editor.putBoolean("odtwarzanie_wlaczony_gps", false);
			editor.putBoolean("odtwarzanie_rejestruj_sciezke", false);
			editor.putBoolean("odtwarzanie_stan_save", true);
			Log.d("c_Opcje", "zapis zakoncz LS, LT, LP: 0 0 0");
			editor.putInt("odtwarzanie_ciekawawycieczka",0);
			
		}
		else {
			// The counts only decide whether wykonaj_odtwazanie restores anything; the data itself
			// comes from the temp files.
			editor.putInt("odtwarzanie_liczba_punktow",c_Opcje.gpsOpcje.punkty.punkty.size());
			editor.putInt("odtwarzanie_liczba_sciezki",c_Opcje.gpsOpcje.sciezka.sciezka.size());
			editor.putInt("odtwarzanie_liczba_trasy",c_Opcje.gpsOpcje.trasa.sciezka.size());
			editor.putBoolean("odtwarzanie_wlaczony_gps", c_Opcje.gpsOpcje.gpsWlacz);
			editor.putBoolean("odtwarzanie_rejestruj_sciezke", c_Opcje.gpsOpcje.rejestruj_sciezke);
			editor.putBoolean("odtwarzanie_stan_save", false);
			Log.d("c_Opcje", "zapis secure LS, LT, LP:" + c_Opcje.gpsOpcje.sciezka.sciezka.size()
					+ " "+ c_Opcje.gpsOpcje.trasa.sciezka.size() + " " + c_Opcje.gpsOpcje.punkty.punkty.size());
			editor.putBoolean("odtwarzanie_rysuj_miejsca", rysuj_miejsca);
			// The count key limits what przywrocOpcje reads, so indexed keys left over from a
			// longer earlier list are never read back.
			if (miejsca !=null ) {
				ArrayList<String> lista = miejsca.lista_wyswietlane();
				editor.putInt("odtwarzanie_liczba_wycieczek", lista.size());
				if (lista.size() > 0) {
					int j=0;
					for (String temp: lista) {
						editor.putString("odtwarzanie_wycieczeka"+j, temp);
						j++;
					}
				}
			}
			else
				editor.putInt("odtwarzanie_liczba_wycieczek", 0);
			Log.d("c_Opcje", "zapis secure LS, LT, LP:" + c_Opcje.gpsOpcje.sciezka.sciezka.size()
					+ " "+ c_Opcje.gpsOpcje.trasa.sciezka.size() + " " + c_Opcje.gpsOpcje.punkty.punkty.size());
			// Saves a trip flag of 1 and its info file name when a trip is open; any exception
			// skips both keys.
			try {
				if (c_Opcje.wycieczkiOpcje.wycieczka!= null) {
					editor.putInt("odtwarzanie_ciekawawycieczka",1);
					 editor.putString("odtwarzanie_ciekawawycieczka_plik", c_Opcje.wycieczkiOpcje.wycieczka.plikInfo);
				}
				else {
					editor.putInt("odtwarzanie_ciekawawycieczka",0);
				}
				
			} catch (Throwable e) {}
		}
		// commit writes the file before returning, unlike apply; the result is not checked.
		editor.commit();
	}
	
	/**
	 * Stores the email together with the current app version name, or "aaa" if the lookup fails.
	 * All exceptions are swallowed, so a missing preferencje saves nothing.
	 */
	public static void zapiszEmail(String email) {
		try {
			SharedPreferences.Editor editor = c_Opcje.preferencje.edit();		
			editor.putString("Email", email);
			String versionName = "aaa";
			try {
				versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName;

			} catch (Throwable e) {}
			editor.putString("EmailZapisany", versionName);
			editor.commit();
		}catch (Throwable e) {}
	}
	
	/**
	 * True only when the version stored by zapiszEmail equals the current version name, so after
	 * an app update it returns false until zapiszEmail runs again.
	 */
	public static boolean czyEmailZapisany() {
		try {
			String versionName = "aaa";
			try {
				versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName;

			} catch (Throwable e) {
			}
			if (c_Opcje.preferencje.getString("EmailZapisany", "").equals(versionName))
				return true;
			else
				return false;
		}catch (Throwable e) {
			return false;
		}
	}
	
	
	public static String czytajEmail() {
		try {
			return c_Opcje.preferencje.getString("Email", "");
		}catch (Throwable e) {
			return "";
		}
	}
	
	/**
	 * Leaves all static state untouched.
	 */
	public c_Opcje()
	{ 
	} 
	
	
	/**
	 * Runs the full setup only on the first call in a process; later calls return straight after
	 * the guard. The order matters: folders and preferences come before ReadMaps, ReadMaps fills
	 * Mapy before przywrocOpcje looks up the saved map, and calibration needs the chosen map's
	 * sciezka and plik_kalibracji.
	 */
	public c_Opcje(Context context)
	{ 
		Log.d("c_Opcje", "wejscie-----" );
		if (c_Opcje.obiekt_pierwsze_uruchomienie == false)
			return;
		Log.d("c_Opcje", "ladowanie!!!!");
		c_Opcje.context = context;
		c_Opcje.gpsOpcje= new c_gpsOpcje(context);
		c_Opcje.galeryOpcje = new c_galeryOpcje();
		c_Opcje.wycieczkiOpcje = new c_wycieczkiOpcje();
		tworz_katalogi();
		c_Opcje.preferencje = context.getSharedPreferences("preferencje", Context.MODE_PRIVATE);
		// Maps and settings are loaded only while no map object exists yet; otherwise the existing
		// static state is kept.
		if (c_Opcje.wybranaMapa == null)
		{
			c_Opcje.wybranaMapa = new Mapa();
			c_Opcje.jestWybranaMapa = false;
			c_Opcje.zmianaMapy = false;
			c_Opcje.Mapy = new ArrayList<Mapa>();
			c_Opcje.pobierz_Opcje = new c_pobierz_Opcje();
			c_Opcje.pobierz_Opcje_wysokosci = new dalvenor.kamap.d3.pobierz.c_pobierz_Opcje();
			ReadMaps();
			przywrocOpcje();
			// Forces index 0 when przywrocOpcje left no map selected, and marks it selected and
			// changed in any case.
			if (c_Opcje.jestWybranaMapa == false)
			{
				zaladujMape(0);
				c_Opcje.zmianaMapy = true;
				c_Opcje.jestWybranaMapa = true;
			}
			zaladuj_dane_kalibracji();
		}
		c_Opcje.obiekt_pierwsze_uruchomienie = false;
		
	} 



	/**
	 * Map names in Mapy order, so index i of the result matches Mapy.get(i) and can be passed to
	 * zaladujMape.
	 */
	public String[] CzytajDane()
	{
		String pozycje[] = new String[Mapy.size()];
		for (int i = 0; i < (Mapy.size()); i++)
			pozycje[i]= Mapy.get(i).nazwa;
		return pozycje;
	}
	
	
	/**
	 * Rebuilds calibration from the selected map's folder plus its calibration file name, computes
	 * its coefficients, then reloads the places for the same folder.
	 */
	public static void zaladuj_dane_kalibracji() {
		c_Opcje.dane_kalibracji = new c_gps().new c_kalibracja();
		c_Opcje.dane_kalibracji.czytaj_punkty_kalibracji(wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_kalibracji);
		c_Opcje.dane_kalibracji.licz_wsp_st();		
		zaladuj_miejsca();
	}

	public static void zaladuj_miejsca() {
		c_Opcje.miejsca = new c_miejsca(c_Opcje.wybranaMapa.sciezka);
	}
	
	/**
	 * True only when the external storage root exists and can be read.
	 */
	public static boolean sprawdz_karte() {
		File knotatnik_map = new File(Environment.getExternalStorageDirectory().getPath() + "/");
		if (knotatnik_map.exists() == false)
			return false;
		if (knotatnik_map.canRead() == false)
			return false;
		return true;
	}
	
	/**
	 * Keeps the first occurrence of each string in its original order, e.g. [a, b, a] gives [a,
	 * b]; each element is compared with all kept ones, so the time grows with the square of the
	 * list length.
	 */
	public static List<String> usun_podwojne(List<String> origiList) {
		List<String> newList = new ArrayList<String>();
		for (String element : origiList) {
			boolean podwojny = false;
		
			for (String el : newList) {
				if (el.contentEquals(element))
					podwojny = true;
			}
			if (podwojny == false) 
				newList.add(element);
		}
		return newList;
	}

	

	// writable vfat mount points listed by the "mount" command
	public static List<String> sdcard_location() {
		// Runs "mount", reads all its output, and keeps every token containing "/" on a line that
		// mentions "vfat" and names an existing, writable directory. For a line such as
		// "/dev/block/x /mnt/sdcard vfat rw", only "/mnt/sdcard" qualifies.
		List<String> Directorys = new ArrayList<String>();
		String location = "";
		try {
			Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			process.waitFor();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			while (is.read(buffer) != -1) {
				location = location + new String(buffer);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] lines = location.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if ((-1 != lines[i].indexOf("/")) && (-1 != lines[i].indexOf("vfat"))) {
				// Splits on single whitespace characters, so repeated spaces produce empty tokens,
				// which fail the "/" test.
				String[] segs = lines[i].split("\\s");
				for (int j = 0; j < segs.length; j++) {
					if (-1 != segs[j].indexOf("/")) {
						File fl = new File(segs[j]);
						if (fl.exists() && fl.isDirectory() && fl.canWrite()) {
							Directorys.add(segs[j]);
						}
					}
				}
			}
		}
		return usun_podwojne(Directorys);
	}
	
	/**
	 * Builds the list of Kamap/maps folders to scan: the primary storage folder first, then one
	 * under each given card location, each kept only if it exists and is writable, with duplicates
	 * removed.
	 */
	public static String[] sprawdz_katalog_kamap(List<String> localizacjeKarty) {
		List<String> katalog_kamap = new ArrayList<String>();
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kamap/maps/";
		File file = new File(folder);
		if (file.exists() && file.isDirectory() && file.canWrite()) {
			katalog_kamap.add(folder);
		}
		
		for (String localizacja : localizacjeKarty) {
			String katalog_karty = localizacja + "/Kamap/maps/";
			File file2 = new File(katalog_karty);
			if (file2.exists() && file2.isDirectory() && file2.canWrite()) {
				katalog_kamap.add(katalog_karty);
			}
		}
		katalog_kamap = usun_podwojne(katalog_kamap);
		String ret[] = new String[katalog_kamap.size()];
		int i = 0;
		for (String el: katalog_kamap)
			ret[i++] = el;
		return ret;
	}
	
	/**
	 * Creates the four Kamap subfolders under primary storage when one is absent or not a writable
	 * directory; any failure is swallowed, so the folders are not guaranteed to exist afterwards.
	 */
	public static void tworz_katalogi(){
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			String folder = sdcard.getAbsolutePath() + "/Kamap/maps/";
			File file = new File(folder);
			if (!(file.exists() == true && file.isDirectory() == true && file.canWrite() == true)) {
				file.mkdirs();
			}
			String folder1 = sdcard.getAbsolutePath() + "/Kamap/paths/";
			file = new File(folder1);
			if (!(file.exists() == true && file.isDirectory() == true && file.canWrite() == true)) {
				file.mkdirs();
			}
			String folder2 = sdcard.getAbsolutePath() + "/Kamap/road/";
			file = new File(folder2);
			if (!(file.exists() == true && file.isDirectory() == true && file.canWrite() == true)) {
				file.mkdirs();
			}
			String folder3 = sdcard.getAbsolutePath() + "/Kamap/waypoints/";
			file = new File(folder3);
			if (!(file.exists() == true && file.isDirectory() == true && file.canWrite() == true)) {
				file.mkdirs();
			}
		} catch (Throwable e) {}
	}
	
	
	
	

	/**
	 * Fallback used when storage is absent or unreadable: the list holds only the bundled map,
	 * copied from assets by sprawdzMape if needed.
	 */
	void ustawDomyslnaMape() {
		sciezkiPlikowMap = new ArrayList<String>();
		nazwyPlikowMap = new ArrayList<String>();
		String lo = sprawdzMape();
		sciezkiPlikowMap.add(lo+"pl_mala.kmd");
		nazwyPlikowMap.add("pl_mala.kmd");
	}

	/**
	 * Lists the bundled map first, then every .kmd file found by FileUtils in each Kamap/maps
	 * folder. A failure partway leaves whatever was added so far.
	 */
	public void FindFiles() {
		try {
			sciezkiPlikowMap = new ArrayList<String>();
			nazwyPlikowMap = new ArrayList<String>();
			
			final String[] extensions = new String[] { "kmd" };
			int i = 0;
			FilenameFilter[] filters = new FilenameFilter[extensions.length];
			for (final String ext : extensions) {
				filters[i++] = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Each filter keeps file names ending in "." plus its extension, so only
						// ".kmd" matches here.
						return name.endsWith("." + ext);
					}
				};
			}
			String katalogi_map[] = sprawdz_katalog_kamap(sdcard_location());
			
			String lo=sprawdzMape();
			sciezkiPlikowMap.add(lo+"pl_mala.kmd");
			nazwyPlikowMap.add("pl_mala.kmd");
			
			for (int j=0;j<katalogi_map.length;j++) {
				File file = new File(katalogi_map[j]);
				for (final File f : new FileUtils().listFilesAsArray(file, filters, -1)) {
					sciezkiPlikowMap.add(f.getAbsolutePath());
					nazwyPlikowMap.add(f.getName());
				}
			}
		}  catch (Throwable e) {
		}
	}
	
	/**
	 * Returns 1 normally, -1 if the storage root does not exist, -2 if it cannot be read, and -3
	 * if no path was found, which overrides the other codes. Every path is parsed, a file that
	 * fails to parse is silently skipped, and the rest are stored in Mapy with plik_opisu cut down
	 * to the bare file name.
	 */
	public int ReadMaps()
	{
		int error = 1;
		File file_map = new File(katalogMap); 
		if (file_map.exists() == false)
		{
			error = -1;
			ustawDomyslnaMape();
		}
		else if (file_map.canRead() == false)
		{
			error = -2;
			ustawDomyslnaMape(); 
		}
		else
		{
			FindFiles();
		}
		if (sciezkiPlikowMap.size() < 1)
			error = -3;

		Mapa mapa;
		c_Opcje.Mapy.clear();
		for (String sciezka: sciezkiPlikowMap) {
			try {
			      mapa = _parseXml(sciezka);
			      mapa.plik_opisu = sciezka;
			      // Keeps the text after the last "/", e.g. "/x/y/pl_mala.kmd" gives
			      // "pl_mala.kmd".
			      mapa.plik_opisu = mapa.plik_opisu.substring(mapa.plik_opisu.lastIndexOf("/")+1, mapa.plik_opisu.length());
			      c_Opcje.Mapy.add(mapa);
			} catch (Throwable e) {
			}
		}
		// the built-in map stays first, the rest is sorted by name
		c_Opcje.bazowaMapa = c_Opcje.Mapy.get(0);
		c_Opcje.Mapy.remove(0);
		Collections.sort(c_Opcje.Mapy, porownanieNazw); 
		c_Opcje.Mapy.add(0, c_Opcje.bazowaMapa);
		return error;
	}

	/**
	 * Compares names ignoring case; a null name becomes the text "null" through String.valueOf and
	 * sorts as that word.
	 */
	Comparator<Mapa> porownanieNazw = new Comparator<Mapa>(){
		@Override
		public int compare(Mapa m1, Mapa m2){
            return String.valueOf(m1.nazwa).compareToIgnoreCase(String.valueOf(m2.nazwa));
		}
	};

/**
 * Kills the app's own process, ending all of its components rather than a single screen.
 */
public void quit() {
	  android.os.Process.killProcess(android.os.Process.myPid());
	  System.exit(0);
	}

/**
 * Returns the app's private files folder with a trailing slash. When pl_mala.kmd is not there yet,
 * it first sets katalogDanych and copies the whole asset tree into that folder.
 */
public String sprawdzMape(){

	File file_map = context.getFileStreamPath("pl_mala.kmd"); 


	String lo=file_map.getParent()+"/";

	if (file_map.exists() == false){
		katalogDanych= lo;
		copyFilesfromaAssets();	
	}
	
	return lo;
}

/**
 * Destination prefix for asset copies, ending in "/"; set by sprawdzMape right before
 * copyFilesfromaAssets.
 */
String katalogDanych = "";

private void copyFilesfromaAssets() {
	copyFileOrDir(""); }

/**
 * Copies the asset tree recursively into katalogDanych. A path whose listing is empty is treated
 * as a file; otherwise the folder is created and each child is visited. Children are built as
 * "path/child", or just "child" at the root.
 */
private void copyFileOrDir(String path) {
	AssetManager assetManager = context.getAssets();
	String assets[] = null; 

	try {
		Log.i("tag", "copyFileOrDir() "+path);
		assets = assetManager.list(path);
		if (assets.length == 0) {
			copyFile(path);
		} else {
			String fullPath = katalogDanych + path;
			Log.i("tag", "path="+fullPath);
			File dir = new File(fullPath);
			// Top-level entries such as "images", "sounds" and "webkit" are still listed from the
			// root, but inside them no folder is created and nothing is descended into, so their
			// contents are not copied.
			if (!dir.exists() && !path.startsWith("images") 
					&& !path.startsWith("sounds") && !path.startsWith("webkit"))
				dir.mkdirs();
			Log.i("tag", "could not create dir "+fullPath); 
			for (int i = 0; i < assets.length; ++i) { 
				String p; 
				if (path.equals("")) p = ""; 
				else p = path + "/";

				if (!path.startsWith("images") 
						&& !path.startsWith("sounds") 
						&& !path.startsWith("webkit") ) 
					copyFileOrDir( p + assets[i]);
			}
		}
	} catch (IOException ex) {
		Log.e("tag", "I/O Exception", ex);
	}
}


/**
 * Streams one asset to katalogDanych in 1024-byte chunks, dropping a trailing ".mp3" from the
 * target name, e.g. "a.mp3" becomes "a". On an error both streams are closed, and a partly written
 * file stays in place.
 */
private void copyFile(String filename) {
	AssetManager assetManager = context.getAssets();

	InputStream in = null;
	OutputStream out = null;
	String newFileName = null;
	try {
		Log.i("tag", "copyFile() "+filename);
		in = assetManager.open(filename);
		if (filename.endsWith(".mp3")) 
			newFileName = katalogDanych + filename.substring(0, filename.length()-4);
		else
			newFileName = katalogDanych + filename;
		out = new FileOutputStream(newFileName);

		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		in = null;
		out.flush();
		out.close();
		out = null;
	} catch (Exception e) {
		Log.e("tag", "Exception in copyFile() of "+newFileName);
		Log.e("tag", "Exception in copyFile() "+e.toString());
		try { if (in != null) in.close(); } catch (Exception e2) {}
		try { if (out != null) out.close(); } catch (Exception e2) {}
	}
}


}
