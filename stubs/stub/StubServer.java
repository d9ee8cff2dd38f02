// Stand-in for the maker's servers, which cannot be had: one small HTTP server on 127.0.0.1 that serves what lies in
// the folder it is given and stores what is sent to it, with no canned answers. Each part of the app registers its
// endpoints in the constructor. The app reaches it through settings only: the URL string resources it reads, or, for
// a host written in the code, the standard http.proxyHost/http.proxyPort properties (absolute-URI requests) or the
// test hosts file (port 80, or 443 with TLS).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class StubServer {

    public final HttpServer http;
    /** The folder it serves from and stores into. */
    public final File folder;

    public StubServer(File folder) throws IOException {
        this(folder, 0);
    }

    /**
     * On a given loopback port: the URL string resources of the app (kamap_lista_map, kamap_lista_wysokosci, ...)
     * name http://127.0.0.1:47305/..., so whatever reads them starts the server on that port (0 = any free port).
     */
    public StubServer(File folder, int port) throws IOException {
        this(folder, port, null);
    }

    /** With tls, it answers HTTPS (for hosts written in the code as https://...) with that context's key. */
    public StubServer(File folder, int port, SSLContext tls) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        http = utworz(port, tls);
        new MapyHandler(this);
        new WysokosciHandler(this);
        new WymianaHandler(this);
        new WycieczkiHandler(this);
        new GraphHandler(this);
        http.start();
    }

    /** A fixed port may still be held by another run on this machine: wait for it up to a minute. */
    private static HttpServer utworz(int port, SSLContext tls) throws IOException {
        for (int proba = 0; ; proba++) {
            try {
                if (tls == null) return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                return https;
            } catch (java.net.BindException e) {
                if (port == 0 || proba >= 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL of this server, e.g. http://127.0.0.1:1234 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Points hosts written in the code at this server (HttpURLConnection honours these properties). */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.stop(0);
    }

    /** Query parameters of a request, decoded. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream o = ex.getResponseBody();
            o.write(data);
        }
        ex.close();
    }

    public static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }
}
