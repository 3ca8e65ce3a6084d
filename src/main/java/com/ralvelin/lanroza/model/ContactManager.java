package com.ralvelin.lanroza.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;
import cn.zalnera.RequestFactory;

import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The conversations of the signed-in user (table Contact): the user's nickname and avatar, last text, last
 * time and unread count.
 */
public class ContactManager {

    private static ContactManager instance;
    private DatabaseHelper contactStore;

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    private DatabaseHelper store(Context context) {
        if (contactStore == null) {
            contactStore = new DatabaseHelper(context.getApplicationContext(), AppConfig2.dbName, null, 1, AppConfig2.getContactTableName());
            contactStore.createTables();
        }
        return contactStore;
    }

    /**
     * mode "receive" counts one more unread message, "send" keeps the count, "read" clears it;
     * text and time are kept when null.
     */
    public synchronized void editContact(Context context, String uid, String lastText, Long time, String mode) {
        Map<String, Object> row = new HashMap<>();
        row.put("user_id", uid);
        List<Map<String, Object>> rows = store(context).selectTwoFields(row, "user_id", null);
        int unread = rows.isEmpty() ? 0 : Integer.parseInt(String.valueOf(rows.get(0).get("unread_count")));
        if ("receive".equals(mode)) {
            unread++;
        } else if ("read".equals(mode)) {
            unread = 0;
        }
        row.put("unread_count", unread);
        if (lastText != null) {
            row.put("last_text", lastText);
        }
        if (time != null) {
            row.put("last_time", time);
        }
        if (rows.isEmpty()) {
            store(context).insertRow(row);
        } else {
            store(context).updateRow(row, "user_id");
        }
        if ((rows.isEmpty() || rows.get(0).get("nickname") == null) && !AppConfig2.SERVER_UID.equals(uid)) {
            lookUp(context.getApplicationContext(), uid);
        }
        notifyUnread(context);
    }

    private void notifyUnread(Context context) {
        Intent intent = new Intent("com.ralvelin.lanroza.CONTACT_UNREAD");
        intent.putExtra("unread_count", getUnread_cnt(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Looks the user up (contacts_basic_info) and keeps the nickname and avatar that the conversation list shows. */
    private void lookUp(final Context context, final String uid) {
        FormBody form = new FormBody.Builder().add("user_id", AppConfig2.userId).add("access_token", AppConfig2.accessToken)
                .add("uids", uid).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), form, "contacts_basic_info"))
                .enqueue(new RequestCallback(new ResultListener() {
                    @Override
                    public void onReqSuccess(Object result) {
                        JSONResult<List<Contact>> jr = (JSONResult<List<Contact>>) RequestFactory.parseJson((String) result,
                                new TypeToken<JSONResult<List<Contact>>>() { }.getType());
                        if (jr != null && jr.code == 0 && jr.data != null && !jr.data.isEmpty()) {
                            synchronized (ContactManager.this) {
                                Map<String, Object> row = new HashMap<>();
                                row.put("user_id", uid);
                                row.put("nickname", jr.data.get(0).nickname == null ? "" : jr.data.get(0).nickname);
                                row.put("avatar", jr.data.get(0).avatar == null ? "" : jr.data.get(0).avatar);
                                store(context).updateRow(row, "user_id");
                            }
                            notifyUnread(context);
                        }
                    }

                    @Override
                    public void onReqFailed(Object msg) {
                    }
                }));
    }

    public void editUnRead(Context context, String uid) {
        editContact(context, uid, null, null, "read");
    }

    /** All unread messages. */
    public synchronized int getUnread_cnt(Context context) {
        int count = 0;
        for (Map<String, Object> row : store(context).selectTwoFields(new HashMap<String, Object>(), null, null)) {
            count += Integer.parseInt(String.valueOf(row.get("unread_count")));
        }
        return count;
    }

    /** The conversations, newest first. */
    public synchronized List<Map<String, Object>> getContacts(Context context) {
        return store(context).selectSearch(new HashMap<String, Object>(), null, null, "last_time", 1);
    }

    /** Forgets the store, as the next user has a database of their own. */
    public synchronized void close() {
        contactStore = null;
    }
}
