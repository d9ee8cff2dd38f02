/*
 * Posts multipart forms with RestClient to a local StubServer whose GraphHandler answers with an
 * id and stores the upload under photosFolder(server): the first one in folder "1", holding the
 * file bytes and a fields.properties with the text fields, the token and each file part's name.
 * One test checks that all of these arrive unchanged, including non-ASCII text and a JSON-like
 * value. The other checks that a refused request, a port with no listener and a missing file each
 * throw IOException, and that none of them leaves anything stored.
 */
package dalvenor.kamap.spolecznosciowe;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import dalvenor.kamap.spolecznosciowe.rest.FileRequestParameter;
import dalvenor.kamap.spolecznosciowe.rest.RestClient;
import dalvenor.kamap.spolecznosciowe.rest.StringRequestParameter;
import stub.GraphHandler;
import stub.StubServer;

/** RestClient's multipart POST as the graph stand-in reads it, and its "throws on any failure" rule. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    StubServer server;
    File zdjecie;

    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        server = new StubServer(new File(dir, "stub"));
        // A generated 40 x 30 JPEG in the cache directory serves as the upload.
        zdjecie = Spolecznosciowe.jpeg(new File(dir, "Tatry.jpg"), 40, 30, 0xAA2211);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void czesciFormularzaDochodzaBezZmian() throws Exception {
        List params = Arrays.asList(new FileRequestParameter("source", zdjecie),
                new StringRequestParameter("caption", "Zażółć gęślą jaźń"),
                new StringRequestParameter("privacy", "{\"value\": \"SELF\"}"));
        String odpowiedz = new RestClient(server.url()).postForm("/v2.4/me/photos", "abc123", params);

        // The answer is the id of the first stored upload, which also names its folder.
        assertEquals("{\"id\":\"1\"}", odpowiedz);
        File zapisane = new File(GraphHandler.photosFolder(server), "1");
        // The bytes match exactly and the original file name is kept.
        assertArrayEquals(Files.readAllBytes(zdjecie.toPath()), Files.readAllBytes(new File(zapisane, "Tatry.jpg").toPath()));
        Properties pola = new Properties();
        // Read as UTF-8 explicitly, because Properties.load on a bare InputStream decodes
        // ISO-8859-1 and would garble the Polish characters.
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(zapisane, "fields.properties")), StandardCharsets.UTF_8)) {
            pola.load(r);
        }
        assertEquals("Zażółć gęślą jaźń", pola.getProperty("caption"));
        assertEquals("{\"value\": \"SELF\"}", pola.getProperty("privacy"));
        assertEquals("abc123", pola.getProperty("token"));
        // "file.source" links the form part name to the uploaded file's name.
        assertEquals("Tatry.jpg", pola.getProperty("file.source"));
    }

    @Test
    public void kazdaPorazkaToWyjatek() throws Exception {
        List params = Arrays.asList(new FileRequestParameter("source", zdjecie));
        // refused by the server (no token): a non-2xx answer
        try {
            // A null token makes the stub answer 400, and the client turns that into an
            // IOException whose message begins with the status.
            new RestClient(server.url()).postForm("/v2.4/me/photos", null, params);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 400"));
        }
        // nobody listening
        int wolny;
        // The port is taken from a socket that is closed at once, so nothing listens on it when
        // the client connects.
        try (ServerSocket s = new ServerSocket(0)) {
            wolny = s.getLocalPort();
        }
        try {
            new RestClient("http://127.0.0.1:" + wolny).postForm("/v2.4/me/photos", "t", params);
            fail();
        } catch (IOException expected) {
        }
        // a file that is gone
        try {
            new RestClient(server.url()).postForm("/v2.4/me/photos", "t",
                    Arrays.asList(new FileRequestParameter("source", new File(zdjecie.getParent(), "brak.jpg"))));
            fail();
        } catch (IOException expected) {
        }
        // File.list returns null when the folder does not exist, so none of the three failures
        // stored an upload.
        assertNull(GraphHandler.photosFolder(server).list());
    }
}
