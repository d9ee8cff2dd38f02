/*
 * Keeps a recorded track as an in-memory list of points and mirrors it to an app-private file
 * named after the track with the extension .kml. That file holds an unclosed KML header followed
 * by appended space-separated lon,lat,height,time entries. Points come from live recording through
 * Dodaj and DodajZapisz, or from loaders that parse GPX, KML, a binary three-double format or that
 * temp file; each loader clears the list first and reverses it when it succeeds. Exports write a
 * complete KML or GPX file into a folder derived from the selected map's location, then move the
 * temp file aside to .kml1, from which it can be restored. Most loaders and both exporters turn
 * GPS off while they run and back on afterwards, and most failures are swallowed and reported as
 * false.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap_pro.c_Opcje;

public class c_sciezka {

	Document document = null;
	/**
	 * Points at the private temp file after otworzWriter runs, but the KML loaders overwrite it
	 * with the file they open; wczytajTempDoPamieci calls otworzWriter first so that it reads the
	 * right file.
	 */
	File plikTemp = null;
	/**
	 * Appending writer on the temp file. It is null until otworzWriter runs and again after
	 * ZapisTempZPamieci, which is why DodajZapisz checks it before writing.
	 */
	OutputStreamWriter zapisz_na_dysk = null;
	public ArrayList<punkt_sciezki> sciezka;
	public String folder;
	/**
	 * One-element arrays used as out-parameters: licz_polozenie_na_rysunku writes the drawing
	 * position into index 0, and the loaders read it back before adding the point.
	 */
	double[] pozycja_na_rysunku_X = new double[1];
	double[] pozycja_na_rysunku_Y = new double[1];
	/**
	 * brakPlikuTemp true means the next DodajZapisz must create the temp file first.
	 * widocznaNaMapie becomes true once any point added through Dodaj lies inside the selected
	 * map, and this class never resets it.
	 */
	public boolean brakPlikuTemp = true, widocznaNaMapie = false;
	String nazwa_sciezki;
	/**
	 * Static, so every instance shares the context passed to the most recent constructor.
	 */
	public static Context context;
	/**
	 * Export folder set by sprawdzCzyKatalogToKartaSD, without a trailing separator; it is empty
	 * if resolving the folder failed.
	 */
	String folderPath;

	public c_sciezka(String nazwa, String nazwa_sciezki, Context context) {

		c_sciezka.context = context;
		folder = nazwa;
		// Needs folder to be assigned above, because the export directory path ends with it.
		sprawdzCzyKatalogToKartaSD();
		this.nazwa_sciezki = nazwa_sciezki;
		sciezka = new ArrayList<c_sciezka.punkt_sciezki>();
	}

	/**
	 * Copies the whole file through channels in one transferTo call. Both channels are closed in
	 * finally, even when opening the destination or the copy throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			source.transferTo(0, source.size(), destination);
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Returns the KML header text up to an opened coordinates element. The name element gets the
	 * current local time, and LookAt is centred on the given longitude and latitude. Callers
	 * append coordinate entries and, for a complete file, the closing tags.
	 */
	private String naglowek_kml(double dlugosc, double szerokosc, int wysokosc) {

		String sdlugosc = Double.toString(dlugosc);
		String sszerokosc = Double.toString(szerokosc);

		String znacznik_czasu = new Date(System.currentTimeMillis()).toLocaleString();

		String wynik = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n" + "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n"
			+ "<Document>" + "<name>" + znacznik_czasu + "</name>\n" + "<description />\n" + "<LookAt>\n"
			+ "<longitude>"
			+ sdlugosc
			+ "</longitude>\n"
			+ "<latitude>"
			+ sszerokosc
			+ "</latitude>\n"
			+ "<range>" + 5000 + "</range>\n" + "<altitudeMode>relativeToGround</altitudeMode>\n" + "</LookAt>\n"
			+ "<Placemark>\n" + "<LineString>\n" + "<tessellate>1</tessellate>\n" + "<coordinates>";

		return wynik;
	}

	/**
	 * Reads numberOfBytes little-endian bytes and stores them in reverse order in a big-endian
	 * buffer, so getDouble sees them in its own order; for example, bytes read as b0..b7 land at
	 * positions 7..0. getDouble consumes eight bytes, so callers pass 8.
	 */
	public static double readBytesLittle2Big(DataInputStream reader, int numberOfBytes) throws IOException {

		final byte[] littleEndianBytes = new byte[numberOfBytes];
		final ByteBuffer bigEndianBytes = ByteBuffer.allocate(numberOfBytes);
		for (int i = 0; i < numberOfBytes; i++) {
			littleEndianBytes[i] = reader.readByte();
		}
		for (int i = 0; i < numberOfBytes; i++) {
			bigEndianBytes.put(numberOfBytes - 1 - i, littleEndianBytes[i]);
		}
		bigEndianBytes.rewind();
		return bigEndianBytes.getDouble();
	}

	/**
	 * Resolves and creates the export folder. When the selected map lies outside the base map's
	 * path, the folder is the map path up to and including its last /kamap/ segment (matched
	 * case-insensitively), followed by folder. Example: /storage/ext/Kamap/maps/a.map gives index
	 * 12, and substring(0, 19) yields /storage/ext/Kamap/. Otherwise the folder is Kamap/folder on
	 * external storage.
	 */
	private void sprawdzCzyKatalogToKartaSD() {

		String wynik = "";
		String nazwa;
		try {
			if (!c_Opcje.wybranaMapa.sciezka.contains(c_Opcje.bazowaMapa.sciezka)) {
				int pozycja = c_Opcje.wybranaMapa.sciezka.toLowerCase().lastIndexOf("/kamap/");
				nazwa = c_Opcje.wybranaMapa.sciezka.substring(0, pozycja + 7) + folder;
				if (!new File(nazwa).isDirectory()) {
					// mkdir creates only the last level; the prefix comes from the path of an
					// existing map.
					new File(nazwa).mkdir();
				}
			} else {
				nazwa = Environment.getExternalStorageDirectory() + "/Kamap/" + folder;
				File mediaStorageDir = new File(nazwa);
				mediaStorageDir.mkdirs();
			}
			wynik = nazwa;

		} catch (Throwable e) {
		}

		// If anything above threw, for example because no map is selected, wynik is still empty
		// and so is folderPath.
		folderPath = wynik;
	}

	/**
	 * Starts the temp file anew: MODE_PRIVATE without append replaces any existing content. Output
	 * stops right after the coordinates start tag, leaving every element open, so later appends
	 * land inside coordinates. Errors are swallowed, leaving the file as far as it got.
	 */
	private void stworzPlikTymczasowy(double dlugosc, double szerokosc, int wysokosc) {
		FileOutputStream out_s;
		try {
			String nazwa_pliku = nazwa_sciezki + ".kml";
			out_s = context.openFileOutput(nazwa_pliku, Context.MODE_PRIVATE);

			String sdlugosc = Double.toString(dlugosc);
			String sszerokosc = Double.toString(szerokosc);

			String znacznik_czasu = new Date(System.currentTimeMillis()).toLocaleString();
			XmlSerializer serializer;
			serializer = Xml.newSerializer();
			serializer.setOutput(out_s, "UTF-8");
			serializer.startDocument(null, false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(znacznik_czasu);
			serializer.endTag(null, "name");
			serializer.startTag(null, "description");
			serializer.endTag(null, "description");
			serializer.startTag(null, "LookAt");
			serializer.startTag(null, "longitude");
			serializer.text(sdlugosc);
			serializer.endTag(null, "longitude");
			serializer.startTag(null, "latitude");
			serializer.text(sszerokosc);
			serializer.endTag(null, "latitude");
			serializer.startTag(null, "range");
			serializer.text("5000");
			serializer.endTag(null, "range");
			serializer.startTag(null, "altitudeMode");
			serializer.text("relativeToGround");
			serializer.endTag(null, "altitudeMode");
			serializer.endTag(null, "LookAt");
			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "LineString");
			serializer.startTag(null, "tessellate");
			serializer.text("1");
			serializer.endTag(null, "tessellate");
			serializer.startTag(null, "coordinates");
			// Flushing pushes the serializer's buffered text into the stream before close.
			// endDocument is not called, because it would close the open start tags.
			serializer.flush();
			out_s.close();
		} catch (Throwable e) {
		}

	}

	/**
	 * Writes the same header as stworzPlikTymczasowy and replaces the temp file; DodajZapisz uses
	 * it when the temp file has to be created.
	 */
	private void stworzPlikTymczasowy_usupelnienie(double dlugosc, double szerokosc, int wysokosc) {

		FileOutputStream out_s;
		try {
			String nazwa_pliku = nazwa_sciezki + ".kml";
			out_s = context.openFileOutput(nazwa_pliku, Context.MODE_PRIVATE);

			String sdlugosc = Double.toString(dlugosc);
			String sszerokosc = Double.toString(szerokosc);

			String znacznik_czasu = new Date(System.currentTimeMillis()).toLocaleString();
			XmlSerializer serializer;
			serializer = Xml.newSerializer();
			serializer.setOutput(out_s, "UTF-8");
			serializer.startDocument(null, false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(znacznik_czasu);
			serializer.endTag(null, "name");
			serializer.startTag(null, "description");
			serializer.endTag(null, "description");
			serializer.startTag(null, "LookAt");
			serializer.startTag(null, "longitude");
			serializer.text(sdlugosc);
			serializer.endTag(null, "longitude");
			serializer.startTag(null, "latitude");
			serializer.text(sszerokosc);
			serializer.endTag(null, "latitude");
			serializer.startTag(null, "range");
			serializer.text("5000");
			serializer.endTag(null, "range");
			serializer.startTag(null, "altitudeMode");
			serializer.text("relativeToGround");
			serializer.endTag(null, "altitudeMode");
			serializer.endTag(null, "LookAt");
			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "LineString");
			serializer.startTag(null, "tessellate");
			serializer.text("1");
			serializer.endTag(null, "tessellate");
			serializer.startTag(null, "coordinates");
			serializer.flush();
			out_s.close();
		} catch (Throwable e) {
		}

	}

	/**
	 * Dumps every in-memory point to the open writer as lon,lat,height,time entries, preceded by
	 * the naglowek_kml header when the list is not empty. The builder is written every 11 points
	 * and the remainder after the loop; for example, 25 points are written as 11, 11 and 3.
	 * Requires zapisz_na_dysk to be open, and failures are swallowed.
	 */
	private void wpisz_do_pliku_tmp_pamiec_sciezki() {
		String zapisz;
		String tmp_string;
		StringBuilder builder = new StringBuilder();
		Boolean pierwszy = true;
		int dlugosc_tmp = 0;
		try {
			for (punkt_sciezki punkt : sciezka) {
				dlugosc_tmp++;
				if (pierwszy) {
					pierwszy = false;
					tmp_string = naglowek_kml(punkt.dlugosc, punkt.szerokosc, punkt.wysokosc);
					this.zapisz_na_dysk.write(tmp_string);

				}
				// Each entry starts with a space, which is the separator that the readers split
				// on.
				builder.append(" " + punkt.dlugosc);
				builder.append(",");
				builder.append(punkt.szerokosc);
				builder.append(",");
				builder.append(Integer.toString(punkt.wysokosc));
				builder.append(",");
				builder.append(Double.toString(punkt.czas_rejestracji));
				if (dlugosc_tmp == 11) {
					dlugosc_tmp = 0;
					zapisz = builder.toString();
					this.zapisz_na_dysk.write(zapisz);
					builder.setLength(0);
				}

			}
			// Writes the last partial batch; a count of zero means the final batch had exactly 11
			// points and is already written.
			if (dlugosc_tmp > 0) {
				zapisz = builder.toString();
				this.zapisz_na_dysk.write(zapisz);
			}
			zapisz_na_dysk.flush();
		} catch (Throwable e) {
		}
	}

	/**
	 * Adds a point to memory only and tests it against the selected map's bounds. Longitude comes
	 * first here, while punkt_sciezki takes latitude first, hence the swapped order in the
	 * constructor call.
	 */
	public void Dodaj(double dlugosc, double szerokosc, int wysokosc, double x, double y, double czas) {
		Boolean tmp;

		tmp = jestWidoczny(szerokosc, dlugosc);
		if (tmp)
			widocznaNaMapie = true;
		sciezka.add(new punkt_sciezki(szerokosc, dlugosc, x, y, tmp, wysokosc, czas));
	}

	/**
	 * Adds a point to memory and appends it to the temp file, flushing after every point so that
	 * each entry reaches the file before the method returns. Points added here are stored as not
	 * visible; przelicz_sciezke recomputes that flag.
	 */
	public void DodajZapisz(double dlugosc, double szerokosc, int wysokosc, double x, double y, double czas) {

		// First write since the temp file was missing or moved aside: create the header, open an
		// appending writer, then dump the points already in memory. When a loader calls this right
		// after clearing the list, that dump writes nothing.
		if (this.brakPlikuTemp) {
			stworzPlikTymczasowy_usupelnienie(dlugosc, szerokosc, wysokosc);
			this.brakPlikuTemp = false;
			this.otworzWriter();
			wpisz_do_pliku_tmp_pamiec_sciezki();
		}
		// Covers a writer that ZapisTempZPamieci closed and nulled while the temp file still
		// exists.
		if (this.zapisz_na_dysk == null) {
			this.otworzWriter();
		}
		sciezka.add(new punkt_sciezki(szerokosc, dlugosc, x, y, false, wysokosc, czas));
		String zapisz;
		// Example: longitude 19.9, latitude 50.0, height 231 and time 1000.0 produce "
		// 19.9,50.0,231,1000.0".
		zapisz = " " + Double.toString(dlugosc) + "," + Double.toString(szerokosc) + "," + Integer.toString(wysokosc) + ","
			+ Double.toString(czas);

		try {
			zapisz_na_dysk.write(zapisz);
			zapisz_na_dysk.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares for recording. An existing temp file is reopened for appending and kept; otherwise
	 * brakPlikuTemp is true, so the first DodajZapisz creates the file.
	 */
	public void NowaSciezka() {
		String nazwa_pliku = nazwa_sciezki + ".kml";
		File plic;
		plic = context.getFileStreamPath(nazwa_pliku);
		Boolean nowa = true;
		if (plic.exists()) {
			this.otworzWriter();
			nowa = false;
		}
		this.brakPlikuTemp = nowa;
	}

	/**
	 * Loads every trkpt of a GPX file, computes each point's drawing position and writes each
	 * point to the temp file through DodajZapisz. GPS is restored on success and failure alike.
	 * Any error, such as a missing lat or lon attribute, returns false and leaves the points read
	 * so far in the list, unreversed.
	 */
	public boolean OtworzIstniejacyPlikGPX(String nazwa_pliku) {
		File plic;
		NodeList nl = null;
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();
			plic = new File(nazwa_pliku);
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(plic);

			nl = doc.getElementsByTagName("trkpt");
			// The list is cleared only after parsing succeeds, so a file that fails to parse
			// leaves the old list untouched.
			sciezka.clear();
			for (int i = 0; i < nl.getLength(); i++) {
				Node tmp_node = nl.item(i);
				NamedNodeMap tmp_n = tmp_node.getAttributes();
				Node attr = null;
				attr = tmp_n.getNamedItem("lat");
				String slat = attr.getNodeValue();
				attr = tmp_n.getNamedItem("lon");
				String slon = attr.getNodeValue();

				NodeList nListhelper = tmp_node.getChildNodes();
				Node wysokosc_e = null;
				Node czas_e = null;
				for (int j = 0; j < nListhelper.getLength(); j++) {
					Node check = nListhelper.item(j);
					// Matched with contains, so prefixed names such as gpx:ele also count; if
					// several children match, the last one wins.
					String nazwa_node = check.getNodeName();
					if (nazwa_node.contains("ele"))
						wysokosc_e = check;

					if (nazwa_node.contains("time"))
						czas_e = check;
				}

				double dlugosc, szerokosc, czas_gpx = 0;
				int wysokosc = 0;

				dlugosc = Double.parseDouble(slon);
				szerokosc = Double.parseDouble(slat);

				// Height is optional and truncated to an int, so 231.7 becomes 231. A point
				// without ele gets height 0, and a point without time gets time 0.
				if (wysokosc_e != null) {
					String swysokosc = wysokosc_e.getTextContent();
					wysokosc = (int) Double.parseDouble(swysokosc);
				}
				if (czas_e != null) {
					String sczas = czas_e.getTextContent();
					czas_gpx = gpx_str_to_miliseconds(sczas);
				}

				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_na_rysunku_X, pozycja_na_rysunku_Y, szerokosc, dlugosc);

				this.DodajZapisz(dlugosc, szerokosc, wysokosc, pozycja_na_rysunku_X[0], pozycja_na_rysunku_Y[0], czas_gpx);

			}
			// After the reversal, the last trkpt in the file is the first point in the list.
			this.odwroc_sciezke();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}

			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}
	}

	/**
	 * Loads the first coordinates element of a KML file. Only entries with exactly three
	 * comma-separated values are kept, so the four-value entries of the temp file are skipped.
	 * Every point gets the load time as its time and is written to the temp file through
	 * DodajZapisz.
	 */
	public boolean OtworzIstniejacyPlikKML(String nazwa_pliku) {
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();

			// Overwrites plikTemp with the opened file until otworzWriter runs again.
			plikTemp = new File(nazwa_pliku);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(plikTemp);

			NodeList node = document.getElementsByTagName("coordinates");
			Node dlistaxml = node.item(0);

			String tmp = dlistaxml.getTextContent();
			tmp = tmp.replace("\n", " ").replace("\r", " ").replace("	", " ").replace("\t", " ");
			// Leading whitespace yields an empty first element: " 19.9,50.0,231" splits into ""
			// and "19.9,50.0,231". The empty element splits into a single value and fails the
			// length check.
			String[] schemat = tmp.split("\\s+");
			sciezka.clear();
			double tmp_czas_gpx = (double) System.currentTimeMillis();

			for (int i = 0; i < schemat.length; i++) {

				String[] schemat2 = schemat[i].split(",");
				if (schemat2.length == 3) {

					double dlugosc, szerokosc;
					int wysokosc = 0;

					dlugosc = Double.parseDouble(schemat2[0]);
					szerokosc = Double.parseDouble(schemat2[1]);
					wysokosc = (int) Double.parseDouble(schemat2[2]);

					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_na_rysunku_X, pozycja_na_rysunku_Y, szerokosc, dlugosc);

					this.DodajZapisz(dlugosc, szerokosc, wysokosc, pozycja_na_rysunku_X[0], pozycja_na_rysunku_Y[0], tmp_czas_gpx);

				}
			}
			this.odwroc_sciezke();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}

	}

	/**
	 * Reads a binary file of consecutive records, each made of three little-endian doubles in the
	 * order latitude, longitude, height. The points are added to memory only, through Dodaj, and
	 * all share the load time.
	 */
	public boolean OtworzIstniejacyPlikSzlaku(String nazwa_pliku) {
		File plic;
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();

			plic = new File(nazwa_pliku);
			FileInputStream fileInputStream;
			fileInputStream = new FileInputStream(plic);
			BufferedInputStream bufferedStream = new BufferedInputStream(fileInputStream);
			DataInputStream dataStream = new DataInputStream(bufferedStream);
			sciezka.clear();
			double tmp_czas_gpx = (double) System.currentTimeMillis();
			try {
				// reads points until the end of the file ends the loop with an exception
				for (;;) {
					double wysokosc, szerokosc, dlugosc;
					// A truncated last record also throws, so its partial values are dropped just
					// as at the end of the file.
					szerokosc = readBytesLittle2Big(dataStream, 8);
					dlugosc = readBytesLittle2Big(dataStream, 8);
					wysokosc = readBytesLittle2Big(dataStream, 8);
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_na_rysunku_X, pozycja_na_rysunku_Y, szerokosc, dlugosc);
					this.Dodaj(dlugosc, szerokosc, (int) wysokosc, pozycja_na_rysunku_X[0], pozycja_na_rysunku_Y[0], tmp_czas_gpx);
				}
			} catch (Throwable e1) {
				// Reaching the end of the file lands here, so this catch also completes a normal
				// load: close, reverse, restore GPS, then return true. An error inside a record
				// takes the same path and still reports true.
				try {
					dataStream.close();
				} catch (IOException e2) {
				}
				this.odwroc_sciezke();
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			}
			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}
	}

	/**
	 * Same parsing as OtworzIstniejacyPlikKML, but points go to memory only through Dodaj, and GPS
	 * is left as it is.
	 */
	public boolean OtworzIstniejacyPlikWycieczki(String nazwa_pliku) {

		try {

			plikTemp = new File(nazwa_pliku);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(plikTemp);

			NodeList node = document.getElementsByTagName("coordinates");
			Node dlistaxml = node.item(0);

			String tmp = dlistaxml.getTextContent();
			tmp = tmp.replace("\n", " ").replace("\r", " ").replace("	", " ").replace("\t", " ");
			String[] schemat = tmp.split("\\s+");
			sciezka.clear();
			double tmp_czas_gpx = (double) System.currentTimeMillis();

			for (int i = 0; i < schemat.length; i++) {

				String[] schemat2 = schemat[i].split(",");
				if (schemat2.length == 3) {

					double dlugosc, szerokosc;
					int wysokosc = 0;

					dlugosc = Double.parseDouble(schemat2[0]);
					szerokosc = Double.parseDouble(schemat2[1]);
					wysokosc = (int) Double.parseDouble(schemat2[2]);

					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_na_rysunku_X, pozycja_na_rysunku_Y, szerokosc, dlugosc);

					this.Dodaj(dlugosc, szerokosc, wysokosc, pozycja_na_rysunku_X[0], pozycja_na_rysunku_Y[0], tmp_czas_gpx);

				}
			}
			this.odwroc_sciezke();

			return true;
		} catch (Throwable e) {
			return false;
		}

	}

	/**
	 * Same GPX parsing as OtworzIstniejacyPlikGPX, but calibration is skipped: the drawing
	 * position is 0,0 and Dodaj is used, so the temp file is not touched.
	 */
	public boolean OtworzPlikGPXNiezaleznie(String nazwa_pliku) {
		File plic;
		NodeList nl = null;
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();
			plic = new File(nazwa_pliku);
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(plic);

			nl = doc.getElementsByTagName("trkpt");
			sciezka.clear();
			for (int i = 0; i < nl.getLength(); i++) {
				Node tmp_node = nl.item(i);
				NamedNodeMap tmp_n = tmp_node.getAttributes();
				Node attr = null;
				attr = tmp_n.getNamedItem("lat");
				String slat = attr.getNodeValue();
				attr = tmp_n.getNamedItem("lon");
				String slon = attr.getNodeValue();

				NodeList nListhelper = tmp_node.getChildNodes();
				Node wysokosc_e = null;
				Node czas_e = null;
				for (int j = 0; j < nListhelper.getLength(); j++) {
					Node check = nListhelper.item(j);
					String nazwa_node = check.getNodeName();
					if (nazwa_node.contains("ele"))
						wysokosc_e = check;

					if (nazwa_node.contains("time"))
						czas_e = check;
				}

				double dlugosc, szerokosc, czas_gpx = 0;
				int wysokosc = 0;

				dlugosc = Double.parseDouble(slon);
				szerokosc = Double.parseDouble(slat);

				if (wysokosc_e != null) {
					String swysokosc = wysokosc_e.getTextContent();
					wysokosc = (int) Double.parseDouble(swysokosc);
				}
				if (czas_e != null) {
					String sczas = czas_e.getTextContent();
					czas_gpx = gpx_str_to_miliseconds(sczas);
				}

				// Visibility is still computed from the coordinates; przelicz_sciezke can fill in
				// the drawing positions later.
				this.Dodaj(dlugosc, szerokosc, wysokosc, 0, 0, czas_gpx);

			}
			this.odwroc_sciezke();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}
	}

	/**
	 * Same KML parsing as OtworzIstniejacyPlikKML, without calibration and without writing to the
	 * temp file.
	 */
	public boolean OtworzPlikKMLNiezaleznie(String nazwa_pliku) {
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();

			plikTemp = new File(nazwa_pliku);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(plikTemp);

			NodeList node = document.getElementsByTagName("coordinates");
			Node dlistaxml = node.item(0);

			String tmp = dlistaxml.getTextContent();
			tmp = tmp.replace("\n", " ").replace("\r", " ").replace("	", " ").replace("\t", " ");
			String[] schemat = tmp.split("\\s+");
			sciezka.clear();
			double tmp_czas_gpx = (double) System.currentTimeMillis();

			for (int i = 0; i < schemat.length; i++) {

				String[] schemat2 = schemat[i].split(",");
				if (schemat2.length == 3) {

					double dlugosc, szerokosc;
					int wysokosc = 0;

					dlugosc = Double.parseDouble(schemat2[0]);
					szerokosc = Double.parseDouble(schemat2[1]);
					wysokosc = (int) Double.parseDouble(schemat2[2]);

					this.Dodaj(dlugosc, szerokosc, wysokosc, 0, 0, tmp_czas_gpx);

				}
			}
			this.odwroc_sciezke();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}

	}

	/**
	 * Removes the newest point from memory only; the temp file keeps its entry. On an empty list,
	 * remove(-1) throws IndexOutOfBoundsException.
	 */
	public void Usun() {
		int wielkosc;

		wielkosc = sciezka.size();
		sciezka.remove(wielkosc - 1);
	}

	/**
	 * Rebuilds the temp file from memory, replacing its old content, then closes the writer and
	 * sets it to null so that DodajZapisz reopens it. An empty list does nothing and leaves any
	 * existing temp file as it was.
	 */
	public void ZapisTempZPamieci() {
		String tmp, tmplng, tmplat, tmphei, tmpczas;
		Boolean pierwszy = true;
		try {
			if (sciezka.size() > 0) {
				for (punkt_sciezki punkt : sciezka) {
					tmplng = Double.toString(punkt.dlugosc);
					tmplat = Double.toString(punkt.szerokosc);
					tmphei = Integer.toString(punkt.wysokosc);
					tmpczas = Double.toString(punkt.czas_rejestracji);

					// the first point seeds the header of the temporary file and is written as well
					if (pierwszy) {
						pierwszy = false;
						stworzPlikTymczasowy(punkt.dlugosc, punkt.szerokosc, punkt.wysokosc);
						this.otworzWriter();
					}
					tmp = " " + tmplng + "," + tmplat + "," + tmphei + "," + tmpczas;
					this.zapisz_na_dysk.write(tmp);

				}
				this.zapisz_na_dysk.flush();
				this.zapisz_na_dysk.close();
				this.zapisz_na_dysk = null;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Exports the track as a complete KML file at folderPath + nazwa_pliku + .kml, with the name
	 * appended directly to the folder path. Entries carry only longitude, latitude and height, the
	 * three-value form that the KML loaders accept. On success, the temp file is moved to .kml1
	 * and brakPlikuTemp is set, so the next DodajZapisz starts a new temp file.
	 */
	public boolean ZapiszJakoKML(String nazwa_pliku) {

		String tmp_string, tmplng, tmplat, tmphei;
		File plic;

		// Recomputed on every export, because the selected map may have changed since
		// construction.
		sprawdzCzyKatalogToKartaSD();
		plic = new File(folderPath + nazwa_pliku + ".kml");
		OutputStreamWriter zapis = null;

		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();

			// createNewFile does nothing if the file already exists; FileOutputStream then
			// truncates it.
			plic.createNewFile();
			FileOutputStream stream = new FileOutputStream(plic);
			zapis = new OutputStreamWriter(stream);
			StringBuilder builder = new StringBuilder();
			int dlugosc_tmp = 0;
			Boolean pierwszy = true;
			for (punkt_sciezki punkt : sciezka) {
				dlugosc_tmp++;
				tmplng = Double.toString(punkt.dlugosc);
				tmplat = Double.toString(punkt.szerokosc);
				tmphei = Integer.toString(punkt.wysokosc);

				// With an empty list, no header is written and the file holds only the closing
				// tags.
				if (pierwszy) {
					pierwszy = false;
					tmp_string = naglowek_kml(punkt.dlugosc, punkt.szerokosc, punkt.wysokosc);
					zapis.write(tmp_string);

				}
				builder.append(" " + tmplng + "," + tmplat + "," + tmphei);

				// Writes the builder every 2000 points, so the builder never holds more than 2000
				// entries.
				if (dlugosc_tmp == 2000) {
					dlugosc_tmp = 0;
					tmp_string = builder.toString();
					zapis.write(tmp_string);
					builder.setLength(0);
				}
			}
			if (dlugosc_tmp > 0) {
				tmp_string = builder.toString();
				zapis.write(tmp_string);
			}
			tmp_string = "</coordinates></LineString></Placemark></Document></kml>";
			zapis.write(tmp_string);
			zapis.flush();
			zapis.close();
			usun_przesun_tmp();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		} catch (Throwable e) {
			// On failure, the writer is closed and GPS restored before the partial file is
			// deleted; if restoring GPS throws, the method returns before the delete.
			try {
				if (zapis != null)
					zapis.close();
			} catch (Throwable exp) {
			}
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
				return false;
			}
			try {
				plic.delete();

			} catch (Throwable exp) {
			}

			return false;
		}

	}

	/**
	 * Exports the track as GPX 1.0 to folderPath + nazwa_pliku + .gpx, one trkpt per point with
	 * lat, lon, an integer ele and a UTC time, in the form OtworzIstniejacyPlikGPX reads back. The
	 * builder is written every 1000 points, and the rest goes out with the closing tags; an empty
	 * list yields an empty trkseg. Success and failure handle the temp file, GPS and the partial
	 * file as ZapiszJakoKML does.
	 */
	public boolean ZapiszJakoGPX(String nazwa_pliku) {

		File plic;

		sprawdzCzyKatalogToKartaSD();
		plic = new File(folderPath + nazwa_pliku + ".gpx");
		OutputStreamWriter zapis = null;

		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();

			plic.createNewFile();
			FileOutputStream stream = new FileOutputStream(plic);
			zapis = new OutputStreamWriter(stream);
			StringBuilder builder = new StringBuilder();

			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			builder.append("<gpx version=\"1.0\" creator=\"" + "KaMap - http://www.trackmaps.example");
			builder.append("\" xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance");
			builder.append("\" xmlns=\"");
			builder.append("http://www.topografix.com/GPX/1/0" + "\" xsi:schemaLocation=\"");
			builder.append("http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd");
			builder.append("\"><trk><trkseg>");

			int dlugosc_tmp = 0;
			for (punkt_sciezki punkt : sciezka) {
				dlugosc_tmp++;

				builder.append("\n<trkpt lat=\"" + punkt.szerokosc);
				builder.append("\" lon=\"" + punkt.dlugosc);
				builder.append("\"> <ele>" + punkt.wysokosc + "</ele><time>");
				builder.append(gpx_miliseconds_to_str(punkt.czas_rejestracji));
				builder.append("</time></trkpt>");
				if (dlugosc_tmp == 1000) {
					dlugosc_tmp = 0;
					zapis.write(builder.toString());
					builder.setLength(0);
				}
			}

			builder.append("\n</trkseg></trk></gpx>");
			zapis.write(builder.toString());
			zapis.flush();
			zapis.close();
			usun_przesun_tmp();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}
			return true;
		} catch (Throwable e) {
			try {
				if (zapis != null)
					zapis.close();
			} catch (Throwable exp) {
			}
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
				return false;
			}
			try {
				plic.delete();

			} catch (Throwable exp) {
			}
			return false;
		}

	}

	/**
	 * Closes any current writer and opens an appending one on the private temp file, creating the
	 * file if it is absent. It also resets plikTemp to that file. If opening fails, the error is
	 * only printed, and zapisz_na_dysk keeps the closed old writer or null.
	 */
	void otworzWriter() {
		try {
			if (zapisz_na_dysk != null)
				zapisz_na_dysk.close();
		} catch (IOException e) {
		}
		try {
			plikTemp = context.getFileStreamPath(nazwa_sciezki + ".kml");
			zapisz_na_dysk = new OutputStreamWriter(new FileOutputStream(plikTemp, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inclusive bounds test against the selected map, so a latitude equal to the minimum counts as
	 * visible. Any exception, such as no selected map, yields false.
	 */
	boolean jestWidoczny(double szerokosc, double dlugosc) {
		try {
			if ((c_Opcje.wybranaMapa.szerokosc_minimalna <= szerokosc) && (c_Opcje.wybranaMapa.szerokosc_maksymalna >= szerokosc)) {
				if ((c_Opcje.wybranaMapa.dlugosc_minimalna <= dlugosc) && (c_Opcje.wybranaMapa.dlugosc_maksymalna >= dlugosc)) {
					return true;
				} else
					return false;
			} else
				return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Formats milliseconds since the epoch as yyyy-MM-ddTHH:mm:ssZ in UTC, dropping milliseconds.
	 * If formatting fails, the current time is formatted instead, and "0" is returned only if that
	 * fails too.
	 */
	public String gpx_miliseconds_to_str(double czas) {
		try {

			Date mDate = new Date((long) czas);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
			// GPX times are UTC ("Z")
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			simpleTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return simpleDateFormat.format(mDate) + "T" + simpleTimeFormat.format(mDate) + "Z";

		} catch (Throwable e) {
		}

		try {
			Date mDate = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
			// GPX times are UTC ("Z")
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			simpleTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return simpleDateFormat.format(mDate) + "T" + simpleTimeFormat.format(mDate) + "Z";

		} catch (Throwable e) {
		}
		return "0";

	}

	/**
	 * Inverse of gpx_miliseconds_to_str: T becomes a space and Z is removed, then the rest is
	 * parsed as UTC. parse(String) reads from the start and ignores trailing text, so fractional
	 * seconds are dropped. Unparseable input returns 0, the same time a GPX point without time
	 * gets.
	 */
	public double gpx_str_to_miliseconds(String gpx_time_str) {
		try {
			gpx_time_str = gpx_time_str.replace("T", " ");
			gpx_time_str = gpx_time_str.replace("Z", "");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date convertedDate = format.parse(gpx_time_str);
			return convertedDate.getTime();
		} catch (Throwable e) {
			return 0;
		}

	}

	/**
	 * Builds a new list in reverse order and swaps it in. Any reference to the old list held
	 * elsewhere keeps the previous order, and the point objects are shared between both lists.
	 */
	public void odwroc_sciezke() {
		ArrayList<punkt_sciezki> tmp = sciezka;
		sciezka = new ArrayList<c_sciezka.punkt_sciezki>();
		for (int i = tmp.size() - 1; i >= 0; i--) {

			sciezka.add(tmp.get(i));

		}
	}

	/**
	 * Recomputes the drawing position and visibility of every point for the current calibration
	 * and selected map; widocznaNaMapie is not updated here.
	 */
	public void przelicz_sciezke() {
		double[] polozenie_X, y;

		if (sciezka.size() > 0) {
			polozenie_X = new double[1];
			y = new double[1];
			for (punkt_sciezki punkt : sciezka) {
				c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(polozenie_X, y, punkt.szerokosc, punkt.dlugosc);
				punkt.polozenie_X = polozenie_X[0];
				punkt.polozenie_Y = y[0];
				punkt.widoczny_na_danej_mapie = jestWidoczny(punkt.szerokosc, punkt.dlugosc);
			}
		}
	}

	/**
	 * Restores the backup made by usun_przesun_tmp by renaming .kml1 back to .kml. Returns false
	 * when there is no backup or the rename fails.
	 */
	public boolean przesun_drugi_do_tmp() {
		File plic;
		String nazwa_pliku;
		try {
			nazwa_pliku = nazwa_sciezki + ".kml1";
			plic = context.getFileStreamPath(nazwa_pliku);

			if (plic.exists()) {
				return plic.renameTo(context.getFileStreamPath(nazwa_sciezki + ".kml"));

			} else
				return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Wraps usun_przesun_tmp, so the temp file is moved to the .kml1 backup rather than removed,
	 * and przesun_drugi_do_tmp can restore it.
	 */
	public Boolean skasujTemp() {
		Boolean kasuj;
		try {
			kasuj = usun_przesun_tmp();
		} catch (Throwable e) {
			kasuj = false;
		}
		return kasuj;
	}

	/**
	 * Closes the writer (a null writer throws, and the exception is ignored), deletes any old
	 * backup, marks the temp file as missing and renames the temp file to the backup name.
	 * brakPlikuTemp is set even when the rename fails, and the writer field keeps the closed
	 * writer until otworzWriter replaces it.
	 */
	public boolean usun_przesun_tmp() {
		File plic;
		File plic2;
		String nazwa_pliku;

		try {
			this.zapisz_na_dysk.close();
		} catch (Throwable e) {
		}
		try {
			nazwa_pliku = nazwa_sciezki + ".kml";
			plic = context.getFileStreamPath(nazwa_pliku);
			// The backup path is the temp path plus 1, so track.kml becomes track.kml1.
			plic2 = new File(plic.getPath() + "1");
			plic2.delete();
			this.brakPlikuTemp = true;
			return plic.renameTo(plic2);

		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Reloads the in-memory track from the temp file, expecting the lon,lat,height,time entries
	 * that DodajZapisz and ZapisTempZPamieci write. otworzWriter runs first to point plikTemp at
	 * the temp file, and it leaves an appending writer open for further recording.
	 */
	public boolean wczytajTempDoPamieci() {
		Boolean wlaczony_gps = c_Opcje.gpsOpcje.gpsWlacz;

		try {
			if (wlaczony_gps)
				c_Opcje.gpsOpcje.wylaczGPS();
			this.otworzWriter();

			FileInputStream tempfile = new FileInputStream(plikTemp);
			byte[] data;
			try {
				int flength = tempfile.available();
				data = new byte[flength];
				tempfile.read(data);
			} finally {
				tempfile.close();
			}
			String input = new String(data);
			// Only the text after the last coordinates start tag is parsed, so any earlier header
			// in the file is skipped; 13 is the length of that tag.
			int pozycja = input.lastIndexOf("<coordinates>") + 13;
			input = input.substring(pozycja);
			String tmp = input.replace("\n", " ").replace("\r", " ").replace("	", " ").replace("\t", " ");
			String[] schemat = tmp.split("\\s+");
			sciezka.clear();

			for (int i = 0; i < schemat.length; i++) {

				String[] schemat2 = schemat[i].split(",");
				// Only four-value entries count, so the three-value entries of exported KML are
				// skipped. Height uses Integer.parseInt, matching Integer.toString on write; a
				// value such as 231.0 throws, and the whole load returns false.
				if (schemat2.length == 4) {

					double dlugosc, szerokosc, czas;
					int wysokosc = 0;

					dlugosc = Double.parseDouble(schemat2[0]);

					szerokosc = Double.parseDouble(schemat2[1]);

					wysokosc = Integer.parseInt(schemat2[2]);

					czas = Double.parseDouble(schemat2[3]);

					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_na_rysunku_X, pozycja_na_rysunku_Y, szerokosc, dlugosc);

					this.Dodaj(dlugosc, szerokosc, wysokosc, pozycja_na_rysunku_X[0], pozycja_na_rysunku_Y[0], czas);

				}
			}
			this.odwroc_sciezke();

			if (wlaczony_gps) {
				c_Opcje.gpsOpcje.wlaczGPS();
			}

			return true;
		} catch (Throwable e) {
			try {
				if (wlaczony_gps) {
					c_Opcje.gpsOpcje.wlaczGPS();
				}
			} catch (Throwable exp) {
			}
			return false;
		}
	}

	/**
	 * Finds files ending in a dot plus extension under Kamap on external storage and under the
	 * /kamap/ prefix of every map after index 0 in c_Opcje.Mapy, skipping duplicate roots. The
	 * paths are sorted in reverse lexicographic order and kept only if they contain / followed by
	 * folder. This is a substring test, so a folder named trasy also matches /trasy2/.
	 */
	public String[] wyszukaj_sciezki(String extension) {
		String[] extensions = { extension };
		FilenameFilter[] filters = new FilenameFilter[extensions.length];
		int i = 0;
		for (final String ext : extensions) {
			filters[i++] = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("." + ext);
				}
			};
		}

		int x, i_mapa;

		x = c_Opcje.Mapy.size();

		ArrayList<String> sciezki = new ArrayList<String>();
		ArrayList<String> parent = new ArrayList<String>();

		String sciezka_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		sciezka_sdcard += "/Kamap/"; // the folder the files are written to
		parent.add(sciezka_sdcard);
		c_Opcje.Mapa sprawdzana_mapa;
		for (i_mapa = 1; i_mapa < x; i_mapa++) {
			sprawdzana_mapa = c_Opcje.Mapy.get(i_mapa);
			int pozycja = sprawdzana_mapa.sciezka.toLowerCase().lastIndexOf("/kamap/");
			String nazwa = sprawdzana_mapa.sciezka.substring(0, pozycja + 7);
			if (!parent.contains(nazwa))
				parent.add(nazwa);

		}
		File[] tab;
		FileUtils fileUtils = new FileUtils();

		for (String nazwa : parent) {
			tab = fileUtils.listFilesAsArray(new File(nazwa), filters, -1);
			for (File handle : tab) {
				sciezki.add(handle.getPath());
			}
		}

		Collections.sort(sciezki);
		Collections.reverse(sciezki);

		String nazwa = "/" + folder;
		int y = 0;
		// Sized for all found paths; the copy below trims the result to the y paths that passed
		// the filter.
		String tmp[] = new String[sciezki.size()];
		for (String plik : sciezki) {
			if (plik.contains(nazwa)) {
				tmp[y] = plik;
				y++;
			}
		}

		x = y;
		String[] wynik = new String[x];
		for (i = 0; i < x; i++) {
			wynik[i] = tmp[i];
		}
		return wynik;
	}

	public Boolean zobaczCzyJestPlikTemp() {
		String nazwa;
		Boolean wynik;
		nazwa = nazwa_sciezki + ".kml";
		File plic = context.getFileStreamPath(nazwa);
		wynik = plic.exists();
		return wynik;
	}

	/**
	 * Like zobaczCzyJestPlikTemp, but when the temp file is missing it tries to restore the .kml1
	 * backup and reports whether that worked.
	 */
	public Boolean zobaczCzyJestPlikTemp_zapas() {
		String nazwa;
		Boolean wynik;
		nazwa = nazwa_sciezki + ".kml";
		File plic = context.getFileStreamPath(nazwa);
		wynik = plic.exists();
		if (wynik)
			return true;
		if (this.przesun_drugi_do_tmp())
			return true;
		return false;
	}

	/**
	 * One track point: geographic coordinates, position on the map drawing, whether it lies inside
	 * the selected map, an integer height, and a time that the loaders set in milliseconds. Being
	 * a non-static inner class, it is created through a c_sciezka instance.
	 */
	public class punkt_sciezki {

		public double szerokosc;
		public double dlugosc;
		public double polozenie_X;
		public double polozenie_Y;
		public boolean widoczny_na_danej_mapie = false;
		public int wysokosc;
		public double czas_rejestracji;

		public punkt_sciezki(double szerokosc, double dlugosc, double polozenie_X, double polozenie_Y,
			boolean widoczny_na_danej_mapie, int wysokosc, double czas_rejestracji) {
			this.szerokosc = szerokosc;
			this.dlugosc = dlugosc;
			this.polozenie_X = polozenie_X;
			this.polozenie_Y = polozenie_Y;
			this.widoczny_na_danej_mapie = widoczny_na_danej_mapie;
			this.wysokosc = wysokosc;
			this.czas_rejestracji = czas_rejestracji;
		}
	}

}
