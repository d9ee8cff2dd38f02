/*
 * Two blocking HTTP calls that share one connection setup and one response reader. Each resets its
 * own result pair first, so after a call its fields describe that call only. Any exception, such
 * as a missing file or a timeout, is caught and leaves the flag false.
 */
package dalvenor.kamap.wymiana;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Połączenie z serwerem wymiany plików. uploadFile wysyła plik (POST multipart/form-data, pole "plik"),
 * wyslij pobiera odpowiedź na zapytanie GET. Obie metody blokują i nie rzucają wyjątków: wynik trafia
 * do pól success/response oraz powodzenie/odpowiedz (flaga true tylko przy odpowiedzi HTTP 200).
 */
public class c_Httpwyslij {

    public boolean success = false;
    public String response = "";
    public boolean powodzenie = false;
    public String odpowiedz = "";

    public void uploadFile(String sciezkaPliku, String adres) {
        success = false;
        response = "";
        HttpURLConnection polaczenie = null;
        try {
            File plik = new File(sciezkaPliku);
            // The current time in milliseconds makes the boundary differ between calls.
            String granica = "----kamap" + System.currentTimeMillis();
            polaczenie = otworz(adres);
            polaczenie.setDoOutput(true);
            polaczenie.setRequestMethod("POST");
            polaczenie.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + granica);
            OutputStream out = polaczenie.getOutputStream();
            // Opening boundary and part headers for the single "plik" field; the file bytes follow
            // directly, and the closing boundary below starts with CRLF to end the part.
            out.write(("--" + granica + "\r\nContent-Disposition: form-data; name=\"plik\"; filename=\""
                    + plik.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(plik);
            try {
                kopiuj(in, out);
            } finally {
                in.close();
            }
            out.write(("\r\n--" + granica + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Only 200 counts; e.g. 201 or 404 keeps success false and response empty, and the
            // body is not read.
            if (polaczenie.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response = czytaj(polaczenie);
                // Set after the body is read, so success true always comes with the body in
                // response.
                success = true;
            }
        } catch (Throwable e) {
            success = false;
        } finally {
            if (polaczenie != null) polaczenie.disconnect();
        }
    }

    public void wyslij(String adres) {
        powodzenie = false;
        odpowiedz = "";
        HttpURLConnection polaczenie = null;
        try {
            // A plain GET; the request goes out when getResponseCode is called.
            polaczenie = otworz(adres);
            if (polaczenie.getResponseCode() == HttpURLConnection.HTTP_OK) {
                odpowiedz = czytaj(polaczenie);
                powodzenie = true;
            }
        } catch (Throwable e) {
            powodzenie = false;
        } finally {
            if (polaczenie != null) polaczenie.disconnect();
        }
    }

    private HttpURLConnection otworz(String adres) throws Exception {
        HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres).openConnection();
        // 20 s each for connecting and for reading, and no cached answers.
        polaczenie.setConnectTimeout(20000);
        polaczenie.setReadTimeout(20000);
        polaczenie.setUseCaches(false);
        return polaczenie;
    }

    private String czytaj(HttpURLConnection polaczenie) throws Exception {
        ByteArrayOutputStream bufor = new ByteArrayOutputStream();
        InputStream in = polaczenie.getInputStream();
        try {
            kopiuj(in, bufor);
        } finally {
            in.close();
        }
        // Decoded as UTF-8 whatever charset the server declares.
        return bufor.toString("UTF-8");
    }

    private void kopiuj(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[8192];
        // Loops until read returns -1 at end of stream; neither stream is closed here, the callers
        // do that.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }
}
