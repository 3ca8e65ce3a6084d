// Stands in for the app's backend: the shared in-memory state (users, tokens, seed content, stored files).
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

public final class State {
    /** Read-only content (languages, courses, ...) from seed.json. */
    public final JsonObject seed;
    public final Map<Integer, Account> users = new LinkedHashMap<>();
    public final Path filesDir;
    public final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Object> buckets = new HashMap<>();
    private int nextUserId = 1001, nextFile = 1;
    String filesBase;

    State() throws IOException {
        filesDir = Files.createTempDirectory("localserver");
        InputStream in = State.class.getResourceAsStream("seed.json");
        Path file = Paths.get("stubs", "localserver", "seed.json");
        if (in == null) in = Files.newInputStream(file);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    public Account addUser() {
        Account a = new Account();
        a.id = nextUserId++;
        users.put(a.id, a);
        return a;
    }

    /** The user with this id (digits), or null. */
    public Account user(String id) {
        return id != null && id.matches("[0-9]{1,9}") ? users.get(Integer.parseInt(id)) : null;
    }

    public Account findByPhone(String phone) {
        for (Account a : users.values()) {
            if (phone != null && phone.equals(a.phone)) return a;
        }
        return null;
    }

    /** A new random hex string (tokens, sms tokens). */
    public String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    /** The bytes in lower-case hex. */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The next number (from 1) of this counter ("card_id", "album_id", ...). */
    public int next(String counter) {
        return this.<Map<String, Integer>>bucket("counters", HashMap::new).merge(counter, 1, Integer::sum);
    }

    /** The item of the seed list whose key has this value, or null. */
    public JsonObject seedItem(String list, String key, String value) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Issues an access token for the user; it stays valid until dropTokens. It is also the chat password. */
    public String issueToken(Account a) {
        String t = newToken();
        tokens.put(t, a.id);
        ChatServer.account(a.id, t);
        return t;
    }

    public void dropTokens(Account a) {
        tokens.values().removeIf(id -> id == a.id);
    }

    /** The user whose user_id and access_token fields the request carries, or null. */
    public Account auth(Req r) {
        Integer id = tokens.get(r.p("access_token", ""));
        return id != null && String.valueOf(id).equals(r.p("user_id")) ? users.get(id) : null;
    }

    /** A group's own state, made on first use: {@code st.bucket("cards", ArrayList::new)}. */
    @SuppressWarnings("unchecked")
    public <T> T bucket(String key, Supplier<T> init) {
        return (T) buckets.computeIfAbsent(key, k -> init.get());
    }

    /** Stores bytes under the server's folder and returns the stored name (served at fileUrl(name)). */
    public String storeFile(String filename, byte[] bytes) {
        String name = (nextFile++) + "-" + (filename == null ? "file" : filename.replaceAll("[^A-Za-z0-9._-]", "_"));
        try {
            Files.write(filesDir.resolve(name), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    public String fileUrl(String name) {
        return filesBase + name;
    }

    /** A JPEG of the image scaled to w x h, stored; its url. */
    public String thumb(BufferedImage image, int w, int h) throws IOException {
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return fileUrl(storeFile("thumb.jpg", out.toByteArray()));
    }
}
