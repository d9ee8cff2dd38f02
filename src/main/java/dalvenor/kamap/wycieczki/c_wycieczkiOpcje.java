/*
 * Manages trips stored as folders on external storage. Each info.xml found under the trips folder
 * is parsed into a c_wycieczka with its waypoints and photo points, and kept in zapisaneWycieczki,
 * while photoList collects each trip's title Photo for a gallery sorted by distance. To share a
 * trip, its photos (resized), path and waypoint files and a generated info.xml are staged under
 * Kamap/send/trip/ and zipped; downloaded zips are unpacked into a folder under the trips folder.
 * Map positions come from c_Opcje's selected map and calibration, which must be set before parsing
 * or recomputing. Download and upload services start and stop behind one shared serwis_dziala
 * flag.
 */
package dalvenor.kamap.wycieczki;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalvenor.kamap.FileUtils;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.wycieczki.lista_wycieczek.Photo;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_wycieczki_pobierz_serwis;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_wycieczki_wyslij_serwis;
import dalvenor.kamap_pro.c_Opcje;

/**
 * The inner classes are not static, so every c_wycieczka, c_uzytkownik and ZipUtil needs an outer
 * instance and reads its fields, such as the arrays the trip constructor uses.
 */
public class c_wycieczkiOpcje {

    public static Context context;

    /**
     * Root folder of stored trips, ending in a slash; wyszukajListeZapisanych scans it and
     * wypakujKopiuj unpacks each zip into a subfolder of it.
     */
    public String katalogWycieczek;

    /**
     * Where downloaded zips are saved: wyznacz_katalogi_pobierania builds the target as this
     * folder plus the trip id plus ".zip", and czyscPobraniu deletes the folder whole.
     */
    public String katalogPobierania;
    /**
     * Set by przygotujDoWyslania to the send/trip/ staging folder that gets zipped.
     */
    public String katalogWysylania;
    /**
     * Set by wypakujKopiuj to the folder the last zip was unpacked into.
     */
    public String katalogPobranejWycieczki;


    public String adresWyslanejWycieczki;


    public Boolean dostepne = false;


    /**
     * Filled by wyszukajListeZapisanych with each trip whose info.xml parsed successfully;
     * photoList receives the foto of each of those trips in the same pass and is then reordered by
     * the sortuj_ methods, so the two lists hold matching entries but not in the same order.
     */
    public ArrayList<c_wycieczka> zapisaneWycieczki = new ArrayList<c_wycieczka>();
    public ArrayList<Photo> photoList = new ArrayList<Photo>();


    public c_wycieczka wycieczkaOgladana;
    public c_wycieczka wycieczkaTworzona;
    /**
     * The current trip: przelicz_wycieczki recomputes it, and skasujWycieczke refuses to delete a
     * trip whose folder string equals its sciezkaWycieczki.
     */
    public c_wycieczka wycieczka;


    /**
     * Both folders are created at construction; mkdirs does nothing for folders that already
     * exist, and any error is ignored so the object is built even without usable storage.
     */
    public c_wycieczkiOpcje() {
        File sd = Environment.getExternalStorageDirectory();
        katalogWycieczek = sd.getAbsolutePath() + "/Kamap/trips/";
        katalogPobierania = sd.getAbsolutePath() + "/Kamap/download/trips/";
        try {
            new File(katalogPobierania).mkdirs();
            new File(katalogWycieczek).mkdirs();
        } catch (Throwable e) {}
        if (dostepne) przelicz_wycieczki();
    }


    /**
     * One point of a trip. typ is 0 for points read from wpt elements and 1 for photo points read
     * from foto elements, and only typ 1 fills plikZdjecia. polozenie_X/Y are drawing coordinates
     * from the calibration; odleglosc is metres from the place passed to licz_odleglosc_punktow.
     */
    public class c_punkt_wycieczki {
        public String nazwa = "";
        public String opis =  "";
        public String opis_krotki =  "";
        public int typ = 0;
        public String plikZdjecia = "";
        public boolean widocznyNaMapie = false;
        public double szerokosc = 0;
        public double dlugosc = 0;
        public double polozenie_X = 0;
        public double polozenie_Y = 0;
        public int odleglosc = 0;
    }


    /**
     * One trip as described by its info.xml. czytaj_z_pliku fills it, przeliczPunkty and
     * zaladujTrase add map data, and przygotujDoWyslania turns the file lists plikiZdjec,
     * plikiPunktow and plikSciezki into a zip.
     */
    public class c_wycieczka {

        public String nazwa = "";
        public String opis = "";
        public String trudnosc = "łatwa";
        public double ocena = 1.;
        public String typ = "";
        public ArrayList<String> tagi = new ArrayList<String>();
        public String plikSciezki = "";
        public double dlugoscSciezki = 0;
        public boolean sciezkaDostepna = false;
        public c_sciezka sciezka = null;
        public ArrayList<c_punkt_wycieczki> punkty = new ArrayList<c_wycieczkiOpcje.c_punkt_wycieczki>();
        public boolean punktyWidoczneNaMapie = false;
        public String dataWydania = "";
        public String autor = "";
        public String zdjecieTytulowe = "";
        public double szerokosc = 0;
        public double dlugosc = 0;
        public double polozenie_X = 0;
        public double polozenie_Y = 0;

        public double odleglosc = 0;

        public ArrayList<String> plikiZdjec = new ArrayList<String>();
        public ArrayList<String> plikiPunktow = new ArrayList<String>();


        /**
         * sciezkaWycieczki is the folder of plikInfo ending in a slash, and each relative file
         * name in the XML (title photo, path file, photo files) is appended to it.
         */
        public String plikInfo = "";
        public String sciezkaWycieczki = "";
        public String plikZip = "";

        /**
         * przygotujDoWyslania packs the path file only when rodzajSciezki is above 0.
         */
        public Integer rodzajPunktow = 0;
        public Integer rodzajSciezki = 0;

        public Photo foto = null;



        /**
         * Reads tripKinds and tagNames of the outer instance, so those arrays must already be
         * initialized when any c_wycieczka is built. The tag list starts with tagNames[0], and
         * czytaj_z_pliku appends the tags it reads after it.
         */
        public c_wycieczka() {
            nazwa = "";
            opis = "";
            trudnosc = "łatwa";
            typ = tripKinds[0];
            tagi.add(tagNames[0]);
            rodzajSciezki = 0;

            plikSciezki = "";
        }

        /**
         * Photos first, then waypoints; within each group by distance
         * */
        Comparator<c_punkt_wycieczki> pointComparator = new Comparator<c_punkt_wycieczki>() {
            @Override
            public int compare(
                c_punkt_wycieczki p1, c_punkt_wycieczki p2) {
                // Waypoints (typ 0) get 100000 added to their distance so photo points come first.
                // Example: a photo at 5000 m has key 5000 and a waypoint at 200 m has key 100200,
                // so the photo sorts first; the two groups stay apart only while distances are
                // below 100000 m.
                double sortKey1 = p1.odleglosc;
                double sortKey2 = p2.odleglosc;
                if (p1.typ==0) sortKey1=sortKey1+100000;
                if (p2.typ==0) sortKey2=sortKey2+100000;
                return Double.compare(sortKey1, sortKey2);
            }
        };

        /**
         * Bounds are inclusive on all four sides and read from c_Opcje.wybranaMapa at call time,
         * so changing the selected map changes the answer for the same point.
         */
        boolean isInsideMap(double szerokosc1, double dlugosc1){
            boolean odpowiedz = false;
            if ((c_Opcje.wybranaMapa.szerokosc_minimalna<=szerokosc1)&&(c_Opcje.wybranaMapa.szerokosc_maksymalna>=szerokosc1)) {
                if ((c_Opcje.wybranaMapa.dlugosc_minimalna<=dlugosc1)&&(c_Opcje.wybranaMapa.dlugosc_maksymalna>=dlugosc1)) {
                    odpowiedz = true;
                }
            }
            return odpowiedz;
        }

        /**
         * Copies each path into dstPath under a normalized base name with the original extension.
         * Example: "/sd/Moja trasa.gpx" becomes dstPath + "Mojatrasa.gpx". Names longer than 42
         * characters are cut to 40, while names of 41 or 42 are kept. A path with no "." throws
         * inside the loop and is skipped, and the method returns true in every case.
         */
        boolean copyFiles(ArrayList<String> paths, String dstPath){
            boolean odp = true;
            String newPath="",oryginalName="",newName="",extension="";
            for (String inPath : paths) {
                try {
                    extension = inPath.substring(inPath.lastIndexOf(".") + 1, inPath.length());
                    oryginalName = inPath.substring(inPath.lastIndexOf("/") + 1, inPath.lastIndexOf("."));
                    newName = normalyser(oryginalName);
                    if (newName.length() > 42) newName = newName.substring(0, 40);
                    newPath = dstPath + newName + "." + extension;
                    copyFile(inPath, newPath);
                }catch (Throwable t){}
            }
            return odp;
        }

        /**
         * Uses the same naming as copyFiles but passes each file through resizeCopyImage, which
         * keeps the old extension in the name while writing the content as JPEG; a file that fails
         * is skipped without a signal.
         */
        boolean resizeImages(ArrayList<String> paths, String dstPath){
            boolean odp = true;
            String newPath="",oryginalName="",newName="",extension="";
            for (String inPath : paths) {
                try {
                    extension = inPath.substring(inPath.lastIndexOf(".") + 1, inPath.length());
                    oryginalName = inPath.substring(inPath.lastIndexOf("/") + 1, inPath.lastIndexOf("."));
                    newName = normalyser(oryginalName);
                    if (newName.length() > 42) newName = newName.substring(0, 40);
                    newPath = dstPath + newName + "." + extension;
                    resizeCopyImage(inPath, newPath);
                }catch (Throwable t){}
            }
            return odp;
        }

        /**
         * Recomputes point drawing positions and, when a path object exists, the path; errors are
         * swallowed, so callers get no signal of failure.
         */
        public void przeliczWycieczke(){
            try {
                przeliczPunkty();
                if (sciezka != null ) sciezka.przelicz_sciezke();
            }catch (Throwable t){}
        }

        /**
         * Sorts punkty in place with pointComparator, so the new order is seen by every other user
         * of the list; distances should be set first with licz_odleglosc_punktow.
         */
        public void sortuj_punkty_do_galerii(){
            try {
                Collections.sort(punkty, pointComparator);
            }catch (Throwable t){}
        }

        /**
         * Haversine distance between two points
         * @return  m
         */
        public int licz_odleglosc_punt_punkt(double latitudeP, double longitudeP, double latitudeK, double longitudeK) {
            final int R = 6371000; // Radius of the earth in m
            double latDistance = Math.toRadians(latitudeK - latitudeP);
            double lonDistance = Math.toRadians(longitudeK - longitudeP);
            double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                    + Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
                    * Math.cos(Math.toRadians(latitudeP)) * Math.cos(Math.toRadians(latitudeK));
            // Example: two points 1 degree of latitude apart on one meridian give c of about
            // 0.0174533 rad and about 111194.9 m, which the int cast truncates to 111194.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double distance = R * c;
            return (int)distance;
        }


        /**
         * Stores the distance in metres from (doS, doD) to the trip's own position read from the
         * position element; the int result is widened into the double field.
         */
        public void licz_odleglosc_wycieczki(double doS, double doD){
            try {
                odleglosc = licz_odleglosc_punt_punkt(doS,doD,szerokosc,dlugosc);
            } catch (Throwable e) {
            }
        }

        /**
         * Sets each point's odleglosc from (doS, doD); pointComparator reads these values, so this
         * must run before sortuj_punkty_do_galerii for a meaningful order.
         */
        public void licz_odleglosc_punktow(double doS, double doD){
            for (c_punkt_wycieczki p : punkty){
                p.odleglosc = licz_odleglosc_punt_punkt(doS,doD,p.szerokosc, p.dlugosc);
            }
        }

        /**
         * konwertuj wspolrzędne punktow
         */
        public void przeliczPunkty(){
            try {
                // One-element arrays act as out parameters: their values are read right after
                // licz_polozenie_na_rysunku and copied into the point, since the next point reuses
                // the same arrays.
                double x[] = {0}, y[] = {0};
                // Reset first, so the flag ends true only if at least one point lies inside the
                // selected map.
                punktyWidoczneNaMapie = false;
                for (c_punkt_wycieczki p : punkty){
                    c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, p.szerokosc, p.dlugosc);
                    p.polozenie_X = x[0];
                    p.polozenie_Y = y[0];
                    p.widocznyNaMapie = isInsideMap(p.szerokosc,p.dlugosc);
                    if (p.widocznyNaMapie) punktyWidoczneNaMapie = true;
                }
            } catch (Throwable e) {
            }
        }


        /**
         * Loads the path file into sciezka on demand. A name shorter than 2 characters counts as
         * no path; the c_sciezka is created once and reused, and the file is read only while its
         * point list is null or empty, so repeated calls do not reload it.
         */
        public void zaladujTrase(){
            try {
                if (plikSciezki.length() < 2) return;
                String plik = plikSciezki;
                if (sciezka == null) {
                    sciezka = new c_sciezka("","",c_Opcje.context);
                }
                if (sciezka.sciezka == null || sciezka.sciezka.size() < 1) sciezka.OtworzIstniejacyPlikWycieczki(plik);
            } catch (Throwable e) {
            }
        }

        /**
         * Removes the whole Kamap/send/ staging folder, including the zip that przygotujDoWyslania
         * left there.
         */
        public void czyscPoWyslaniu(){
            try {
                String MainPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kamap/send/";
                File f = new File(MainPath);
                deleteRecursively(f);
            } catch (Throwable e) {
            }
        }

        /**
         * Builds a fresh staging tree and zips it: wipes send/, creates trip/ with photo/, path/
         * and waypoints/, resizes photos in, copies the path file and waypoint files, writes
         * info.xml, and packs trip/ into send/wycieczka.zip, stored in plikZip. Returns false if
         * folder setup fails, info.xml cannot be written or zipping throws; a failure on a single
         * copied file does not change the result.
         */
        public boolean przygotujDoWyslania(){
            boolean odp = false;
            String MainPath=null,photoPath=null,pathPath=null,waypointsPath=null;
            try {
                MainPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kamap/send/";
                File f = new File(MainPath);
                // Wiping before mkdirs keeps files from an earlier trip out of the new zip.
                deleteRecursively(f);
                if (!f.exists() || !f.isDirectory() || !f.canWrite()) f.mkdirs(); // tworz katalog

                katalogWysylania = MainPath + "trip/";
                f = new File(katalogWysylania);
                deleteRecursively(f);
                if (!f.exists() || !f.isDirectory() || !f.canWrite()) f.mkdirs(); // tworz katalog

                photoPath = katalogWysylania + "photo/";
                f = new File(photoPath);
                if (!f.exists() || !f.isDirectory() || !f.canWrite()) f.mkdirs(); // tworz katalog

                f = null;
                pathPath = katalogWysylania + "path/";
                f = new File(pathPath);
                if (!f.exists() || !f.isDirectory() || !f.canWrite()) f.mkdirs(); // tworz katalog

                f = null;
                waypointsPath = katalogWysylania + "waypoints/";
                f = new File(waypointsPath);
                if (!f.exists() || !f.isDirectory() || !f.canWrite()) f.mkdirs(); // tworz katalog

            } catch (Throwable e) {
                return odp;
            }

            // photoPath and the other folder strings are set here because the block above returns
            // early on any failure.
            resizeImages(plikiZdjec,photoPath); // przekopiuj i zmniejsz zdjecia

            if (rodzajSciezki > 0) {
                if (plikSciezki.length() > 0) {
                    ArrayList<String> pathes = new ArrayList<String>();
                    pathes.add(plikSciezki);
                    copyFiles(pathes, pathPath);
                }
            }

            copyFiles(plikiPunktow, waypointsPath); // przekopiuj pliki punktow

            BufferedWriter bw = null;
            try {
                // utworz plik info.xml
                File infoFile = new File(katalogWysylania + "info.xml");
                // Only name, description, difficulty, type and tags go into this info.xml; each
                // value passes through escapeXml, so &, < and > in user text are written as
                // entities.
                infoFile.createNewFile();
                bw = new BufferedWriter(new FileWriter(infoFile));

                bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+"\n");
                bw.write("<trip>\n");
                bw.write("<name>"+ escapeXml(nazwa)+"</name>\n");
                bw.write("<description>"+ escapeXml(opis) +"</description>\n");
                bw.write("<difficulty>"+ escapeXml(trudnosc) +"</difficulty>\n");
                bw.write("<type>"+ escapeXml(typ) +"</type>\n");
                bw.write("<tags>\n");
                for (String tag : tagi) {
                    bw.write("<tag>"+ escapeXml(tag) +"</tag>\n");
                }
                bw.write("</tags>\n");
                bw.write("</trip>");

                bw.flush();
                bw.close();
            } catch (Throwable e) {
                // bw is closed before returning false so the file handle is not left open.
                closeQuietly(bw);
                return odp;
            }


            // utworz plik zip
            try {
                plikZip = MainPath + "wycieczka.zip";
                ZipUtil appZip = new ZipUtil();
                // folder is false, so addToZip starts from the trip folder itself and every entry
                // name begins with "trip/", for example "trip/info.xml" and "trip/photo/x.jpg".
                appZip.zipFile(katalogWysylania, plikZip, false);
                odp = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return odp;
        }


// wczytaj z pliku trip\info.xml
        /**
         *
         * @param nazwaPlikuInfo  plik info.xml wycieczki
         * @return  sukces operacji
         */
        public boolean czytaj_z_pliku(String nazwaPlikuInfo){
            boolean odpowiedz = false;
            double x[] = {0}, y[] = {0};
            double dlugoscMin = 0, szerokoscMin = 0, dlugoscMax = 0, szerokoscMax = 0;

            int i = 0;

            szerokoscMin = c_Opcje.wybranaMapa.szerokosc_minimalna;
            dlugoscMin = c_Opcje.wybranaMapa.dlugosc_minimalna;
            szerokoscMax = c_Opcje.wybranaMapa.szerokosc_maksymalna;
            dlugoscMax = c_Opcje.wybranaMapa.dlugosc_maksymalna;


            try {
                plikInfo = nazwaPlikuInfo;
                // Keeps everything up to and including the last "/":
                // "/sd/Kamap/trips/abc/trip/info.xml" gives "/sd/Kamap/trips/abc/trip/".
                sciezkaWycieczki = plikInfo.substring(0,plikInfo.lastIndexOf("/") + 1);

                File fXmlFile = new File(nazwaPlikuInfo);
                // A missing file returns false before any field other than plikInfo and
                // sciezkaWycieczki changes.
                if (!fXmlFile.exists()) return odpowiedz;

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // External entities are switched off where the parser supports these features;
                    // a parser that rejects them is used as it is.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Throwable e) {}
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);

                NodeList infoList = doc.getElementsByTagName("trip");
                // Only the first trip element is read; without one, info is null, getChildNodes
                // throws, and the outer catch returns false.
                Node info = infoList.item(0);
                NodeList lista_ustawien = info.getChildNodes();
                for(int index=0; index < lista_ustawien.getLength(); index++) {
                    // Each child is handled in its own try, so a bad number in one element, say
                    // rating "abc", leaves that field unchanged and parsing moves on to the next
                    // element.
                    try {
                        Node param = lista_ustawien.item(index);
                        String key = "";
                        try {
                            key = param.getNodeName().trim().toLowerCase();
                        } catch (Throwable e) {
                        }

                        // position stands outside the else-if chain and sets both the geographic
                        // and drawing coordinates of the trip; the checks at the end reject the
                        // trip if either coordinate is still 0.0.
                        if (key.contentEquals("position")) {
                            NamedNodeMap attr = param.getAttributes();
                            szerokosc = Double.parseDouble(attr.getNamedItem("lat").getTextContent());
                            dlugosc = Double.parseDouble(attr.getNamedItem("lon").getTextContent());
                            c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, szerokosc, dlugosc);
                            polozenie_X = x[0];
                            polozenie_Y = y[0];
                        }
                        if (key.contentEquals("name")) {
                            nazwa = param.getTextContent();
                        } else if (key.contentEquals("description")) {
                            opis = param.getTextContent();
                        } else if (key.contentEquals("rating")) {
                            ocena = Double.parseDouble(param.getTextContent());
                        } else if (key.contentEquals("difficulty")) {
                            trudnosc = param.getTextContent();
                        } else if (key.contentEquals("creationdate")) {
                            dataWydania = param.getTextContent();
                        } else if (key.contentEquals("author")) {
                            autor = param.getTextContent();
                        } else if (key.contentEquals("titlephoto")) {
                            // An empty titlephoto falls back to zdjecie_przyklad.jpg in the trip
                            // folder, the same name that wypakujKopiuj copies from assets.
                            String v = param.getTextContent();
                            if (v.length() == 0) v = "zdjecie_przyklad.jpg";
                            zdjecieTytulowe = sciezkaWycieczki + v;
                            try {
                                foto = new Photo(zdjecieTytulowe,this);
                            } catch (Throwable e) {}

                        } else if (key.contentEquals("type")) {
                            typ = param.getTextContent();
                        } else if (key.contentEquals("tags")) {
                            // Tags are appended, so they follow the default tag the constructor
                            // put in tagi.
                            NodeList tagList = param.getChildNodes();

                            for (int t = 0; t < tagList.getLength(); t++) {
                                Node tag = tagList.item(t);
                                String key1 = "";
                                try {
                                    key1 = tag.getNodeName().trim().toLowerCase();
                                } catch (Throwable e) {}
                                if (key1.contentEquals("tag")) {
                                    tagi.add(tag.getTextContent());
                                }
                            }
                        } else if (key.contentEquals("path")) {
                            // Inside path, file sets plikSciezki relative to the trip folder and
                            // marks the path available, and length fills dlugoscSciezki; both are
                            // checked again at the end.
                            NodeList tagList = param.getChildNodes();

                            for (int t = 0; t < tagList.getLength(); t++) {
                                Node tag = tagList.item(t);
                                String key1 = "";
                                try {
                                    key1 = tag.getNodeName().trim().toLowerCase();
                                } catch (Throwable e) {}
                                if (key1.contentEquals("file")) {
                                    String v = tag.getTextContent();
                                    plikSciezki = sciezkaWycieczki + v;
                                    sciezkaDostepna = true;
                                } else if (key1.contentEquals("length")) {
                                    String v = tag.getTextContent();
                                    dlugoscSciezki = Double.parseDouble(v);
                                }
                            }
                        }
                    } catch (Throwable e) {}
                }

                // Covers files with no titlephoto element at all, so every parse that gets this
                // far attempts a foto.
                if (zdjecieTytulowe.length() == 0) {
                    zdjecieTytulowe = sciezkaWycieczki + "zdjecie_przyklad.jpg";
                    try {
                        foto = new Photo(zdjecieTytulowe,this);
                    } catch (Throwable e) {}
                }

                // punkty z sciezki
                NodeList waypts = doc.getElementsByTagName("wpt");
                // getElementsByTagName searches the whole document, so wpt elements count wherever
                // they are nested. A wpt with a missing or unparsable lat or lon makes the whole
                // trip fail, unlike a foto.
                for (i = 0; i < waypts.getLength(); i++){
                    c_punkt_wycieczki waypt = new c_punkt_wycieczki();
                    try {
                        Node n = waypts.item(i);
                        NamedNodeMap attr = n.getAttributes();
                        NodeList nList = n.getChildNodes();

                        waypt.szerokosc = Double.parseDouble(attr.getNamedItem("lat").getTextContent());
                        waypt.dlugosc = Double.parseDouble(attr.getNamedItem("lon").getTextContent());

                        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, waypt.szerokosc, waypt.dlugosc);
                        waypt.polozenie_X = x[0];
                        waypt.polozenie_Y = y[0];

                        waypt.typ = 0;

                        for (int index = 0; index < nList.getLength(); index++) {
                            Node param = nList.item(index);
                            String key = "";
                            try {
                                key = param.getNodeName().trim().toLowerCase();
                            } catch (Throwable e) {}
                            if (key.contentEquals("name")) {
                                waypt.nazwa = param.getTextContent();
                            } else if (key.contentEquals("desc")) {
                                waypt.opis = param.getTextContent();
                            }
                        }
                        punkty.add(waypt);
                    } catch (Throwable e) {
                        return odpowiedz;
                    }
                }
                // zdjecia z sciezki
                NodeList fotos = doc.getElementsByTagName("foto");
                // Photo points get typ 1 and a file path relative to the trip folder; a foto with
                // broken data is only skipped.
                for (i = 0; i < fotos.getLength(); i++){
                    c_punkt_wycieczki waypt = new c_punkt_wycieczki();
                    try {
                        Node n = fotos.item(i);
                        NamedNodeMap attr = n.getAttributes();
                        NodeList nList = n.getChildNodes();

                        waypt.szerokosc = Double.parseDouble(attr.getNamedItem("lat").getTextContent());
                        waypt.dlugosc = Double.parseDouble(attr.getNamedItem("lon").getTextContent());

                        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(x, y, waypt.szerokosc, waypt.dlugosc);
                        waypt.polozenie_X = x[0];
                        waypt.polozenie_Y = y[0];

                        waypt.typ = 1;

                        for (int index = 0; index < nList.getLength(); index++) {
                            Node param = nList.item(index);
                            String key = "";
                            try {
                                key = param.getNodeName().trim().toLowerCase();
                            } catch (Throwable e1) {}
                            if (key.contentEquals("name")) {
                                waypt.nazwa = param.getTextContent();
                            } else if (key.contentEquals("desc")) {
                                waypt.opis = param.getTextContent();
                            } else if (key.contentEquals("file")) {
                                String f = param.getTextContent();
                                waypt.plikZdjecia = sciezkaWycieczki + f;
                            }
                        }
                        punkty.add(waypt);
                    } catch (Throwable e) {
                        // zdjecie z blednymi danymi jest pomijane
                    }
                }

                // koniec danych - sprawdź


                if (nazwa.length() == 0) return odpowiedz;
                // Together with the name check above, a trip needs a type and a nonzero position;
                // a coordinate of exactly 0.0 counts as missing.
                if (typ.length() == 0) {
                    return odpowiedz;
                }
                if (dlugosc == 0.0) {
                    return odpowiedz;
                }
                if (szerokosc == 0.0) {
                    return odpowiedz;
                }
                if (zdjecieTytulowe.length() == 0) {
                    zdjecieTytulowe = sciezkaWycieczki + "zdjecie_przyklad.jpg";
                }
                // Distance is measured from c_Opcje.mapaSzerokosc and mapaDlugosc as they are at
                // parse time.
                licz_odleglosc_wycieczki(c_Opcje.mapaSzerokosc,c_Opcje.mapaDlugosc);

                // usun punkty z niekompletnymi danymi
                for (i=punkty.size()-1;i>=0;i--) {
                    // Points are visited from the end so that removing one leaves the indices of
                    // unvisited points valid. A point is dropped when its name is empty, a
                    // coordinate is 0.0, or, for a photo point, its image file does not exist.
                    boolean works = true;
                    try {
                        c_punkt_wycieczki waypt = punkty.get(i);
                        if (waypt.nazwa.length() == 0) {works = false;} else
                        if (waypt.dlugosc == 0.0) {works = false;}
                        else
                        if (waypt.szerokosc == 0.0) {works = false;} else
                        if (waypt.typ == 1 && !new File(waypt.plikZdjecia).exists()) {works = false;} // brak pliku zdjecia
                    } catch (Throwable e) {
                        works = false;
                    }
                    if (!works) {
                        try {
                            punkty.remove(i);
                        } catch (Throwable e) {}
                    }
                }

                // A path counts only if its file exists and a nonzero length was read.
                if (sciezkaDostepna) { // jel wycieczka ma ścieżkę
                    File plik = new File(plikSciezki);
                    if (!plik.exists()){
                        sciezkaDostepna = false; // brak pliku ścieżki
                    }
                    if (dlugoscSciezki == 0) sciezkaDostepna = false;	// jesli brak parametru dlug_ sciezki  to bez sciezki
                }

                // true only after every check passes; earlier returns keep whatever fields were
                // filled up to that point.
                odpowiedz = true;
            } catch (Throwable e) {
                return odpowiedz;
            }
            return odpowiedz;
        }


    }

    /**
     * Login state of the user; both methods save through c_Opcje.zapiszOpcje(false) after changing
     * the fields.
     */
    public class c_uzytkownik {

        public String login = "";
        public String nazwisko = "";
        public String imie = "";
        public String skrut = "";
        public Boolean zalogowany = false;

        /**
         * Succeeds only when ll and ss are non-null and non-empty; otherwise nothing changes and
         * false is returned. A null or empty nn or ii is stored as an empty string.
         */
        public boolean zaloguj(String ll, String nn, String ii, String ss){
            boolean odpowiedz = false;
            if (ll != null && ss != null) {
                if ((ll.length() > 0) && (ss.length() > 0)) {
                    // warto zalogować
                    login = ll;
                    skrut = ss;
                    if (nn != null) {
                        if (nn.length() > 0) {
                            nazwisko = nn;
                        } else nazwisko = "";
                    } else nazwisko = "";
                    if (ii!= null) {
                        if (ii.length() > 0) {
                            imie = ii;
                        } else imie = "";
                    } else imie = "";

                    zalogowany = true;
                    odpowiedz = true;
                    c_Opcje.zapiszOpcje(false);
                }
            }
            return odpowiedz;
        }


        /**
         * Clears every field and saves, whether or not a user was logged in.
         */
        public void wyloguj(){
            login = "";
            nazwisko = "";
            imie = "";
            skrut = "";
            zalogowany = false;
            c_Opcje.zapiszOpcje(false);
        }

    }


    public c_uzytkownik uzytkownik = new c_uzytkownik();


    /**
     * Choice lists; tripKinds[0] and tagNames[0] are the defaults each new c_wycieczka takes, so
     * these arrays must come before any field that builds a trip.
     */
    String[] tripKinds = new String[] {
            "piesza",
            "rowerowa",
            "narciarska",
            "inna"
    };

    String[] tagNames = new String[] {
            "miejska",
            "leśna",
            "górska",
            "bieg",
            "spacer",
            "rajd",
            "po szlaku",
            "poza drogą",
            "po ścieżkach",
            "po drodze"
    };

    String[] trailTypes = new String[] {
            "miejska",
            "leśna",
            "górska",
            "wyczynowa",
            "dla dzieci",
            "rodzinna",
            "szosowa",
            "szutrowa",
            "po polach",
            "spacerowa",
            "poza drogą"
    };

    String[] routeTypes = new String[] {
            "zjazdowa",
            "biegowa",
            "skiturowa",
            "leśna",
            "górska",
            "bieg",
            "spacer",
            "po szlaku",
            "poza szlakiem",
            "po ścieżkach",
            "po drodze"
    };

    String[] travelMeans = new String[] {
            "na lądzie",
            "na wodzie",
            "motorem",
            "samochodzem",
            "kajakiem",
            "żaglówką",
            "motorówką",
            "po szlaku",
            "poza szlakiem",
            "po ścieżkach",
            "po drodze",
            "leśna",
            "górska",
            "po jeziorze",
            "po rzece",
            "po bagnach",
            "po morzu",
            "szosowa",
            "szutrowa",
            "po polach"
    };

    // tworzona po tablicach tripKinds i tagNames, ktorych uzywa konstruktor wycieczki
    public c_wycieczka wycieczkaTMP = new c_wycieczka();


    /**
     * Target length in pixels for the shorter side of resized photos.
     */
    int maxImageSize = 900;


    public int liczba_bledow_pobierania=0;

    /**
     * The OTWORZ_ values 1 to 6 are ordinary instance fields, so each instance holds its own copy.
     */
    public int OTWORZ_LOGOWANIE = 1;
	public int OTWORZ_SZUKANIE_WYCIECZKI = 2;
	public int OTWORZ_MOJE_WYCIECZKI = 3;
	public int OTWORZ_KONKRETNA_WYCIECZKE = 4;
	public int OTWORZ_INFO_WYCIECZKI = 5;
	public int OTWORZ_TWORZENIE = 6;


    public String adresKonkretnejWycieczki = "";

    public long wielkosc_do_pobrania = 0;	// rozmiar zasobu do pobrania
    public long wielkosc_pobrana = 0;	// rozmiar pobranej czesci
    public double start_czasu_pobierania = 0;	// czas rozpoczecia pobierania



    /**
     * wlacz_ methods set serwis_dziala and pobieranie_trwa and clear pobieranie_zakonczone;
     * wylacz_ methods do the reverse.
     */
    public boolean przerwij_pobieranie = false;
    public boolean pobieranie_zakonczone = false;
    public boolean pobieranie_trwa = false;
    public boolean serwis_dziala = false;

    public String opis_bledow_pobierania = "";

    public String adres_pobieranej_wycieczki = "";
    public String miejsce_zapisu_wycieczki = "";

    public String idwycieczki = "";


    /**
     * Answers without parsing: true if zapisaneWycieczki already has entries, otherwise true as
     * soon as any listed .xml path under katalogWycieczek contains "info.xml". Because contains is
     * used, a name such as "old_info.xml" also counts.
     */
    public boolean sprawdzCzySaZapisaneWycieczki(){
        boolean odpowiedz = false;
        if ((zapisaneWycieczki != null) && (zapisaneWycieczki.size() != 0)) {
            odpowiedz = true;
        } else {
            // przeszukuj katalog wycieczek w poszukiwaniu zapisanych wycieczek
            final String[] XMLextension = new String[] {"xml"};
            // One filter per extension in XMLextension; with the single "xml" entry the array
            // holds one filter that accepts names ending in ".xml".
            FilenameFilter[] filter = new FilenameFilter[XMLextension.length];
            int k = 0;
            for (final String ext : XMLextension) {
                filter[k] = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith("." + ext);
                    }
                };
                k++;
            }

            File f = new File(katalogWycieczek);
            // This local array shadows the field katalogWycieczek for the rest of the method.
            File katalogWycieczek[] = new FileUtils().listFilesAsArray(f, filter, -1);
            for (File p : katalogWycieczek) {
                String name = p.getAbsolutePath();
                if (name.contains("info.xml")) {
                    odpowiedz = true;
                    break;
                }
            }
        }
        return odpowiedz;
    }


    public ArrayList<String> lista_wyswietlane(){
        ArrayList<String> nazwy = new ArrayList<String>();

        return nazwy;
    }

    /**
     * Returns -1 when w has the same folder string as the current wycieczka, -2 on any exception,
     * and 1 otherwise, including when the folder was already gone.
     */
    public int skasujWycieczke(c_wycieczka w){
        int odpowiedz=1;
        try {
            if (wycieczka != null) {
                if (w.sciezkaWycieczki.compareTo(wycieczka.sciezkaWycieczki) == 0) { // nie usuwa biezacej wycieczki
                    return -1;
                }
            }
            File sciezka = new File(w.sciezkaWycieczki);
            if (sciezka.exists()) {
                deleteRecursively(sciezka);
            }
        } catch (Throwable e) {
            return -2;
        }
        return odpowiedz;
    }

	// GALERIA

	Comparator<Photo> byDistance = new Comparator<Photo>() {

		@Override
		public int compare(Photo p1, Photo p2) {
			// Ascending by the distance of each Photo's trip; licz_odleglosci refreshes those
			// distances before sorting.
			if (p1.wycieczka.odleglosc < p2.wycieczka.odleglosc) return 	-1;
			if (p1.wycieczka.odleglosc == p2.wycieczka.odleglosc) return 0;
			return 1;
		}

	};

	Comparator<Photo> byName = new Comparator<Photo>() {

		@Override
		public int compare(Photo p1, Photo p2) {
			// Plain String.compareTo orders by UTF-16 code units and is case-sensitive: "Zamek"
			// sorts before "adam".
			return p1.wycieczka.nazwa.compareTo(p2.wycieczka.nazwa);
		}

	};

	/**
	 * Recomputes each stored trip's distance from the current c_Opcje.mapaSzerokosc and
	 * mapaDlugosc; both sort methods call this first so the order matches those values.
	 */
	public void licz_odleglosci() {
		try {
			if (zapisaneWycieczki != null) {
				for (c_wycieczka w : zapisaneWycieczki) {
					w.licz_odleglosc_wycieczki(c_Opcje.mapaSzerokosc,c_Opcje.mapaDlugosc);
				}
			}
		} catch (Throwable e) {
		}
	}

	public void sortuj_po_odleglosci() {
		try {
			licz_odleglosci();
			Collections.sort(photoList, byDistance);
		} catch (Throwable e) {
		}
	}

	public void sortuj_po_nazwie() {
		try {
			licz_odleglosci();
			Collections.sort(photoList, byName);
		} catch (Throwable e) {
		}
	}

	public void przelicz_wycieczki(){
		try {
			if (wycieczka != null) wycieczka.przeliczWycieczke();
		} catch (Throwable e) {}

	}

    /**
     * Rebuilds photoList by rescanning the disk; the count from wyszukajListeZapisanych is not
     * used.
     */
    public void getPhotoList() {
        wyszukajListeZapisanych();
    }

	// szuka pliku info.xml i na tej podstawie buduje liste
	public int wyszukajListeZapisanych(){
		// Returns the number of trips added. Both lists are cleared first, so if an error stops
		// the scan they hold only what was added before it, and the count up to that point is
		// returned.
		int liczba=0;
		try {
			zapisaneWycieczki.clear();
            photoList.clear();

			final String[] XMLextension = new String[] {"xml"};
			FilenameFilter[] filter = new FilenameFilter[XMLextension.length];
			int k=0;
			for (final String ext : XMLextension)
			{
				filter[k] = new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith("." + ext);
					}
				};
				k++;
			}
			File f = new File(katalogWycieczek);
			File katalogWycieczek[] = new FileUtils().listFilesAsArray(f, filter, -1);
			for (File p : katalogWycieczek) {
				String name = p.getAbsolutePath();
				if (name.contains("info.xml")){
					c_wycieczka wycieczka1 = new c_wycieczka();
					// A failed parse skips the trip; a successful one adds the trip and its foto
					// together, and the photos are then ordered by distance.
					if (wycieczka1.czytaj_z_pliku(name)) {
						zapisaneWycieczki.add(wycieczka1);
                        photoList.add(wycieczka1.foto);
						liczba = liczba+1;
					}
				}
			}
			sortuj_po_odleglosci();
		} catch (Throwable e) {}
		return liczba;
	}

	/**
	 * Copies an asset into folder dst, which must end with "/"; a ".mp3" suffix is removed from
	 * the target name, so "a.jpg.mp3" becomes dst + "a.jpg". On any error both streams are closed
	 * and false is returned.
	 */
	private boolean copyFileAsets(String assetsFilePath, String dst) {
		boolean copiedOK = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			AssetManager assetManager = c_Opcje.context.getAssets();
			Log.i("tag", "copyFile() "+assetsFilePath);
			in = assetManager.open(assetsFilePath);
			String dstfile;
			if (assetsFilePath.endsWith(".mp3")) {
				int length = assetsFilePath.length();
				length=length-4;
				dstfile = dst+assetsFilePath.substring(0, length);
			} else {
				dstfile = dst + assetsFilePath;
			}
			out = new FileOutputStream(dstfile);
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			copiedOK = true;
		} catch(Throwable e) {
			closeQuietly(in);
			closeQuietly(out);
			copiedOK = false;
		}
		return copiedOK;
	}

	public boolean wypakujKopiuj(String path){
		boolean odpowiedz = false;
		String sciezka = "";
		try {
			ZipUtil appZip = new ZipUtil();
			// The trip folder is named after the zip's base name: ".../abc.zip" unpacks into
			// katalogWycieczek + "abc/". That folder is removed again if unpacking fails.
			sciezka = katalogWycieczek + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "/";
            try {
                File catalogTrip = new File(sciezka);
                // mkdir creates only the last level; katalogWycieczek itself comes from the
                // constructor.
                if (!catalogTrip.isDirectory() || !catalogTrip.exists() || !catalogTrip.canWrite()) catalogTrip.mkdir(); // tworz katalog
                if (!appZip.unzip(path, sciezka)) throw new IOException("unzip " + path);
            } catch (Throwable e) {
                try {
                    deleteRecursively(new File(sciezka));
                } catch (Throwable f) {}
                return odpowiedz;
            }
            // stworz zdjecie przykladowe
            try {
                // A failure to copy the sample photo does not change the result, since the unpack
                // has already succeeded.
                katalogPobranejWycieczki = sciezka;
                copyFileAsets("zdjecie_przyklad.jpg",sciezka);
            } catch (Throwable e) {}

			odpowiedz = true;
		} catch (Throwable e) {
            try {
			    deleteRecursively(new File(sciezka));
            } catch (Throwable f) {}
		}
		return odpowiedz;
	}

	/**
	 * Writes a JPEG copy whose shorter side is maxImageSize pixels, keeping proportions, then
	 * copies selected EXIF tags. A first decode reads only the size, and a second decode uses a
	 * power-of-two inSampleSize one step below the first power that brings the shorter side to 900
	 * or less. Example: 4000x3000 gives scale 2, reduced to 1, sample 2, a 2000x1500 bitmap and a
	 * 1200x900 output.
	 */
	public boolean resizeCopyImage(String filePath, String toFilePath) {
	    InputStream is = null;
	    Bitmap bm = null;
	    FileOutputStream out = null;
	    int newH = 0;
	    int newW = 0;
	    try {
	        is = new FileInputStream(filePath);
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is , null , opt);
	        is.close();
	        is = null;
	        int orgDim ;
	        int scale=0;
	        // horizontal is true only when width exceeds height; a square image takes the other
	        // branch and gets its width set to maxImageSize.
	        boolean horizontal = opt.outWidth > opt.outHeight;
	        orgDim = horizontal ? opt.outHeight : opt.outWidth ;

	        // Integer division: for a shorter side of 1500, 1500/1 exceeds 900 so scale becomes 1,
	        // and 1500/2 = 750 stops the loop.
	        while (((orgDim/(int) Math.pow(2 , scale))>this.maxImageSize)) {
	            scale++ ;
	        }
	        Log.d("szer","scale = " + scale + ", orig-width: " + opt.outWidth + ",orig-height: " + opt.outHeight);
	        is = new FileInputStream(filePath);
	        // Only a scale of 2 or more is stepped back and used; scale 0 or 1 decodes at full
	        // size. A shorter side below 900, such as 600, is scaled up to 900.
	        if (scale>1) {
	            scale-- ;
	            opt = new BitmapFactory.Options ();
	            opt.inSampleSize = (int) Math.pow(2 , scale ) ;
	            bm =  BitmapFactory.decodeStream(is , null , opt) ;
	        } else {
	            bm = BitmapFactory.decodeStream(is);
	        }

	        int height = bm.getHeight();
	        int width = bm.getWidth();

	        Log.d("szer","1th scale operation dimenions - width: " + width + ",height: " + height);

	        // krotszy bok skalowany do maxImageSize, proporcje zachowane
	        if (horizontal) {
	            newH = this.maxImageSize;
	            newW = (int) ((double) this.maxImageSize / height * width);
	        }
	        else {
	            newW = this.maxImageSize;
	            newH = (int) ((double) this.maxImageSize / width * height);
	        }

            Bitmap scaled = Bitmap.createScaledBitmap(bm, newW, newH, true);
            // Recycling right after scaling frees the decoded bitmap's pixels before the JPEG is
            // written.
            bm.recycle();
            System.gc();
            is.close();
            Log.d("szer","bitmap size - width: " + scaled.getWidth() +", height: " + scaled.getHeight());

	        out = new FileOutputStream(toFilePath);
	        // JPEG quality 82 of 100.
	        scaled.compress(Bitmap.CompressFormat.JPEG, 82, out);
	        out.flush();
	        out.close();
	        out = null;

            // EXIF is copied after the JPEG is written and closed, because saveAttributes writes
            // the tags into the finished file; each tag is copied only when the source has it, and
            // some only on newer SDK levels.
            ExifInterface oldexif = new ExifInterface(filePath);
            ExifInterface newexif = new ExifInterface(toFilePath);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (oldexif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) newexif.setAttribute(ExifInterface.TAG_F_NUMBER,  oldexif.getAttribute(ExifInterface.TAG_F_NUMBER));
                if (oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) newexif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,  oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                if (oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) newexif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS,  oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,  oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,  oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                if (oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,  oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,  oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,  oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,  "" + oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_DATETIME) != null) newexif.setAttribute(ExifInterface.TAG_DATETIME,  oldexif.getAttribute(ExifInterface.TAG_DATETIME));
            if (oldexif.getAttribute(ExifInterface.TAG_FLASH) != null) newexif.setAttribute(ExifInterface.TAG_FLASH,  oldexif.getAttribute(ExifInterface.TAG_FLASH));
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,  oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,  oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,  oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,  oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            if (oldexif.getAttribute(ExifInterface.TAG_USER_COMMENT) != null) newexif.setAttribute(ExifInterface.TAG_USER_COMMENT,  oldexif.getAttribute(ExifInterface.TAG_USER_COMMENT));
            // The size tags take the scaled bitmap's dimensions, not the source's.
            newexif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + scaled.getHeight());
            newexif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH,  "" + scaled.getWidth());
            if (oldexif.getAttribute(ExifInterface.TAG_MAKE) != null) newexif.setAttribute(ExifInterface.TAG_MAKE,  oldexif.getAttribute(ExifInterface.TAG_MAKE));
            if (oldexif.getAttribute(ExifInterface.TAG_MODEL) != null) newexif.setAttribute(ExifInterface.TAG_MODEL,  oldexif.getAttribute(ExifInterface.TAG_MODEL));
            if (oldexif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) newexif.setAttribute(ExifInterface.TAG_ORIENTATION,  oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,  oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

            newexif.saveAttributes();

            return true;
	    }
	    catch (IOException e) {
	        // Only IOException is caught here; the finally block closes any stream left open by an
	        // early failure.
	        Log.e("szer", e.getMessage(),e);
	        return false;
	    }
	    finally {
	        closeQuietly(is);
	        closeQuietly(out);
	    }
	}

    /**
     * Zips a folder tree into one archive and unpacks an archive into a folder.
     */
    public class ZipUtil {
        /**
         * Compress the given directory with all its files.
         */
        public void zipFile(String pathAndNameToZip, String zipName, boolean folder) throws IOException {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName));
            try {
                File dir = new File(pathAndNameToZip);
                // With folder true the directory's children become top-level entries; otherwise
                // the directory itself is the root, so its name prefixes every entry.
                if (folder && dir.isDirectory()) {
                    for (String file : dir.list()) {
                        addToZip("", pathAndNameToZip + "/" + file, zos);
                    }
                } else {
                    addToZip("", pathAndNameToZip, zos);
                }
                zos.flush();
                zos.close();
            } finally {
                closeQuietly(zos);
            }
            System.out.println("Successfully created " + zipName);
        }

        private static final int DEFAULT_BUFFER_SIZE = 4096;

        /**
         * Recursive: a directory adds no entry of its own and only extends the name prefix, so an
         * empty folder leaves nothing in the zip, while a file gets an entry named prefix + "/" +
         * its name.
         */
        private void addToZip(String path, String srcFile, ZipOutputStream zip)
                throws IOException {
            File folder = new File(srcFile);
            String name = "";
            if ("".equals(path)) {
                name = folder.getName();
            } else {
                name = path + "/" + folder.getName();
            }

            if (folder.isDirectory()) {
                for (String file : folder.list()) {
                    addToZip(name, srcFile + "/" + file, zip);
                }
            } else {
                zip.putNextEntry(new ZipEntry(name));
                FileInputStream in = new FileInputStream(srcFile);
                try {
                    byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        zip.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        }

        /**
         * Extracts a zip file to a destination folder.
         */
        public boolean unzip(String fileName, String destinationDir) {
            boolean odpowiedz = false;
            int BUFFER = 1024;
            FileInputStream fis = null;
            ZipInputStream zis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(fileName);
                zis = new ZipInputStream(new BufferedInputStream(
                        fis));
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    byte[] buffer = new byte[BUFFER];
                    String name = ze.getName();
                    // Each entry name is checked by plikWKatalogu; a name that resolves outside
                    // destinationDir, such as "../x.jpg", is skipped and not written.
                    File target = plikWKatalogu(destinationDir, name);
                    if (target == null) {
                        zis.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // A file's folders are created here too, since zips such as the ones zipFile
                    // writes carry no directory entries.
                    target.getParentFile().mkdirs();
                    fos = new FileOutputStream(target);
                    int len;
                    // Reads the current entry until ZipInputStream reports its end with -1.
                    while ((len = zis.read(buffer)) > -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zis.closeEntry();
                }
                zis.close();
                // true only when every entry was read through; any exception returns false after
                // closing the streams.
                odpowiedz = true;
            } catch (Throwable e) {
                e.printStackTrace();
                closeQuietly(fos);
                closeQuietly(zis);
                closeQuietly(fis);
            }
            return odpowiedz;
        }

        /**
         * Resolves an entry name against the destination folder; null if it would lie outside it.
         */
        private File plikWKatalogu(String destinationDir, String name) throws IOException {
            File base = new File(destinationDir).getCanonicalFile();
            File target = new File(destinationDir + name).getCanonicalFile();
            // destinationDir + name assumes destinationDir ends with a separator, as
            // wypakujKopiuj's path does. Canonical paths resolve ".." and links first, and the
            // separator is added before startsWith so a sibling like "/trips/abc2" does not pass
            // as inside "/trips/abc".
            if (target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
            return null;
        }

    }


    /*
     * Delete the files before copying
     */
    void deleteRecursively(File f){
        if(f.isDirectory()){
            // Children go first because File.delete fails on a non-empty directory; delete results
            // are not checked.
            for (File child : f.listFiles()){
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    /**
     * Closes c when it is non-null and ignores IOException, for use on error paths and in finally
     * blocks.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {}
    }

    // zamienia znaki specjalne XML w tekscie zapisywanym do info.xml
    String escapeXml(String v) {
        if (v == null) return null;
        // "&" is replaced first; done later, it would turn the "&lt;" produced here into
        // "&amp;lt;". Quotes stay as they are because values are written only as element text. A
        // null comes back null, and the caller's string concatenation writes it as the text null.
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /*
     * Method to copy a file from a source to a destination
     * @return Boolean true unless the copy failed with an exception
     */
	public boolean copyFile(String srcPath, String dstPath){
       boolean copy=false;
       try
       {
           File sd=Environment.getExternalStorageDirectory();

           // The write check is made on the storage root, not on dstPath; when it fails, or the
           // source is absent, nothing is copied.
           if(sd.canWrite())
           {
               File source=new File(srcPath);
               File destination=new File(dstPath);
               if(source.exists())
               {
                   FileChannel src=new FileInputStream(source).getChannel();
                   FileChannel dst=null;
                   try {
                       dst=new FileOutputStream(destination).getChannel();
                       // transferFrom copies from position 0 for src.size() bytes.
                       dst.transferFrom(src, 0, src.size());
                       src.close();
                       dst.close();
                   } finally {
                       closeQuietly(src);
                       closeQuietly(dst);
                   }
               }
           }
           copy=true;
       }
       catch(Exception e){}
       return copy;
	}

    /**
     * Keeps only ASCII letters, digits, "_" and "-": mapped Polish letters become their base
     * letter, spaces are removed and anything else is deleted. Example: "Łąka nad rzeką" gives
     * "Lakanadrzeka"; a letter outside the map, such as "Ó", is dropped entirely.
     */
    public String normalyser(String nazwa) {
		String odpowiedz = "";
		odpowiedz = nazwa.replaceAll("ą", "a");
		odpowiedz = odpowiedz.replaceAll("ę", "e");
		odpowiedz = odpowiedz.replaceAll("ż", "z");
		odpowiedz = odpowiedz.replaceAll("ź", "z");
		odpowiedz = odpowiedz.replaceAll("ć", "c");
		odpowiedz = odpowiedz.replaceAll("ń", "n");
		odpowiedz = odpowiedz.replaceAll("ł", "l");
		odpowiedz = odpowiedz.replaceAll("ó", "o");
		odpowiedz = odpowiedz.replaceAll("ś", "s");
		odpowiedz = odpowiedz.replaceAll("Ż", "Z");
		odpowiedz = odpowiedz.replaceAll("Ź", "Z");
		odpowiedz = odpowiedz.replaceAll("Ć", "C");
		odpowiedz = odpowiedz.replaceAll("Ń", "N");
		odpowiedz = odpowiedz.replaceAll("Ł", "L");

		odpowiedz = odpowiedz.replaceAll(" ", "");
		odpowiedz = odpowiedz.replaceAll("[^A-Za-z0-9_\\-]", "");// alfanumeryczne

		return odpowiedz;
	}



	/**
	 * Splits into km and m only above 1000: 1500 gives "1km 500m", 2000 gives "2km 0m", and 1000
	 * stays "1000m".
	 */
	public String odledlosc_string(int x){
		String odp = "";
		try {
			if (x > 1000) {
				odp = Integer.toString(x / 1000) + "km ";
				x = x % 1000;
			}
			odp = odp+Integer.toString(x) + "m";
		} catch (Throwable e) {		}
		return odp;
	}

	/**
	 * Returns 0 for a zip address whose trip folder does not exist yet, 2 if katalogWycieczek
	 * already has a folder with that id, and 1 when host contains no ".zip" or parsing throws.
	 * Example: ".../abc.zip" sets idwycieczki to "abc" and miejsce_zapisu_wycieczki to
	 * katalogPobierania + "abc.zip".
	 */
	public int wyznacz_katalogi_pobierania(String host){
		int odp = 1;
		try {
			// sprawdz czy to plik zip
			if (host.toLowerCase().contains(".zip")){
				adres_pobieranej_wycieczki = host;
				idwycieczki = host.substring(host.lastIndexOf("/")+ 1, host.lastIndexOf("."));
				miejsce_zapisu_wycieczki = katalogPobierania+idwycieczki+".zip";
				File f = new File(katalogWycieczek+idwycieczki+"/");
				if (f.isDirectory()) { // istnieje taki katalog
					odp = 2;
				} else {
					odp = 0;
				}
			}
		} catch (Throwable e) {		}

		return odp;
	}

	public void wlacz_pobieranie_wycieczki(){
		try {
			// Starts the download service only while serwis_dziala is false; wlacz_wysylanie uses
			// the same flag, so while either is marked running the other is not started by these
			// methods.
			if (!serwis_dziala) {
				Intent pIntent = null;
				pIntent = new Intent(c_Opcje.context,c_wycieczki_pobierz_serwis.class);
				pIntent.putExtra("org.me.mapa.string_desc", "pobieranie");
				c_Opcje.context.startService(pIntent);
				serwis_dziala = true;
				pobieranie_zakonczone = false;
				pobieranie_trwa = true;
			}
		} catch (Throwable e) {	}
	}

	public void wlacz_wysylanie(){
		try {
			// Same as wlacz_pobieranie_wycieczki but for the upload service class, with the same
			// extra value.
			if (!serwis_dziala) {
				Intent pIntent = null;
				pIntent = new Intent(c_Opcje.context,c_wycieczki_wyslij_serwis.class);
				pIntent.putExtra("org.me.mapa.string_desc", "pobieranie");
				c_Opcje.context.startService(pIntent);
				serwis_dziala = true;
				pobieranie_zakonczone = false;
				pobieranie_trwa = true;
			}
		} catch (Throwable e) {	}
	}

	public void wylacz_pobieranie_wycieczki(){
		try {
			// Stops the download service and resets the flags only when serwis_dziala is set; the
			// flag does not record which of the two services was started.
			if (serwis_dziala){
				c_Opcje.context.stopService(new Intent(c_Opcje.context,c_wycieczki_pobierz_serwis.class));
				serwis_dziala = false;
				pobieranie_zakonczone = true;
				pobieranie_trwa = false;
			}
		} catch (Throwable e) {	}
	}

	public void wylacz_wysylanie(){
		try {
			if (serwis_dziala){
				c_Opcje.context.stopService(new Intent(c_Opcje.context,c_wycieczki_wyslij_serwis.class));
				serwis_dziala = false;
				pobieranie_zakonczone = true;
				pobieranie_trwa = false;
			}
		} catch (Throwable e) {	}
	}

	public void czyscPobraniu(){
		try {
			// Deletes katalogPobierania including the folder itself; only the constructor's mkdirs
			// creates it again.
			String sciezka = katalogPobierania;
			File f = new File(sciezka);
			deleteRecursively(f);
		} catch (Throwable e) {	}
	}
}
