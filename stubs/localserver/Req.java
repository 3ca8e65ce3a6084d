// Stands in for the app's backend: a parsed request (form fields and uploaded files of a url-encoded or multipart body).
package localserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Req {
    /** A file part, already stored under the server's folder and served at {@code url}. */
    public static final class Upload {
        public final String filename, contentType, name, url;
        public final byte[] bytes;

        Upload(String filename, String contentType, String name, String url, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType;
            this.name = name;
            this.url = url;
            this.bytes = bytes;
        }
    }

    public final String endpoint;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();

    Req(String endpoint) {
        this.endpoint = endpoint;
    }

    /** The field's value, or null when it was not sent. */
    public String p(String name) {
        return fields.get(name);
    }

    public String p(String name, String fallback) {
        String v = fields.get(name);
        return v == null ? fallback : v;
    }

    /** True when the field was sent and is not blank. */
    public boolean has(String name) {
        String v = fields.get(name);
        return v != null && !v.trim().isEmpty();
    }

    public Upload file(String name) {
        return files.get(name);
    }

    static Req parse(String endpoint, String query, String contentType, byte[] body, State state) {
        Req r = new Req(endpoint);
        r.urlEncoded(query);
        String type = contentType == null ? "" : contentType.toLowerCase();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
        if (type.startsWith("multipart/") && boundary.find()) {
            r.multipart(body, boundary.group(1), state);
        } else {
            r.urlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private void urlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Parts are "--boundary CRLF headers CRLF CRLF content CRLF", closed by "--boundary--". */
    private void multipart(byte[] b, String boundary, State state) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(b, delim, start);
            int headers = indexOf(b, headEnd, start);
            if (next < 0 || headers < 0 || headers > next) break;
            String head = new String(b, start, headers - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headers + headEnd.length, next);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name != null && filename == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null && !(filename.isEmpty() && content.length == 0)) {
                Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(head);
                String stored = state.storeFile(filename, content);
                files.put(name, new Upload(filename, ct.find() ? ct.group(1) : null, stored, state.fileUrl(stored), content));
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (b[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
