package cn.zalnera;

import com.lanroza.utils.ValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;

/**
 * The one store of the app's settings and session state.
 */
public class AppConfig2 {

    // Server addresses: this machine unless the start or a test sets them.
    public static String serverUrl = "http://127.0.0.1:8080/api/";
    public static String xmppHost = "127.0.0.1";
    public static String xmppDomain = "localhost";
    // The PEM certificate the chat connection trusts instead of the system ones ("" = the system ones).
    public static String xmppTrustCert = "";
    // Where chat photos and voice messages are uploaded.
    public static String chatUploadUrl = "http://127.0.0.1:8080/api/chat_upload";
    // The outside translation source DocumentActivity opens for a word (type "trans").
    public static String translateUrl = "http://127.0.0.1:8080/api/translate";
    // The WeChat sign-in servers' sns API (WXEntryActivity): a stand-in on this machine.
    public static String wxApiUrl = "http://127.0.0.1:8080/api/sns/";
    // The speech recogniser's OAuth token service (the local server stands in for it).
    public static String speechTokenUrl = "http://127.0.0.1:8080/api/oauth/2.0/token";

    // Session. Strings start empty: okhttp refuses a null form value.
    public static String userId = "";
    public static String accessToken = "";
    public static String userPhone = "";
    public static int userLevel;
    public static int loginType;
    public static long loginTime;
    // The per-user database, "user_<id>.db".
    public static String dbName = "";
    public static String appVersion = "";
    public static long lastCardLikeTime;
    public static int unreadCount;

    // Local folders, each ending with "/"; set at start-up.
    public static String audioPath = "";
    public static String photoDir = "";
    public static final String AUDIO_DIR = "record";
    public static final String AUDIO_PATH = "split/";
    // Prefix that turns a local path into an image URL.
    public static final String photoBaseUrl = "file://";

    public static final MediaType mediaType = MediaType.parse("application/octet-stream");

    // Preferences.
    public static final String prefsPrefix = "lanroza";
    public static final String prefsSuffix = "course";
    public static final String speedKey = "speed";
    public static final String localVersionKey = "local_version";
    public static final String tokenPrefsName = "speech_token";
    public static final String tokenKey = "access_token";
    public static final String tokenExpireKey = "expires_time";

    // Keys of outside services; the stand-ins need no real ones.
    public static final String pushApiKey = "";
    public static final String speechApiKey = "";
    public static final String speechSecretKey = "";
    public static final String SIGN_SALT = "lanroza";
    // The system account whose messages are notifications.
    public static final String SERVER_UID = "1";

    // What a payment was for (User.user_action).
    public static final int ACTION_COURSE = 1;
    public static final int ACTION_VIP = 2;
    public static final int ACTION_GEMS = 3;
    public static final int ACTION_VIP_COURSE = 4;

    // Lists handed between screens.
    public static List<String> pendingPaths = new ArrayList<>();
    public static List<String> explainedWords = new ArrayList<>();

    private static ValueHolder table(String name, String... columns) {
        ValueHolder holder = new ValueHolder();
        holder.text = name;
        holder.items = new ArrayList<>(Arrays.asList(columns));
        return holder;
    }

    public static ValueHolder getTableSchema() {
        return table("Course", "course_id", "category_id", "sort", "lang", "level", "name", "name_alias", "cover",
                "cname", "nickname", "remark", "start_time", "upload", "last_play", "total", "vmode", "paid", "is_vip", "editor");
    }

    public static ValueHolder getLessonTableDef() {
        return table("Lesson", "lesson_id", "course_id", "lang", "size", "duration", "showtime", "audio", "title", "upload",
                "break_time", "cached", "need_backup", "locked", "synch_time", "rate", "guide_audio", "guide_text");
    }

    public static ValueHolder getContentTableDef() {
        return table("Sentence", "sentence_id", "lesson_id", "lang", "content", "trans_cn", "start", "end", "finished",
                "upload", "visible_words", "one_words", "error_indices", "update_time", "record_audio");
    }

    public static ValueHolder getWordTableDef() {
        return table("Word", "text", "lang", "update_time", "type", "upload", "another");
    }

    public static ValueHolder getBackupTableDef() {
        return table("Backup", "sentence_id", "lesson_id", "backed", "btime");
    }

    public static ValueHolder getMessageTableName() {
        return table("Message", "from_uid", "to_uid", "thread", "body", "media", "state", "viewed", "timeline");
    }

    public static ValueHolder getNotificationTableDef() {
        return table("Notification", "nid", "content", "obj_id", "obj_type", "obj_title", "obj_desc", "isread", "timeline");
    }

    public static ValueHolder getContactTableName() {
        return table("Contact", "user_id", "nickname", "avatar", "unread_count", "last_text", "last_time");
    }
}
