// Stand-in for the trips portal "SerwisTras.example" (part of the stub server, see StubServer): the pages that
// dalvenor.kamap.wycieczki.c_act_wycieczki_web reads through its markers, the trip zips, and the upload of a new trip.
// All under /wycieczki/ (the app's URL strings kamap_wycieczki_*), built from <folder>/wycieczki/<id>.zip:
//   logowanie              login form; with ?login=&imie=&nazwisko= the logged-in page carrying kamap_login_log,
//                          kamap_login_Nazwisko, kamap_login_Imie and kamap_login_SKR (a new login code)
//   wyloguj                forgets the userCode, page carrying kamap_logout_wyjsce
//   szukaj                 the trips in the folder, nearest to lat/lon first, each linking to wycieczka?id=
//   moje                   the trips sent to this server (needs a known userCode)
//   wycieczka?id=          one trip's page, linking to pobierz?id=
//   pobierz?id=            the download offer: kamap_pobierz_wycieczke, kamap_pobierz_plik (zip URL), _wielkosc (bytes)
//   pliki/<id>.zip         the zip
//   wyslij (POST)          multipart upload of a trip zip holding an info.xml: stored as a new <id>.zip, answers
//                          "200;<url of its page>", or "400;..." for anything else
// The app opens the portal with its session data (mob, lat, lon, userCode or email, sum); the sum is checked the way
// the app builds it (MD5 of the values and its salt placeholder), a wrong one gets an error page.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WycieczkiHandler {

    private static final String SOL = "SUM_SALT_PLACEHOLDER";
    private final StubServer serwer;
    private final File katalog;
    /** userCode -> login of the users logged in. */
    private final Map<String, String> uzytkownicy = new HashMap<>();
    private final Set<String> wyslane = new LinkedHashSet<>();

    public WycieczkiHandler(StubServer serwer) {
        this.serwer = serwer;
        katalog = new File(serwer.folder, "wycieczki");
        katalog.mkdirs();
        serwer.http.createContext("/wycieczki/", this::obsluz);
    }

    private void obsluz(HttpExchange ex) throws IOException {
        String sciezka = ex.getRequestURI().getPath().substring("/wycieczki/".length());
        Map<String, String> q = StubServer.query(ex);
        if (sciezka.equals("wyslij")) {
            StubServer.send(ex, 200, wyslij(ex));
            return;
        }
        if (sciezka.startsWith("pliki/")) {
            File zip = plikWycieczki(sciezka.substring(6).replaceAll("\\.zip$", ""));
            if (zip == null) StubServer.send(ex, 404, "");
            else StubServer.send(ex, 200, Files.readAllBytes(zip.toPath()));
            return;
        }
        String tresc;
        // The app opens the portal with its session data; links inside the site carry none.
        if (q.containsKey("sum") && !zgodnaSuma(q)) tresc = "<p>Błędna suma kontrolna.</p>";
        else if (sciezka.equals("logowanie")) tresc = logowanie(q);
        else if (sciezka.equals("wyloguj")) {
            synchronized (this) { uzytkownicy.remove(q.get("userCode")); }
            tresc = "<p>Wylogowano.</p><input type=\"hidden\" name=\"kamap_logout_wyjsce\" value=\"1\">";
        } else if (sciezka.equals("szukaj")) tresc = lista(wszystkie(), q);
        else if (sciezka.equals("moje")) {
            boolean znany;
            synchronized (this) { znany = uzytkownicy.containsKey(q.get("userCode")); }
            tresc = znany ? lista(new ArrayList<>(wyslane), q) : "<p><a href=\"logowanie\">Zaloguj się</a>, aby zobaczyć swoje wycieczki.</p>";
        } else if (sciezka.equals("wycieczka") || sciezka.equals("pobierz")) {
            String id = q.getOrDefault("id", "");
            File zip = plikWycieczki(id);
            if (zip == null) tresc = "<p>Nie ma takiej wycieczki.</p>";
            else if (sciezka.equals("wycieczka")) {
                String info = info(zip);
                tresc = "<h1>" + pole(info, "name") + "</h1><p>" + pole(info, "description") + "</p>"
                        + "<a href=\"pobierz?id=" + id + "\">Pobierz wycieczkę</a>";
            } else {
                tresc = "<form><input type=\"hidden\" name=\"kamap_pobierz_wycieczke\" value=\"" + id + "\">"
                        + "<input type=\"hidden\" name=\"kamap_pobierz_plik\" value=\"" + serwer.url() + "/wycieczki/pliki/" + id + ".zip\">"
                        + "<input type=\"hidden\" name=\"kamap_pobierz_wielkosc\" value=\"" + zip.length() + "\"></form>";
            }
        } else {
            StubServer.send(ex, 404, "");
            return;
        }
        StubServer.send(ex, 200, "<html><head><meta charset=\"utf-8\"><title>SerwisTras</title></head><body>"
                + tresc + "</body></html>");
    }

    private synchronized String logowanie(Map<String, String> q) {
        String login = q.getOrDefault("login", "");
        if (login.isEmpty()) {
            return "<form action=\"logowanie\" method=\"get\">Login <input name=\"login\"> Imię <input name=\"imie\">"
                    + " Nazwisko <input name=\"nazwisko\"> <input type=\"submit\" value=\"Zaloguj\"></form>";
        }
        String kod = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        uzytkownicy.put(kod, login);
        return "<p>Zalogowano: " + login + "</p><form>"
                + "<input type=\"hidden\" name=\"kamap_login_log\" value=\"" + login + "\">"
                + "<input type=\"hidden\" name=\"kamap_login_Nazwisko\" value=\"" + q.getOrDefault("nazwisko", "") + "\">"
                + "<input type=\"hidden\" name=\"kamap_login_Imie\" value=\"" + q.getOrDefault("imie", "") + "\">"
                + "<input type=\"hidden\" name=\"kamap_login_SKR\" value=\"" + kod + "\"></form>";
    }

    /** Links to the trips, the nearest to the request's lat/lon first (trips without a position last). */
    private String lista(List<String> idy, Map<String, String> q) {
        double lat = liczba(q.get("lat")), lon = liczba(q.get("lon"));
        Map<String, Double> odleglosc = new HashMap<>();
        Map<String, String> nazwy = new HashMap<>();
        for (String id : idy) {
            String info = info(plikWycieczki(id));
            nazwy.put(id, pole(info, "name"));
            Matcher m = Pattern.compile("<position\\s+lat=\"([^\"]*)\"\\s+lon=\"([^\"]*)\"").matcher(info);
            odleglosc.put(id, m.find() ? Math.hypot(liczba(m.group(1)) - lat, liczba(m.group(2)) - lon) : Double.MAX_VALUE);
        }
        List<String> kolejnosc = new ArrayList<>(idy);
        kolejnosc.sort(Comparator.comparing(odleglosc::get));
        StringBuilder b = new StringBuilder("<ul>");
        for (String id : kolejnosc) {
            b.append("<li><a href=\"wycieczka?id=").append(id).append("\">").append(nazwy.get(id)).append("</a></li>");
        }
        if (kolejnosc.isEmpty()) b.append("<li>Brak wycieczek.</li>");
        return b.append("</ul>").toString();
    }

    private String wyslij(HttpExchange ex) throws IOException {
        byte[] dane = StubServer.body(ex);
        try {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String granica = "--" + ct.substring(ct.indexOf("boundary=") + 9);
            String tekst = new String(dane, StandardCharsets.ISO_8859_1);
            int p = tekst.indexOf(granica), h = tekst.indexOf("\r\n\r\n", p), k = tekst.indexOf("\r\n" + granica, h);
            if (p < 0 || h < 0 || k < 0) throw new IllegalArgumentException();
            byte[] zip = Arrays.copyOfRange(dane, h + 4, k);
            if (pole(info(zip), "name").isEmpty()) return "400;brak opisu wycieczki";
            String id;
            synchronized (this) {
                int n = 1;
                while (new File(katalog, "w" + n + ".zip").exists()) n++;
                id = "w" + n;
                Files.write(new File(katalog, id + ".zip").toPath(), zip);
                wyslane.add(id);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            return "200;http://" + host + "/wycieczki/wycieczka?id=" + id;
        } catch (RuntimeException e) {
            return "400;bledne dane";
        }
    }

    private List<String> wszystkie() {
        List<String> idy = new ArrayList<>();
        File[] pliki = katalog.listFiles();
        if (pliki != null) for (File f : pliki) {
            if (f.getName().endsWith(".zip")) idy.add(f.getName().substring(0, f.getName().length() - 4));
        }
        return idy;
    }

    private File plikWycieczki(String id) {
        if (!id.matches("[A-Za-z0-9_-]+")) return null;
        File f = new File(katalog, id + ".zip");
        return f.isFile() ? f : null;
    }

    private static String info(File zip) {
        try {
            return info(Files.readAllBytes(zip.toPath()));
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** The text of the zip's info.xml (at any depth), "" if none. */
    private static String info(byte[] zip) {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.getName().equals("info.xml") || e.getName().endsWith("/info.xml")) {
                    return new String(z.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }

    private static String pole(String xml, String nazwa) {
        Matcher m = Pattern.compile("<" + nazwa + ">([^<]*)</" + nazwa + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static double liczba(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** sum = md5(userCode + lat + lon + salt) when logged in, md5(lat + lon + email + salt) otherwise. */
    private static boolean zgodnaSuma(Map<String, String> q) {
        String lat = q.getOrDefault("lat", ""), lon = q.getOrDefault("lon", "");
        String dane = q.containsKey("userCode") ? q.get("userCode") + lat + lon : lat + lon + q.getOrDefault("email", "");
        return md5(dane + SOL).equals(q.get("sum"));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
