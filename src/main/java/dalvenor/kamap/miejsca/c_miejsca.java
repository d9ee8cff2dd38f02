/*
 * Loads places and trails for the selected map from an info.gpx file in a given directory, and
 * keeps them in lists for sorting, selection and display. The constructor reads the file first and
 * then projects each entry onto the map drawing using the calibration held in c_Opcje. "wpt"
 * elements become places (typ 0) kept only if they fall inside the selected map's bounds, while
 * "trk" elements become trails (typ 1) with their track points. Distances are then worked out from
 * the current map position in c_Opcje and used to build a copy of the list sorted by distance.
 */
package dalvenor.kamap.miejsca;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;

/**
 * Przechowuje informacje o miejscach	
 */
public class c_miejsca 
{
	static public Context context;
	public Boolean dostepne = false; //czy informacje sa dostepne
	/**
	 * Ordered labels for place kinds.
	 */
	public String[] rodzaje=
		{
			"inny",
			"zabytek", 
			"rozrywka/sport", 
			"nocleg", 
			"gastronomia", 
			"punkt widokowy", 
			"obiekt przyrodniczy",
			"obiekt wodny",
			"kopalnia, kamienio\u0142om, jaskinia"
		};

	
	public ArrayList<c_miejsce> miejsca_lista = new ArrayList<c_miejsce>();
	public ArrayList<c_miejsce> miejsca_lista_sortowana = new ArrayList<c_miejsce>();
	public ArrayList<c_miejsce> miejsca_lista_zaznaczone = new ArrayList<c_miejsce>();
	public ArrayList<c_miejsce> miejsca_lista_wyswietlane_szlaki = new ArrayList<c_miejsce>();
	public c_miejsce wybrane_miejsce = null;	
	
	
	// komparator porównuje odległości obiektów
	Comparator<c_miejsce> porownaj_odleglosc = new Comparator<c_miejsce>()
	{
		// Ascending by distance in metres; it returns -1, 0 or 1 instead of subtracting the two
		// values, so large values cannot overflow.
		public int compare(c_miejsce c1, c_miejsce c2) 
		{
			if (c1.odleglosc<c2.odleglosc) return -1;
			else if (c1.odleglosc==c2.odleglosc) return 0;
			return 1;
		}
	};
	
	
	// komparator sortuje listę miejsc wg nazwy
	Comparator<c_miejsce> porownaj_nazwe = new Comparator<c_miejsce>()
	{
		public int compare(c_miejsce c1, c_miejsce c2) 
		{
			// Case-sensitive ordering by name, using String.compareTo.
			return c1.nazwa.compareTo(c2.nazwa);
		}
	};

	
	String katalog;
	String plik_info;
	
	//=======================================================================
	/**
	 * Konstruktor
	 */
	public c_miejsca(String katalog) 
	{		
		this.katalog = katalog;
		// The file name is appended with no separator, so katalog must already end with one.
		plik_info = this.katalog+"info.gpx";		
		dostepne = czytaj_z_pliku();
		// Positions on the drawing are only computed when the file was read successfully.
		if (dostepne) {przelicz_miejsca();}
	}
	
	//=======================================================================
	/**
	 * Czyta listę miejsc z pliku info.gpx w katalogu
	 * @return czy operacja się powiodła
	 */
	public boolean czytaj_z_pliku()
	{
		// One-element arrays act as output parameters for licz_polozenie_na_rysunku, which writes
		// into index 0.
		double[] polozenie_X =new double[1];
		double[] polozenie_Y =new double[1];
		
		// Bounds of the selected map; a place is kept only if its latitude and longitude lie
		// within them, edges included.
		double szer_min = c_Opcje.wybranaMapa.szerokosc_minimalna;
		double dl_min = c_Opcje.wybranaMapa.dlugosc_minimalna;
		double szer_maks = c_Opcje.wybranaMapa.szerokosc_maksymalna;
		double dl_maks = c_Opcje.wybranaMapa.dlugosc_maksymalna;
		
		try
		{
			// The list is cleared before the file check, so a missing file leaves it empty and
			// returns false.
			miejsca_lista.clear();
			File file = new File(plik_info);
			if (!file.exists()) return false;
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			
			//######## odczyt miejsc
			NodeList miejsca_nodes = doc.getElementsByTagName("wpt");
			for (int index=0;index<miejsca_nodes.getLength();index++)
			{

				c_miejsce miejsce = new c_miejsce();

				NamedNodeMap attributes;
				NodeList pola;
				try
				{
					Node miejsce_node = miejsca_nodes.item(index);
					attributes = miejsce_node.getAttributes();
					pola = miejsce_node.getChildNodes();
				}
				catch(Throwable e){break;} // przerywamy odczyt miejsc i przechodzimy do szlaków

				try			
				{
					//atrybuty				
					miejsce.szerokosc = Double.parseDouble(attributes.getNamedItem("lat").getTextContent());
					miejsce.dlugosc = Double.parseDouble(attributes.getNamedItem("lon").getTextContent());
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(polozenie_X, polozenie_Y,miejsce.szerokosc,miejsce.dlugosc);
					miejsce.polozenie_X = polozenie_X[0];
					miejsce.polozenie_Y = polozenie_Y[0];
					miejsce.typ=0; // miejsce
					
					for (int i=0;i<pola.getLength();i++)
					{
						Node pole = pola.item(i);						
						String nazwa_wezla = "";
						try{nazwa_wezla = pole.getNodeName().trim().toLowerCase();}
						catch(Throwable e){}
						

						// Child element names are trimmed and lower-cased before matching. A
						// non-numeric "type" throws past its branch and drops the whole place,
						// while failures in the wrapped fields are ignored.
						if (nazwa_wezla.contentEquals("name")) miejsce.nazwa =pole.getTextContent();
						else if (nazwa_wezla.contentEquals("type")) miejsce.rodzaj =Integer.parseInt(pole.getTextContent());
						else if (nazwa_wezla.contentEquals("desc")) try{miejsce.plik_opisu =pole.getTextContent().replace("\\", "/");}catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("desc_short")) try{miejsce.opis_krotki =pole.getTextContent();}catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("subtype")) 
							try{miejsce.podrodzaj.add(pole.getTextContent());}
							catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("link")) 
							try{miejsce.obrazki.add(pole.getTextContent().replace("\\", "/"));}
							catch(Throwable e){}						
					}

					// For example, with latitude bounds 50.0 to 51.0, a place at 51.2 is parsed
					// but never added.
					if(szer_min<=miejsce.szerokosc && szer_maks>=miejsce.szerokosc && dl_min<=miejsce.dlugosc && dl_maks>=miejsce.dlugosc) // sprawdzamy czy znalazl sie w mapie
					{
						miejsca_lista.add(miejsce);
					}
				}
				catch(Throwable e){} // pomijamy błędne miejsce
			}

			
			
			//######## odczyt szlaków
			NodeList szlaki_nodes = doc.getElementsByTagName("trk");
			for (int index=0;index<szlaki_nodes.getLength();index++)
			{

				// Trails get no lat or lon of their own, so szerokosc and dlugosc stay at 0.0.
				// They are also added with no map-bounds check.
				c_miejsce szlak = new c_miejsce();

				NodeList pola;
				try
				{
					Node shlak_node = szlaki_nodes.item(index);
					pola = shlak_node.getChildNodes();
				}
				catch(Throwable e){return true;}

				try			
				{
					szlak.typ=1; //szlak
					for (int i=0;i<pola.getLength();i++)
					{
						Node pole = pola.item(i);
						String nazwa_wezla="";
						try{nazwa_wezla = pole.getNodeName().trim().toLowerCase();}
						catch(Throwable e){}						

						if (nazwa_wezla.contentEquals("name")) szlak.nazwa =pole.getTextContent();
						else if (nazwa_wezla.contentEquals("type")) szlak.rodzaj =Integer.parseInt(pole.getTextContent());
						else if (nazwa_wezla.contentEquals("desc")) try{szlak.plik_opisu =pole.getTextContent().replace("\\", "/");}catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("desc_short")) try{szlak.opis_krotki =pole.getTextContent();}catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("subtype")) 
							try{szlak.podrodzaj.add(pole.getTextContent());}
							catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("src")) 
							try{szlak.plik_trasy =pole.getTextContent().replace("\\", "/");}catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("link")) 
							try{szlak.obrazki.add(pole.getTextContent().replace("\\", "/"));}
							catch(Throwable e){}
						else if (nazwa_wezla.contentEquals("length")) 
							try{szlak.dlugosc_w_metrach =Integer.parseInt(pole.getTextContent());}
							catch(Throwable e){szlak.dlugosc_w_metrach=0;}
						else if (nazwa_wezla.contentEquals("trkseg")) 
						{							
							// parsujemy też punkty szlaku
							NodeList pola_trkseg = pole.getChildNodes();
							for(int j=0;j<pola_trkseg.getLength();j++)
							{
								try
								{
									Node pole_trkseg = pola_trkseg.item(j);
									String nazwa_wezla_trkseg;
									nazwa_wezla_trkseg = pole_trkseg.getNodeName().trim().toLowerCase();

									if (nazwa_wezla_trkseg.contentEquals("trkpt")) 
									{
										// atrybuty										
										NamedNodeMap attributes = pole_trkseg.getAttributes();
										// Both coordinates are parsed before either is added, so a
										// bad point adds nothing, and l_dl and l_szer stay the
										// same length with matching indexes.
										double dl = Double.parseDouble(attributes.getNamedItem("lon").getTextContent());
										double szer = Double.parseDouble(attributes.getNamedItem("lat").getTextContent());
										szlak.l_dl.add(dl);
										szlak.l_szer.add(szer);										
									}
								}
								catch(Throwable e2){}
							}							
						}
					}	
					
					
					miejsca_lista.add(szlak);
				}
				catch(Throwable e){return false;}	
			}			
			
		}
		catch(Throwable e) {return false;}

		return true;
	}

	//=======================================================================
	/**
	 * Oblicza odległości wszystkich miejsc od bieżącego położenia mapy
	 */
	public void licz_odleglosci()
	{
		try
		{
			// Each entry's odleglosc is updated from the current map centre stored in c_Opcje.
			if (miejsca_lista!=null)
			for (c_miejsce miejsce :miejsca_lista) miejsce.licz_odleglosc(c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
		}
		catch(Throwable blad) {}
	}
	
	

	//=======================================================================
	/**
	 * zwraca listę szlaków wyświetlanych
	 */
	public ArrayList<String> lista_wyswietlane()
	{
		ArrayList<String> lista = new ArrayList<String>();
		// Only trails (typ 1) are listed, by name, in their order in the displayed list.
		for (c_miejsce szlak : miejsca_lista_wyswietlane_szlaki) if(szlak.typ==1) lista.add(szlak.nazwa);
		
		return lista;		
	}	
	
	
	//=======================================================================
	/**
	 * Aktualizuje położenia miejsc (np. w związku ze zmianą mapy)
	 */
	public void przelicz_miejsca()
	{		
		try
		{
			// Each entry's drawing position is recomputed from its stored coordinates with the
			// current calibration. This is needed whenever the calibration changes.
			if (miejsca_lista.size()>0)
			{

				double[] polozenie_X =new double[1];
				double[] polozenie_Y =new double[1];
				
				for (c_miejsce miejsce :miejsca_lista)
				{
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(polozenie_X, polozenie_Y,miejsce.szerokosc,miejsce.dlugosc);
					miejsce.polozenie_X = polozenie_X[0];
					miejsce.polozenie_Y = polozenie_Y[0];
				}
			}
		}
		catch(Throwable e){}
	}	

	//=======================================================================
	/**
	 * Posortuj po najbliższym
	 */
	public void sortuj_po_odleglosci()
	{
		try
		{
			// Distances must be up to date before sorting, since the comparator only reads
			// odleglosc.
			licz_odleglosci();//przelicz odległości
			//przekopiuj listę oryginalną do sortowanej
			miejsca_lista_sortowana = (ArrayList<c_miejsce>) c_Opcje.miejsca.miejsca_lista.clone();
			//sortujemy
			Collections.sort(c_Opcje.miejsca.miejsca_lista_sortowana, porownaj_odleglosc);
		}
		catch(Throwable e){}
	}	
	
	
	
	/**
	 * Klasa c_miejsce
	 */
	//===========================================================================================================================
	public class c_miejsce
	{
		/**
		 * One place or trail from the file. It is an inner class, so each entry can read the
		 * directory (katalog) of the c_miejsca that created it.
		 */
		public String nazwa="";
		public String opis="";
		public String plik_opisu="";
		public String opis_krotki="";
		public int typ=0; // 0=miejsce, 1=szlak
		public ArrayList<String> obrazki = new ArrayList<String>();
		public ArrayList<String> podrodzaj = new ArrayList<String>();
		public	int rodzaj=0;
		/**
		 * Distance in metres from the last point passed to licz_odleglosc.
		 */
		public	int odleglosc=0;
		public	double szerokosc=0.0;
		public double dlugosc=0.0;
		public 	double polozenie_X=0.0;
		public 	double polozenie_Y=0.0;		
		public 	String	plik_trasy = "";
		
		/**
		 * Latitudes and longitudes of the track points, filled in pairs so that index i in both
		 * lists refers to the same point.
		 */
		public ArrayList<Double> l_szer = new ArrayList<Double>();
		public ArrayList<Double> l_dl = new ArrayList<Double>();
		
		public c_sciezka trasa;
	
		public int dlugosc_w_metrach = 0;
		
		//=======================================================================
		/**
		 * Konstruktor
		 */
		public c_miejsce()
		{
			trasa=null;			
		}

		//=======================================================================
		/**
		 * formatuje odległość 
		 * @param odl odległość w metrach
		 * @return łańcuch
		 */
		String formatuj_odleglosc(int odl)
		{
			String ret="";
			try
			{
				// The check is strictly greater than, so 1000 gives "1000m" while 2345 gives "2km
				// 345m".
				if(odl>1000) 
				{
					ret=Integer.toString(odl/1000)+"km ";
					odl=odl%1000;
				}
				ret = ret+Integer.toString(odl)+"m";		
			}
			catch(Throwable e){}
			return ret;
		}	
		
		//=======================================================================
		/**
		 * Oblicza odległość pomiędzy miejscem a podanym punktem
		 */		
		public void licz_odleglosc(double szerokosc,double dlugosc)
		{
			
			try
			{				
				// Places are measured from their own coordinates, and all other types from their
				// track points.
				if (typ==0) licz_odleglosc_miejsce(szerokosc, dlugosc);
				else licz_odleglosc_szlak(szerokosc, dlugosc);			
			}
			catch(Throwable e){}			

		}

		//=======================================================================
		/**
		 * Oblicza odległość pomiędzy miejscem a podanym punktem
		 */
		public void licz_odleglosc_miejsce(double mSzerokosc,double mdlugosc)
		{
			try
			{
				odleglosc = licz_odleglosc_punt_punkt(mSzerokosc, mdlugosc, this.szerokosc, this.dlugosc);
			}
			catch(Throwable e){}				
		}
		
		//=======================================================================
		/**
		 * Oblicza odległość pomiędzy dwoma punktami
		 */
		public int licz_odleglosc_punt_punkt(double szer1, double dl1, double szer2, double dl2)
		{
			// Haversine formula on a sphere of radius 6371000 m, with the result truncated to
			// whole metres. For example, a 1 degree difference in latitude gives a2 ≈ 7.615e-5 and
			// a central angle of about 0.017453 rad, so about 111194 m.
			double dLat = Math.toRadians(szer2 - szer1);
			double dLon = Math.toRadians(dl2 - dl1);
			szer1 = Math.toRadians(szer1);
			szer2 = Math.toRadians(szer2);
			double a2 = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(szer1) * Math.cos(szer2);
			return (int) (6371000 * (2 * Math.atan2(Math.sqrt(a2), Math.sqrt(1 - a2))));			
		}
		
		//=======================================================================
		/**
		 * Oblicza odległość pomiędzy szlakiem a podanym punktem
		 */
		public void licz_odleglosc_szlak(double mSzerokosc,double mdlugosc)
		{
			try
			{
				// The starting value is kept as the distance when a trail has no points. Otherwise
				// the result is the distance to the nearest track point, not to the line between
				// points.
				odleglosc = 100000000;
				int odl;
				for (int i=0;i<l_szer.size();i++)
				{			
					odl = licz_odleglosc_punt_punkt(l_szer.get(i), l_dl.get(i), mSzerokosc, mdlugosc); 
					if (odl<odleglosc) odleglosc = odl;
				}
			}
			catch(Throwable e){}				
		}		
		
		//==================================================================
		/**
		 * Ładuje trasę
		 */
		public void zaladujTrase()
		{	
			try
			{
				// plik_trasy comes from the trail's "src" element and is taken relative to the
				// same directory as info.gpx.
				String sciezka_trasy =katalog+this.plik_trasy;			
				// The track object is created once on first use. The file is then opened only
				// while its sciezka list is null or empty, so repeat calls do not reload a track
				// that is already loaded.
				if (trasa==null)trasa = new c_sciezka("","",c_Opcje.context);
				if (trasa.sciezka==null || trasa.sciezka.size()<1) trasa.OtworzIstniejacyPlikSzlaku(sciezka_trasy);
			}
			catch(Throwable e){}			
		}		
		
	}



	
}
