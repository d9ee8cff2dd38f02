// Stand-in for Facebook's Graph photo upload (part of the stub server, see StubServer), which cannot be had:
// POST /v2.4/me/photos as multipart/form-data with a token (Authorization: OAuth <token> or an access_token field).
// Each upload is stored in <folder>/graph/me/photos/<id>/: the file part under its file name and the text fields
// (caption, privacy, ...) in fields.properties, with the token under "token". Answers {"id":"<id>"}; without a
// token or a file part 400, for other methods 405.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class GraphHandler {

    final StubServer server;

    public GraphHandler(StubServer server) {
        this.server = server;
        server.http.createContext("/v2.4/me/photos", this::photos);
    }

    /** The folder the uploads are stored in. */
    public static File photosFolder(StubServer server) {
        return new File(server.folder, "graph/me/photos");
    }

    void photos(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            StubServer.send(ex, 405, "");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            StubServer.send(ex, 400, "{\"error\":{\"message\":\"multipart/form-data expected\"}}");
            return;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged.
        String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);

        Properties fields = new Properties();
        String fileName = null;
        byte[] fileData = null;
        String[] parts = body.split(java.util.regex.Pattern.quote(boundary));
        for (String part : parts) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || part.startsWith("--")) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            String file = attribute(headers, "filename");
            if (file != null) {
                fileName = new File(file).getName();
                fileData = content.getBytes(StandardCharsets.ISO_8859_1);
                fields.setProperty("file." + name, fileName);
            } else if (name != null) {
                fields.setProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("OAuth ") ? auth.substring(6).trim() : fields.getProperty("access_token");
        if (token == null || token.isEmpty() || fileData == null) {
            StubServer.send(ex, 400, "{\"error\":{\"message\":\"" + (fileData == null ? "no file" : "no access token") + "\"}}");
            return;
        }
        fields.setProperty("token", token);

        File folder = photosFolder(server);
        synchronized (this) {
            folder.mkdirs();
            String id = String.valueOf(folder.list().length + 1);
            File dir = new File(folder, id);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                out.write(fileData);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
                fields.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
            }
            StubServer.send(ex, 200, "{\"id\":\"" + id + "\"}");
        }
    }

    private static String attribute(String headers, String key) {
        String k = "; " + key + "=\"";
        int i = headers.indexOf(k);
        if (i < 0 && key.equals("name")) {
            k = " name=\"";
            i = headers.indexOf(k);
        }
        if (i < 0) return null;
        int start = i + k.length();
        return headers.substring(start, headers.indexOf('"', start));
    }
}
