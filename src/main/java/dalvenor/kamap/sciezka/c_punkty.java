/*
 * Keeps a list of named waypoints (name, description, latitude, longitude, drawing position) and
 * mirrors it in a temporary KML file whose path is external storage + "/Kamap/" + folder +
 * tempName + ".kml". Points come from user additions or from imported GPX/KML files. The plain
 * import methods rebuild the temporary file, while the "_tymczasowo" variants only fill the list.
 * UtworzPlikTymczasowy must create the empty kml root before DodajZapisz can re-parse the file,
 * append a Placemark and rewrite it. ZapiszJako and ZapiszJakoGPX export the points, then rename
 * the temporary file to a ".kml1" backup that przesun_drugi_do_tmp can move back.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap_pro.c_Opcje;

public class c_punkty {

	/**
	 * Static, so each new c_punkty replaces the context seen through every instance.
	 */
	public static Context context;
	/**
	 * Inner (non-static) class, so instances need an enclosing c_punkty. Its constructor takes
	 * latitude before longitude, while the public add methods take longitude first and swap the
	 * order when they call it.
	 */
	public class waypoint
	{
		public String nazwa = "";
		public String opis = "";
		public double szerokosc = 0;
		public double dlugosc = 0;
		/**
		 * Position on the map drawing, from c_Opcje.dane_kalibracji. Points loaded by the
		 * "_tymczasowo" methods get 0,0 here until przelicz_punkty recomputes them.
		 */
		public double polozenie_X ;
		public double polozenie_Y ;
		
		public waypoint(String nazwa1, String opis1, double szerokosc1, double dlugosc1,double polozenieX1,double polozenieY1)
		{
			nazwa = nazwa1;
			opis = opis1;
			szerokosc = szerokosc1;
			dlugosc = dlugosc1;
			polozenie_X = polozenieX1;
			polozenie_Y = polozenieY1;			
		}
	}
	
	/**
	 * Set by sprawdzCzyKatalogToKartaSD. The save methods append the file name directly to it.
	 */
	String directoryPath;
	String tempName ;
	public String folder;
	public ArrayList<waypoint> punkty;
	/**
	 * Replaced by every parse. It holds whichever file was read last: the temporary file or an
	 * imported KML.
	 */
	Document document = null;
	/**
	 * Stays null until DodajZapisz or openTempDocument assigns it. ZapiszJako reads it.
	 */
	File tempFile =null;
	BufferedWriter tempWriter = null;
	
	/**
	 * One-element arrays act as out-parameters for licz_polozenie_na_rysunku. They are reused for
	 * every point, so each result is read before the next call.
	 */
	double[] positionX = new double[1]; // - lewo-prawo (mapa) 
	double[] positionY = new double[1];// - gura-dol (mapa)
	
	/**
	 * The folder is assigned before sprawdzCzyKatalogToKartaSD because the directory path is built
	 * from it.
	 */
	public c_punkty(String folder1,String directoryPath1,Context context1)
	{
		context = context1;
		folder = folder1;
		sprawdzCzyKatalogToKartaSD();
		tempName = "punkty_tymczasowe";
		punkty = new ArrayList<c_punkty.waypoint>();
	}
	
	/**
	 * transferTo copies the whole source size in one call. Both channels are closed in finally,
	 * including when the transfer throws. The input is opened before the try, so a missing source
	 * throws before any output file is created.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	       outChannel = new FileOutputStream(dst).getChannel();
	       inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null) inChannel.close();
	        if (outChannel != null) outChannel.close();
	    }

	}
	
	/**
	 * Chooses the save directory. If the selected map's path does not contain the base map's path,
	 * the prefix up to and including the last "/kamap/" (matched case-insensitively, length 7) is
	 * used plus folder. Otherwise the folder under external storage is used.
	 */
	private void sprawdzCzyKatalogToKartaSD() {
		String nazwa = "";
		try {
			String sciezka;
			if (!c_Opcje.wybranaMapa.sciezka.contains(c_Opcje.bazowaMapa.sciezka)) {
				// karta SD
				int pos = c_Opcje.wybranaMapa.sciezka.toLowerCase().lastIndexOf("/kamap/");
				// Example: "/mnt/ext/KaMap/maps/a.jpg" has "/kamap/" at index 8, so substring(0,
				// 15) gives "/mnt/ext/KaMap/", and folder is appended to that.
				sciezka = c_Opcje.wybranaMapa.sciezka.substring(0, pos+7)+folder;
				
				//upewnij sie ze katalog istnieje
				if (!new File(sciezka).isDirectory())
				{
					// mkdir creates only the last level, so the parent "/kamap/" directory must
					// already exist. mkdirs in the other branch creates every missing level.
					new File(sciezka).mkdir();
				}
			} else {
				// brak karty SD
				sciezka =Environment.getExternalStorageDirectory() + "/Kamap/"+folder;	
				new File(sciezka).mkdirs();
				sciezka = sciezka.toString();
			}
			nazwa = sciezka;
			directoryPath = nazwa;
		} catch (Throwable e) {
			directoryPath = nazwa;
		}
	}

	//zapisz do XML 
	private void zapisz(String nazwa, String komentarz ,double dlugosc ,double szerokosc, double X, double Y){
		// Appends one Placemark to the root of tempFile. tempFile must already point at a
		// parseable kml file, which openTempDocument provides before the GPX import loop. Errors
		// are only printed, so the point stays in the list even when the file is not updated.
		try {
			Element mainRootElement ;
						
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			document = documentBuilder.parse(tempFile);
			// The first "kml" element is the root written by UtworzPlikTymczasowy, and every
			// Placemark is appended under it.
			Node root = document.getElementsByTagName("kml").item(0);
			String dlugoscS = Double.toString(dlugosc);
			String szerokoscS = Double.toString(szerokosc);
			mainRootElement = document.createElement("Placemark");
			Element element = document.createElement("name");
			element.appendChild(document.createTextNode(nazwa));
			mainRootElement.appendChild(element);
			element = document.createElement("description");
			element.appendChild(document.createTextNode(komentarz));
			mainRootElement.appendChild(element);
			element = document.createElement("Point");
			
			Element element1 = document.createElement("coordinates");
			// KML stores longitude first. For example, dlugosc 21.0 and szerokosc 52.2 give
			// "21.0,52.2", which OtworzIstniejacyPlikKML splits back with pom3[0] as longitude.
			element1.appendChild(document.createTextNode(dlugoscS+","+szerokoscS));
			element.appendChild(element1);
			
			mainRootElement.appendChild(element);
			root.appendChild(mainRootElement);

			// Write the document to the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The whole DOM is re-serialized over the file on every call, so each append costs
			// time in proportion to the number of points already stored.
			transformer.transform(new DOMSource(document), new StreamResult(tempFile));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	
	//dodaj do listy punktów
	public void Dodaj(String nazwa, String komentarz ,double dlugosc ,double szerokosc, double polozenieX, double polozenieY)
	{
		// Updates only the in-memory list, not the temporary file. Latitude and longitude are
		// reordered for the waypoint constructor.
		punkty.add(new waypoint(nazwa,komentarz,szerokosc,dlugosc,polozenieX,polozenieY));
	}
	
	//dodaj do listy punktów, do pliku tymczasowego plik tymczasowy/istniejący
	public void DodajZapisz(String nazwa, String komentarz ,double dlugosc ,double szerokosc, double polozenieX, double polozenieY)
	{
		try {
			Element mainRootElement ;
			
			// The path is rebuilt on every call, so a changed folder redirects later writes.
			tempFile = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
			
			// An empty list marks the start of a new set. The temporary file is then recreated
			// even if it exists, and UtworzPlikTymczasowy first moves the old one to the ".kml1"
			// backup.
			if (punkty.size() == 0 || !tempFile.exists()) //tworz plik tymczasowy
			{
				UtworzPlikTymczasowy();
			}
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			document = documentBuilder.parse(tempFile);
			Node root = document.getElementsByTagName("kml").item(0);

			// The point enters the list only after the file has parsed. If the later transform
			// fails, the list holds a point that the file lacks.
			punkty.add(new waypoint(nazwa,komentarz,szerokosc,dlugosc,polozenieX,polozenieY));
			
			String dlugoscS = Double.toString(dlugosc);
			String szerokoscS = Double.toString(szerokosc);
			 
	
			mainRootElement = document.createElement("Placemark");

			Element element = document.createElement("name");
			element.appendChild(document.createTextNode(nazwa));
			mainRootElement.appendChild(element);
			
			element = document.createElement("description");
			element.appendChild(document.createTextNode(komentarz));
			mainRootElement.appendChild(element);
			
			element = document.createElement("Point");
			
			Element element1 = document.createElement("coordinates");

			element1.appendChild(document.createTextNode(dlugoscS+","+szerokoscS));
			element.appendChild(element1);
			
			
			mainRootElement.appendChild(element);
			root.appendChild(mainRootElement);


			// Write the document to the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(document), new StreamResult(tempFile));
					
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//otwórz istniejący plik gpx - wyczyść wszystko i zapisz nowa listę
	public boolean OtworzIstniejacyPlikGPX(String nazwa_pliku)
	{
		// Clears the list and starts a fresh temporary file with openTempDocument, then reads each
		// GPX "wpt" element and writes it to both the list and the file through zapisz.
		try {
			
			File file;
			
			punkty.clear();
			
			openTempDocument();
			
			file = new File(nazwa_pliku);
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			Document document = documentBuilder.parse(file);
			NodeList metoda = document.getElementsByTagName("wpt");
			for(int temp1=0;temp1<metoda.getLength();temp1++)
			{
				Node node = metoda.item(temp1);
				NamedNodeMap atrybuty = node.getAttributes();
				Node lat = atrybuty.getNamedItem("lat");
				Node lon = atrybuty.getNamedItem("lon");
				
				Node nazwa= null,desc=null;
				
				NodeList lista = node.getChildNodes();
				for (int b = 0;b<lista.getLength();b++)
				{
					Node wewnetrzny_node = lista.item(b);
					// Matches any child whose tag contains "name", and a later match overrides an
					// earlier one. Whitespace text nodes are named "#text" and match neither test.
					if (wewnetrzny_node.getNodeName().contains("name"))
					{
						nazwa = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("desc"))
					{
						desc = wewnetrzny_node;
					}
				}
				
				if (desc != null)
				{
					// If the lat or lon attribute is missing, getNamedItem returns null. The
					// NullPointerException is caught and the method returns false, keeping the
					// points already read.
					double dlugosc = Double.parseDouble(lon.getTextContent());
					double szerokosc = Double.parseDouble(lat.getTextContent());
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(positionX, positionY, szerokosc, dlugosc);
					punkty.add(new waypoint(nazwa != null ? nazwa.getTextContent() : "",desc.getTextContent(),szerokosc,dlugosc,positionX[0],positionY[0]));
					zapisz(nazwa != null ? nazwa.getTextContent() : "", desc.getTextContent(), dlugosc, szerokosc, positionX[0], positionY[0]);
				}
				else
				{
					double dlugosc = Double.parseDouble(lon.getTextContent());
					double szerokosc = Double.parseDouble(lat.getTextContent());
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(positionX, positionY, szerokosc, dlugosc);
					punkty.add(new waypoint(nazwa != null ? nazwa.getTextContent() : "","",szerokosc,dlugosc,positionX[0],positionY[0]));
					zapisz(nazwa != null ? nazwa.getTextContent() : "", "", dlugosc, szerokosc, positionX[0], positionY[0]);
				}
			}
			
			return true;
			
		} catch (Throwable e) {
			return false;
		}
	}
	
	//otwórz istniejący plik gpx bez zapisywania w pliku tymczasowym
	public boolean OtworzIstniejacyPlikGPX_tymczasowo(String nazwa_pliku)
	{
		// Fills only the list, with drawing positions 0,0. The temporary file and the document
		// field are untouched.
		try {
			
			File file;
			
			punkty.clear();
			
			file = new File(nazwa_pliku);
						
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			Document document = documentBuilder.parse(file);
			NodeList metoda = document.getElementsByTagName("wpt");
			for(int temp1=0;temp1<metoda.getLength();temp1++)
			{
				Node node = metoda.item(temp1);
				NamedNodeMap atrybuty = node.getAttributes();
				Node lat = atrybuty.getNamedItem("lat");
				Node lon = atrybuty.getNamedItem("lon");
				
				Node nazwa= null,desc=null;
				
				NodeList lista = node.getChildNodes();
				for (int b = 0;b<lista.getLength();b++)
				{
					Node wewnetrzny_node = lista.item(b);
					if (wewnetrzny_node.getNodeName().contains("name"))
					{
						nazwa = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("desc"))
					{
						desc = wewnetrzny_node;
					}
				}
				
				if (desc != null)
				{
					double dlugosc = Double.parseDouble(lon.getTextContent());
					double szerokosc = Double.parseDouble(lat.getTextContent());
					
					punkty.add(new waypoint(nazwa != null ? nazwa.getTextContent() : "",desc.getTextContent(),szerokosc,dlugosc,0,0));
				}
				else
				{
					double dlugosc = Double.parseDouble(lon.getTextContent());
					double szerokosc = Double.parseDouble(lat.getTextContent());
					
					punkty.add(new waypoint(nazwa != null ? nazwa.getTextContent() : "","",szerokosc,dlugosc,0,0));
				}
			}
			
			return true;
			
		} catch (Throwable e) {
			return false;
		}
	}
	
	//otwórz istniejący plik kml - wyczyść wszystko i zapisz nowa listę
	public boolean OtworzIstniejacyPlikKML(String nazwa_pliku)
	{
		// Parses a KML file's Placemarks, then rebuilds the list and the temporary file through
		// DodajZapisz.
		try {
			
			File file;
			
			file = new File(nazwa_pliku);
			
			boolean usunac = false;
			// When the temporary file itself is opened, a copy is parsed instead and deleted at
			// the end. The copy name already ends in ".kml", so the file ends up ending in
			// ".kml.kml".
			if (file.getName().equals(tempName+".kml"))
			{
				//to plik tymczasowy // skopiuj plik i usun kopie
				String nowa_nazwa_pliku = "aasccdadad_"+tempName+".kml";
				File plik = null;
				plik = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+nowa_nazwa_pliku+".kml");
				copyFile(file,plik);
				usunac = true;	
				file = plik;
			}
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			// The whole file is read into memory here, before UtworzPlikTymczasowy and DodajZapisz
			// rewrite the temporary file.
			document = documentBuilder.parse(file);
			NodeList metoda = document.getElementsByTagName("Placemark");
			punkty.clear();
			
			UtworzPlikTymczasowy();
			
			// NaN means "no coordinates found". Both values are reset after each Placemark so that
			// one without a Point is skipped instead of reusing the previous coordinates.
			double szerokosc=Double.NaN,dlugosc=Double.NaN;
			for(int temp1=0;temp1<metoda.getLength();temp1++)
			{
				Node node = metoda.item(temp1);
			
				Node nazwa= null,desc=null;
				
				NodeList lista = node.getChildNodes();
				for (int b = 0;b<lista.getLength();b++)
				{
					Node wewnetrzny_node = lista.item(b);
					if (wewnetrzny_node.getNodeName().contains("name"))
					{
						nazwa = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("description"))
					{
						desc = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("Point"))
					{
						NodeList zawartosc_point = wewnetrzny_node.getChildNodes();
						for (int b1 = 0;b1<zawartosc_point.getLength();b1++)
						{
							Node wewnetrzny_node1 = zawartosc_point.item(b1);
							if (wewnetrzny_node1.getNodeName().contains("coordinates"))
							{
								// For "21.0,52.2,100", pom3[0] = 21.0 is the longitude, pom3[1] =
								// 52.2 is the latitude, and the altitude is ignored.
								String pom3[] = (wewnetrzny_node1.getTextContent().split(","));
								dlugosc = Double.parseDouble(pom3[0]);
								szerokosc = Double.parseDouble(pom3[1]);
							}
						}
					}
				}				
				if (Double.isNaN(dlugosc) || Double.isNaN(szerokosc))
				{
					continue;
				}
				if (desc != null)
				{
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(positionX, positionY, szerokosc, dlugosc);
					DodajZapisz(nazwa.getTextContent(),desc.getTextContent(),dlugosc,szerokosc,positionX[0],positionY[0]);
				}
				else
				{
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(positionX, positionY, szerokosc, dlugosc);
					DodajZapisz(nazwa.getTextContent(),"",dlugosc,szerokosc,positionX[0],positionY[0]);
				}
				szerokosc = Double.NaN;
				dlugosc = Double.NaN;
			}		
			if (usunac)
			{
				file.delete();
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	//otwórz istniejący plik kml bez zapisywania w pliku tymczasowym
	public boolean OtworzIstniejacyPlikKML_tymczasowo(String nazwa_pliku)
	{
		// Same parsing as OtworzIstniejacyPlikKML, but it fills only the list with 0,0 positions
		// and leaves the temporary file alone.
		try {
			
			File file;
			
			file = new File(nazwa_pliku);
			
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			document = documentBuilder.parse(file);
			NodeList metoda = document.getElementsByTagName("Placemark");
			punkty.clear();
			
			double szerokosc=Double.NaN,dlugosc=Double.NaN;
			for(int temp1=0;temp1<metoda.getLength();temp1++)
			{
				Node node = metoda.item(temp1);
			
				Node nazwa= null,desc=null;
				
				NodeList lista = node.getChildNodes();
				for (int b = 0;b<lista.getLength();b++)
				{
					Node wewnetrzny_node = lista.item(b);
					if (wewnetrzny_node.getNodeName().contains("name"))
					{
						nazwa = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("description"))
					{
						desc = wewnetrzny_node;
					}
					else if (wewnetrzny_node.getNodeName().contains("Point"))
					{
						NodeList zawartosc_point = wewnetrzny_node.getChildNodes();
						for (int b1 = 0;b1<zawartosc_point.getLength();b1++)
						{
							Node wewnetrzny_node1 = zawartosc_point.item(b1);
							if (wewnetrzny_node1.getNodeName().contains("coordinates"))
							{
								String pom3[] = (wewnetrzny_node1.getTextContent().split(","));
								dlugosc = Double.parseDouble(pom3[0]);
								szerokosc = Double.parseDouble(pom3[1]);
							}
						}
					}
				}				
				if (Double.isNaN(dlugosc) || Double.isNaN(szerokosc))
				{
					continue;
				}
				if (desc != null)
				{					
					punkty.add(new waypoint(nazwa.getTextContent(),desc.getTextContent(),szerokosc,dlugosc,0,0));
				}
				else
				{					
					punkty.add(new waypoint(nazwa.getTextContent(),"",szerokosc,dlugosc,0,0));
				}
				szerokosc = Double.NaN;
				dlugosc = Double.NaN;
			}		
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	
	//usuń element
	public boolean Usun(String nazwa_punktu)	
	{
		// Removes only the first waypoint with that name. The break also ends the for-each loop
		// before it can continue over a list modified in place.
		try {
			
			for (waypoint pomoc : punkty)
			{			
				if (pomoc.nazwa.equals(nazwa_punktu))
				{
					//usun element i stworz nowy kml z zaktualizowana lista
					punkty.remove(pomoc);	
					break;
				}
			}		
			
			// The remaining points are kept aside, and punkty is replaced by an empty list. The
			// first DodajZapisz call therefore sees size 0 and starts the file afresh, and each
			// point is re-added in its original order.
			ArrayList<waypoint> dane_tmp = punkty;		
			punkty = new ArrayList<c_punkty.waypoint>();
			
			UtworzPlikTymczasowy();
			for (waypoint wp : dane_tmp)
			{
				DodajZapisz(wp.nazwa, wp.opis, wp.dlugosc, wp.szerokosc, wp.polozenie_X, wp.polozenie_Y);			
			}		
			
			return true;
			
		} catch (Throwable e) {
			return false;
		}
		
	}
	
	
	//stwórz plik tymczasowy - nadpisz istniejący
	public void  UtworzPlikTymczasowy()
	{
		// Any existing temporary file is renamed to ".kml1" first, replacing the older backup.
		// Then an empty kml root is written. Errors are ignored, so callers cannot tell whether
		// the file was created.
		FileOutputStream fos = null;	
		File plik = null;
		
		plik = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
		
		if (plik.exists())
		{
			//schowaj istniejacy plik tymczasowy
			usun_przesun_tmp();					
		}
		
		try {
			
			fos = new FileOutputStream(plik);
			
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument(null, false); //XML
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "kml"); 
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.endTag(null, "kml");		
			serializer.flush();	
			fos.close();
						
		} catch (Throwable e) {
		
		}
	}

	//zapisz plik jako
	public boolean ZapiszJako(String nazwa_pliku)
	{
		// Copies the temporary file, not the list, to directoryPath + name + ".kml", then moves
		// the temporary file to the backup. It returns true even when no temporary file exists,
		// and false if tempFile was never assigned.
		try {
			sprawdzCzyKatalogToKartaSD();
			//sprawdz czy istnieje plik tymczasowy
			//skopiuj plik tymczasowy do katalogu
			if ((tempFile.exists()))
			{
				File file = new File(directoryPath+nazwa_pliku+".kml");
				copyFile(tempFile,file);
				usun_przesun_tmp();
			}
			
			return true;
			
		} catch (Throwable e) {
			
		}
		return false;
	}
	
	//zapisz plik jako gpx
	public boolean ZapiszJakoGPX(String nazwa_pliku)
	{
		// Writes the in-memory list, so points loaded by the "_tymczasowo" methods are exported
		// too. The temporary file is then moved to the backup.
		try {
			sprawdzCzyKatalogToKartaSD();
			
			File file = null;
			file = new File(directoryPath+nazwa_pliku+".gpx");
			file.createNewFile();
			
			BufferedWriter tempWriter = new BufferedWriter(new FileWriter(file));
			try {
			tempWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.0\" creator=\"KaMap - http://www.maps-app.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">");		
			
			for (waypoint pomoc : punkty)
			{
				// The coordinates come from Double's default text form. Names and descriptions
				// pass through escapeXml so that markup characters cannot break the element
				// structure.
				tempWriter.write("<wpt lat=\""+pomoc.szerokosc+"\" lon=\""+pomoc.dlugosc+"\"><name>"+escapeXml(pomoc.nazwa)+"</name>"+"<desc>"+escapeXml(pomoc.opis)+"</desc></wpt>");
			}			
			tempWriter.write("</gpx>");
			
				tempWriter.flush();
			} finally {
				tempWriter.close();
			}
			usun_przesun_tmp();	
			return true;
			
		} catch (Throwable e) {
			return false;
		}
	}
	
	//zamienia znaki specjalne XML na encje
	private static String escapeXml(String text)
	{
		// A null argument becomes "null". "&" is replaced first so that the entities added
		// afterwards are not escaped again. Example: "a<b & c" becomes "a&lt;b &amp; c".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Recreates the empty temporary file, points tempFile at it and parses it into document.
	 * Failures are swallowed, leaving the previous values in place.
	 */
	void openTempDocument() {
		try {
			UtworzPlikTymczasowy();
			tempFile = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			
			document = documentBuilder.parse(tempFile);
		} catch (Throwable e) {

		}
	} 
	
	/**
	 * Recomputes every drawing position in place from the current calibration, for example after
	 * the map changes or after a "_tymczasowo" import.
	 */
	public void przelicz_punkty()
	{
		if (punkty.size()>0)
		{
			double pom1[] = new double[1];
			double pom2[] = new double[1];
			
			for (waypoint pomoc : punkty)
			{
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pom1, pom2, pomoc.szerokosc, pomoc.dlugosc);
				pomoc.polozenie_X = pom1[0];
				pomoc.polozenie_Y = pom2[0];
			}
		}
	}
	
	//ustaw drugi plik tymczasowy jako pierwszy
	public boolean przesun_drugi_do_tmp()
	{
		// Restores the ".kml1" backup as the temporary file. It returns the renameTo result, or
		// false when no backup exists.
		boolean result = false;
		try {
			File file = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml1");
			if ((file.exists()))
			{
				//przesun do tmp		
				result = file.renameTo(new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml"));		
			}
		} catch (Throwable e) {
			return result;
		}
		return result;
	}
	
	
	//schowaj pierwszy plik tymczasowy jako drugi
	public boolean usun_przesun_tmp()
	{
		// The old backup is deleted first because renameTo onto an existing file can fail. The
		// result is false when there is no temporary file to move.
		try {
			tempWriter.close();
		} catch (Throwable e) {
		}
		
		boolean result = false;
		
		try {
			File file = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
			File file1 = new File(file.getPath()+"1");
			file1.delete();
			result = file.renameTo(file1);
			return result;
		} catch (Throwable e) {
			return result;
		}
		
		
	}
	
	//zwraca sciezki wszystkich plikow z danym rozszerzeniem znajdujacych sie w Wybrane/Bazowe/... katalogi/Kamap
	public String[] wyszukaj_punkty(String type)
	{
		// The single extension is wrapped in a one-element filter array for
		// FileUtils.listFilesAsArray. For "kml", only names ending in ".kml" pass.
		String newlist[] = new String[1];
		newlist[0] = type;
		FilenameFilter filter[] = new FilenameFilter[newlist.length];

        int i = 0;
        for (final String ext : newlist) {
            filter[i] = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("." + ext);
                }
            };
            i++;
        }
		
        int s = c_Opcje.Mapy.size();
        
        ArrayList<String> cos = new ArrayList<String>();
        ArrayList<String> znalezione = new ArrayList<String>();
        
        // The search roots are the Kamap folder on external storage plus the "/kamap/" prefix of
        // each map from index 1 on. Index 0 is skipped, and duplicate roots are not added.
        cos.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Kamap/"); // the folder the files are written to
        for (int k=1;k<s;k++)
        {
        	c_Opcje.Mapa pomoc1;
			pomoc1 = c_Opcje.Mapy.get(k);
			
			int pos = pomoc1.sciezka.toLowerCase().lastIndexOf("/kamap/");
			String tymczasowa = pomoc1.sciezka.substring(0, pos+7);
			
			if (!cos.contains(tymczasowa))
			{
				cos.add(tymczasowa);
			}
        }
        
        FileUtils przeszukiwacz = new FileUtils();
        for (String sciezka : cos)
        {
        	File[] tempf = przeszukiwacz.listFilesAsArray(new File(sciezka), filter, -1);
        	for (i = 0; i < tempf.length; i++) {            	           
            	znalezione.add(tempf[i].getPath());
            }
        } 
        
		// Sorting and then reversing gives descending path order, so ".../b.kml" is listed before
		// ".../a.kml".
		Collections.sort(znalezione);
        Collections.reverse(znalezione);
        
        String pomoc = "/"+folder;
        String[] finalna_lista = new String[znalezione.size()];
        
        int k =0;
	    for (String s1 : znalezione)
	    {
	    	// Keeps only paths that contain "/" + folder. The matches are then copied into an
	    	// array of exactly k entries.
	    	if (s1.contains(pomoc))
	    	{
	    		finalna_lista[k] = s1;
	    		k++;
	    	}
	    }
	    String[] finalna_lista1 = new String[k];
	    for (i =0;i<k;i++)
	    {
	    	finalna_lista1[i] = finalna_lista[i]; 
	    }
        
		return finalna_lista1;
	}
	
	//zwraca true false czy istnieje plik temp
	public Boolean zobaczCzyJestPlikTemp()
	{
		File file = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
		return (file.exists());
	}
	/**
	 * Unlike zobaczCzyJestPlikTemp, it falls back to restoring the ".kml1" backup, so a mere check
	 * can rename files.
	 */
	public Boolean zobaczCzyJestPlikTempOdtwazaj()
	{
		File file = new File(Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml");
		if (file.exists())
		{
			return true;
		}
		else
		{
			if (przesun_drugi_do_tmp()==true)
			{				 
				 return true;
			}
		}
		return false;
	}
	//zwraca nazwe pliku tmp
	public String zwrocNazweTMP()
	{
		// Returns the full path of the temporary file only if it exists, otherwise an empty
		// string.
		String nazwa = "";
		
		nazwa = Environment.getExternalStorageDirectory()+ "/Kamap/"+folder+tempName+".kml";

		File file = new File(nazwa);
		if ((file.exists()))
		{
			return nazwa;
		}
		return "";
	}
}
