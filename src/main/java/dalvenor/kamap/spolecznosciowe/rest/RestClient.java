/*
 * Builds one multipart request per postForm call on an HttpURLConnection: headers first, then each
 * parameter as its own part streamed straight to the connection, then the closing boundary, and
 * only then reads the status and body. The connection is disconnected in every case, including
 * when a part cannot be written or the status is rejected. write encodes text as UTF-8 and copy
 * moves raw bytes, for both the request and the answer.
 */
package dalvenor.kamap.spolecznosciowe.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * A small REST client for one host. postForm sends a multipart/form-data POST and throws on any
 * failure (no connection, a non-2xx answer, an unknown parameter), so a call that returns has
 * succeeded.
 */
public class RestClient {

    /**
     * Applied to both connecting and reading, so a stalled server fails the call after 30 s
     * instead of hanging.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final String CRLF = "\r\n";

    private final String host;

    public RestClient(String host) {
        this.host = host;
    }

    /**
     * Posts each FileRequestParameter as a file part and each StringRequestParameter as a text
     * part, in list order; the token goes in the Authorization header. Returns the answer's body.
     */
    public String postForm(String path, String oAuthToken, List params) throws IOException {
        // A random UUID without dashes makes it very unlikely that the boundary occurs inside a
        // photo's bytes, which would cut the part short.
        String boundary = "----KamapFormBoundary" + UUID.randomUUID().toString().replace("-", "");
        // host and path are joined as they are, with no slash added between them.
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // 0 picks the default chunk size; the body goes out in chunks instead of being
            // buffered whole, so large photos need not fit in memory.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (oAuthToken != null) {
                connection.setRequestProperty("Authorization", "OAuth " + oAuthToken);
            }

            OutputStream out = connection.getOutputStream();
            for (Object param : params) {
                write(out, "--" + boundary + CRLF);
                if (param instanceof FileRequestParameter) {
                    FileRequestParameter fileParam = (FileRequestParameter) param;
                    File file = fileParam.getFile();
                    // Guessed from the file name's extension, e.g. "IMG_1.jpg" gives image/jpeg;
                    // an unknown extension falls back to application/octet-stream below.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, "Content-Disposition: form-data; name=\"" + fileParam.getFieldName()
                            + "\"; filename=\"" + file.getName() + "\"" + CRLF);
                    write(out, "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                } else if (param instanceof StringRequestParameter) {
                    StringRequestParameter stringParam = (StringRequestParameter) param;
                    write(out, "Content-Disposition: form-data; name=\"" + stringParam.getName() + "\"" + CRLF);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
                    write(out, stringParam.getValue());
                } else {
                    // Thrown in the middle of the body, after earlier parts are sent; the finally
                    // block still disconnects.
                    throw new IllegalArgumentException("Unknown form parameter: " + param);
                }
                write(out, CRLF);
            }
            write(out, "--" + boundary + "--" + CRLF);
            // Closing the output ends the request before getResponseCode waits for the answer.
            out.close();

            int status = connection.getResponseCode();
            // Any status outside 200 to 299, e.g. 404 or 500, becomes an IOException naming the
            // status and URL, and the body is not read.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + host + path);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
