// Stand-in for the maker's file-exchange server (http://files.example/upload.php, http://exchange.example/odbierz.php),
// part of the stub server and reached through StubServer.useAsProxy(). upload.php?Typ=&Sum= keeps the sent file under
// <folder>/wymiana/<code>/<typ>_<name> with a new 4-character code and answers "200;<code>"; odbierz.php?Kod=&Suma=
// answers "200;<typ>_<name>|<file content>" for a stored code, "402;...|" for an unknown code and "401;..." for a
// wrong sum. The sums are checked the way the app builds them (MD5 of its salt placeholders plus the values).
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WymianaHandler {

    private static final String ZNAKI = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final File katalog;
    private final SecureRandom los = new SecureRandom();

    public WymianaHandler(StubServer serwer) {
        katalog = new File(serwer.folder, "wymiana");
        serwer.http.createContext("/upload.php", this::upload);
        serwer.http.createContext("/odbierz.php", this::odbierz);
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String typ = q.getOrDefault("Typ", "");
        byte[] dane = StubServer.body(ex);
        String odpowiedz;
        try {
            // The first part of the multipart body: its file name and its content.
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String granica = "--" + ct.substring(ct.indexOf("boundary=") + 9);
            String tekst = new String(dane, StandardCharsets.ISO_8859_1);
            int p = tekst.indexOf(granica), h = tekst.indexOf("\r\n\r\n", p), k = tekst.indexOf("\r\n" + granica, h);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(tekst.substring(p, h));
            if (!typ.matches("[prw]") || p < 0 || k < 0 || !m.find()) throw new IllegalArgumentException();
            String plik = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // The name as the app sums it: base cut to 20 characters, extension kept, lowercased, no spaces.
            String nazwa = plik.substring(0, plik.lastIndexOf("."));
            if (nazwa.length() > 20) nazwa = nazwa.substring(0, 20);
            plik = (nazwa + plik.substring(plik.lastIndexOf("."))).toLowerCase().replace(" ", "");
            if (!md5("SUM_SALT_PLACEHOLDER" + typ + plik).equals(q.get("Sum"))) {
                odpowiedz = "401;bledna suma kontrolna";
            } else {
                odpowiedz = "200;" + zapisz(typ + "_" + plik, java.util.Arrays.copyOfRange(dane, h + 4, k));
            }
        } catch (RuntimeException e) {
            odpowiedz = "400;bledne dane";
        }
        StubServer.send(ex, 200, odpowiedz);
    }

    private synchronized String zapisz(String nazwa, byte[] zawartosc) throws IOException {
        String kod;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append(ZNAKI.charAt(los.nextInt(ZNAKI.length())));
            kod = b.toString();
        } while (new File(katalog, kod).exists());
        File dir = new File(katalog, kod);
        dir.mkdirs();
        Files.write(new File(dir, nazwa).toPath(), zawartosc);
        return kod;
    }

    private void odbierz(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String kod = q.getOrDefault("Kod", "");
        if (!md5("SALT_PLACEHOLDER" + kod).equals(q.get("Suma"))) {
            StubServer.send(ex, 200, "401;bledna suma kontrolna");
            return;
        }
        File[] pliki = kod.matches("[A-Za-z0-9]{4}") ? new File(katalog, kod.toUpperCase()).listFiles() : null;
        if (pliki == null || pliki.length == 0) {
            StubServer.send(ex, 200, "402;nieprawidlowy kod|");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("200;" + pliki[0].getName() + "|").getBytes(StandardCharsets.UTF_8));
        out.write(Files.readAllBytes(pliki[0].toPath()));
        StubServer.send(ex, 200, out.toByteArray());
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
