// Stand-in for the maker's map servers (part of the stub server, see StubServer): the map list XML read by
// pobieranie_map.c_pobierz_Opcje, the package files, and the serial-number lookup wyszukaj_mape_numer.php.
// Everything is built from the folder the server is given:
//   <folder>/mapy/<package>/...        packages of the list /mapy/lista_map.xml
//   <folder>/mapy_stare/<package>/...  packages of the list /mapy/lista_map_starych.xml
// Each package folder holds its files and optionally pakiet.properties (Name, Version, Publisher, Description,
// numery = serial numbers, comma-separated). Files are served from /mapy/pliki/<list folder>/<package>/<file>.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MapyHandler {

    final StubServer server;

    public MapyHandler(StubServer server) {
        this.server = server;
        server.http.createContext("/mapy/", this::mapy);
        server.http.createContext("/wyszukaj_mape_numer.php", this::szukaj);
    }

    void mapy(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/mapy/lista_map.xml"))
            StubServer.send(ex, 200, lista(server, "mapy", "/mapy/pliki/mapy", null));
        else if (path.equals("/mapy/lista_map_starych.xml"))
            StubServer.send(ex, 200, lista(server, "mapy_stare", "/mapy/pliki/mapy_stare", null));
        else if (path.startsWith("/mapy/pliki/"))
            plik(server, ex, path.substring("/mapy/pliki/".length()));
        else
            StubServer.send(ex, 404, "");
    }

    /** Reply: status digit (2 found, 4 unknown serial, 6 bad checksum) and, for 2, the list of that serial's packages. */
    void szukaj(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String sr = q.getOrDefault("sr", "");
        if (!md5("kz" + sr).equals(q.get("md"))) {
            StubServer.send(ex, 200, "6");
            return;
        }
        String xml = lista(server, "mapy", "/mapy/pliki/mapy", sr);
        StubServer.send(ex, 200, xml.contains("<Package>") ? "2" + xml : "4");
    }

    /** List XML in the format the app parses, of the packages in <folder>/<listFolder>; serial != null keeps that serial's packages. */
    static String lista(StubServer server, String listFolder, String filesPath, String serial) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Lista>\n");
        sb.append(" <Path>").append(server.url()).append(filesPath).append("</Path>\n");
        File[] pakiety = new File(server.folder, listFolder).listFiles(File::isDirectory);
        if (pakiety == null) pakiety = new File[0];
        Arrays.sort(pakiety);
        for (File pak : pakiety) {
            Properties p = new Properties();
            File opis = new File(pak, "pakiet.properties");
            if (opis.exists())
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(opis), StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            if (serial != null && !Arrays.asList(p.getProperty("numery", "").split("\\s*,\\s*")).contains(serial))
                continue;
            File[] pliki = pak.listFiles(f -> f.isFile() && !f.getName().equals("pakiet.properties"));
            Arrays.sort(pliki);
            long suma = 0;
            for (File f : pliki) suma += f.length();
            sb.append(" <Package>\n");
            sb.append("  <Name>").append(esc(p.getProperty("Name", pak.getName()))).append("</Name>\n");
            sb.append("  <Description>").append(esc(p.getProperty("Description", ""))).append("</Description>\n");
            sb.append("  <Version>").append(esc(p.getProperty("Version", "1"))).append("</Version>\n");
            sb.append("  <Size>").append(suma).append("</Size>\n");
            sb.append("  <Publisher>").append(esc(p.getProperty("Publisher", ""))).append("</Publisher>\n");
            sb.append("  <PackagePath>/").append(esc(pak.getName())).append("</PackagePath>\n");
            for (File f : pliki)
                sb.append("  <File>\n   <FileName>/").append(esc(f.getName())).append("</FileName>\n   <Size>")
                        .append(f.length()).append("</Size>\n  </File>\n");
            sb.append(" </Package>\n");
        }
        return sb.append("</Lista>\n").toString();
    }

    /** Sends <folder>/<relative> if it lies inside the folder. */
    static void plik(StubServer server, HttpExchange ex, String relative) throws IOException {
        File f = new File(server.folder, relative);
        if (!f.getCanonicalPath().startsWith(server.folder.getCanonicalPath() + File.separator) || !f.isFile()) {
            StubServer.send(ex, 404, "");
            return;
        }
        StubServer.send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
