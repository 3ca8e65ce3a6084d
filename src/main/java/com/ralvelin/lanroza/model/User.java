/*
 * Holds the signed-in account's profile, token and counters in one shared instance returned by
 * getCurrentUser. Server maps are merged into it through fillWithMap, which overwrites only the
 * fields whose key is present and non-null. restartSession posts the stored user_id and
 * access_token, merges the reply through fillWithMap, copies the new id and token into AppConfig2
 * and sends a local broadcast. logined reads user_id to decide whether someone is signed in, and
 * logout clears the profile and closes the XMPP connection.
 */
package com.ralvelin.lanroza.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.xmpp.XmppConnection;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Map;

public class User {

    /**
     * Kept as a string; logined treats the account as signed in only when this parses to a
     * positive int.
     */
    private String user_id;
    private String fullname;
    private String nickname;
    private String gender;
    private String avatar;
    /**
     * Sent with user_id by restartSession and replaced by the token in its reply.
     */
    private String access_token;
    /**
     * msg_count and noti_count are never read from the server map; they change only through their
     * setters and are zeroed by logout.
     */
    private int msg_count;
    private int noti_count;
    private int gm;
    /**
     * Filled from the map's numeric level value, truncated toward zero, so 3.7 becomes 3.
     */
    private int level;
    private String score;
    private String expires_in;
    private int is_vip;
    private int gems;
    private int user_action;
    /**
     * Parsed with Gson from the map's mq entry; a missing entry keeps the previous object, and
     * logout does not clear it.
     */
    private Amqp mq;
    private int rewards;
    private int card_count;
    private int is_reviewer;
    private String block_end;

    private int cardlikes;
    private int drafts;
    private int gp_count;

    /**
     * Set from the bind_phone key in the map; logout does not reset it.
     */
    private int bind_phone;

    /**
     * Created lazily by getCurrentUser and shared by every caller; logout empties this object
     * rather than replacing it.
     */
    private static User sUserInstance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * changes made by fillWithMap or logout are seen by all callers.
     */
    public static User getCurrentUser() {
        if(sUserInstance == null) {
            sUserInstance = new User();
        }
        return sUserInstance;
    }

    /**
     * Merges a server map into this object: a key that is missing or maps to null leaves its field
     * unchanged, so a partial map such as {nickname: "A"} updates only nickname. String fields
     * take the value's toString(), and int fields parse that text with Integer.parseInt.
     */
    public void fillWithMap(Map<String, Object> map) {
        String user_id1 = ((map.get("user_id") == null) ? null : map.get("user_id").toString());
        if(user_id1 != null) {
            this.user_id = user_id1;
        }

        String fullname1 = ((map.get("fullname") == null) ? null : map.get("fullname").toString());
        if(fullname1 != null) {
            this.fullname = fullname1;
        }

        String nickname1 = ((map.get("nickname") == null) ? null : map.get("nickname").toString());
        if(nickname1 != null)  {
            this.nickname = nickname1;
        }

        String gender1 = ((map.get("gender") == null) ? null : map.get("gender").toString());
        if(gender1 != null) {
            this.gender = gender1;
        }

        String avatar1 = ((map.get("avatar") == null) ? null : map.get("avatar").toString());
        if(avatar1 != null) {
            this.avatar = avatar1;
        }

        String access_token1 = ((map.get("access_token") == null) ? null : map.get("access_token").toString());
        if(access_token1 != null) {
            this.access_token = access_token1;
        }

        String gm1 = ((map.get("gm") == null) ? null : map.get("gm").toString());
        if(gm1 != null) {
            this.gm = Integer.parseInt(gm1);
        }
        // level is the only field read as a Double, and a missing level sets it to 0 instead of
        // keeping the old value.
        double level1 = ((Double) (map.get("level") == null ? 0.0 : (Double) map.get("level")));
        try {
            this.level = (int) level1;
        } catch (Exception e) {
            this.level = 0;
            e.printStackTrace();
        }

        String score1 = ((map.get("score") == null) ? null : map.get("score").toString());
        if(score1 != null) {
            this.score = score1;
        }

        String expires_in1 = ((map.get("expires_in") == null) ? null : map.get("expires_in").toString());
        if(expires_in1 != null) {
            this.expires_in = expires_in1;
        }

        String is_vip1 = ((map.get("is_vip") == null) ? null : map.get("is_vip").toString());
        if(is_vip1 != null) {
            this.is_vip = Integer.parseInt(is_vip1);
        }
        String gems1 = ((map.get("gems") == null) ? null : map.get("gems").toString());
        if(gems1 != null) {
            this.gems = Integer.parseInt(gems1);
        }
        String user_action1 = ((map.get("user_action") == null) ? null : map.get("user_action").toString());
        if(user_action1 != null) {
            this.user_action = Integer.parseInt(user_action1);
        }
        // The mq value is turned back into text with toString() and parsed by Gson into an Amqp;
        // when the key is absent mq1 stays null and the current mq is kept.
        Amqp mq1;
        if (map.get("mq") != null) {
            Type amqpType = new TypeToken<Amqp>(){}.getType();
            mq1 = new Gson().fromJson(map.get("mq").toString(), amqpType);
        } else {
            mq1 = null;
        }
        if(mq1 != null) {
            this.mq = mq1;
        }
        String rewards1 = ((map.get("rewards") == null) ? null : map.get("rewards").toString());
        if(rewards1 != null) {
            this.rewards = Integer.parseInt(rewards1);
        }
        String card_count1 = ((map.get("card_count") == null) ? null : map.get("card_count").toString());
        if(card_count1 != null) {
            this.card_count = Integer.parseInt(card_count1);
        }
        String is_reviewer1 = ((map.get("is_reviewer") == null) ? null : map.get("is_reviewer").toString());
        if (is_reviewer1 != null) {
            this.is_reviewer = Integer.parseInt(is_reviewer1);
        }
        String block_end1 = ((map.get("block_end") == null) ? null : map.get("block_end").toString());
        if (block_end1 != null) {
            this.block_end = block_end1;
        }
        String like_count = ((map.get("cardlikes") == null) ? null : map.get("cardlikes").toString());
        if (like_count != null) {
            this.cardlikes = Integer.parseInt(like_count);
        }
        String draft_count = ((map.get("drafts") == null) ? null : map.get("drafts").toString());
        if (draft_count != null) {
            this.drafts = Integer.parseInt(draft_count);
        }
        String gp_count = ((map.get("gp_count") == null) ? null : map.get("gp_count").toString());
        if (gp_count != null) {
            this.gp_count = Integer.parseInt(gp_count);
        }

        String bind_phone = ((map.get("bind_phone") == null) ? null : map.get("bind_phone").toString());
        if (bind_phone != null) {
            this.bind_phone = Integer.parseInt(bind_phone);
        }
    }

    public String getAccess_token() {
        return this.access_token;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public int getBind_phone() {
        return bind_phone;
    }

    public String getBlock_end() {
        return block_end;
    }

    public int getCard_count() {
        return card_count;
    }

    public int getCardlikes() {
        return cardlikes;
    }

    public int getDrafts() {
        return drafts;
    }

    public String getExpires_in() {
        return this.expires_in;
    }

    public String getFullname() {
        return this.fullname;
    }

    public int getGems() {
        return gems;
    }

    public int getGm() {
        return gm;
    }

    public int getGp_count() {
        return gp_count;
    }

    public int getIs_reviewer() {
        return is_reviewer;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public int getLevel() {
        return level;
    }

    public Amqp getMq() {
        return mq;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getGender() {
        return this.gender;
    }

    public int getNoti_count() {
        return noti_count;
    }

    public int getRewards() {
        return rewards;
    }

    public String getScore() {
        return score;
    }

    public int getUser_action() {
        return user_action;
    }

    public String getUser_id() {
        return this.user_id;
    }

    /**
     * Returns true only when user_id is non-blank and parses to an int above zero; for example
     * "42" gives true, while "0", "-5" or a non-numeric id gives false, the parse exception being
     * caught and printed.
     */
    public boolean logined() {
        try {
            if (this.user_id != null && !AppUtils.isBlank(this.user_id) && Integer.parseInt(this.user_id) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Zeroes the int counters and nulls the string profile fields through their setters, then
     * closes the XMPP connection; mq and bind_phone keep their values, and the shared instance
     * itself stays in place.
     */
    public void logout() {
        msg_count = 0;
        noti_count = 0;
        gm = 0;
        level = 0;
        is_vip = 0;
        gems = 0;
        user_action = 0;
        rewards = 0;
        card_count = 0;
        this.is_reviewer = 0;
        cardlikes = 0;
        drafts = 0;
        gp_count = 0;

        this.setUser_id(null);
        this.setFullname(null);
        this.setGender(null);
        this.setAvatar(null);
        this.setAccess_token(null);
        this.setNickname(null);
        this.setScore(null);
        this.setExpires_in(null);
        this.setBlock_end(null);

        // Runs after the fields are cleared, through the XmppConnection singleton.
        XmppConnection.getInstance().closeConnection();
    }

    /**
     * 更新session
     */
    public void restartSession(final Context context) {
        // Does nothing when user_id is null or empty; otherwise posts user_id and access_token as
        // form fields to the URL that TextHelper.wrap builds from "user_session".
        if (!TextUtils.isEmpty(user_id)) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", user_id);
            builder.add("access_token", access_token);
            FormBody formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(TextHelper.wrap("user_session"));
            requestBuilder.post(formBody);
            Request request = requestBuilder.build();
            // enqueue runs the request asynchronously, so the callback runs on an OkHttp worker
            // thread and this method returns before the session is refreshed.
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            Callback callback = new Callback() {
                // Network failures are ignored, and the stored fields stay as they were.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only an HTTP 200 reply is parsed; any other status closes the response and
                    // leaves the fields unchanged.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        try {
                            // The reply is read as a JSONResult whose data is a string-keyed map,
                            // the same shape that fillWithMap takes.
                            Type type = new TypeToken<JSONResult<Map<String, Object>>>(){}.getType();
                            String json = response.body().string();
                            // the body carries the access token, so it is not logged
                            Log.d("User", "onResponse");
                            Gson gson = new Gson();
                            JSONResult<Map<String, Object>> result = gson.fromJson(json, type);
                            // A reply without data changes nothing and sends no broadcast.
                            if (result != null && result.data != null) {
                                // fillWithMap runs before the AppConfig2 copies, so this object
                                // and AppConfig2 hold the same id and token by the time receivers
                                // get the broadcast.
                                fillWithMap(result.data);
                                AppConfig2.userId = result.data.get("user_id").toString();
                                AppConfig2.accessToken = result.data.get("access_token").toString();
                                if (context != null) {
                                    Intent intent = new Intent();
                                    // Receivers registered with LocalBroadcastManager for this
                                    // action learn that the session was refreshed; with a null
                                    // context the fields are still updated, but no broadcast is
                                    // sent.
                                    intent.setAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }
                        } catch (JsonParseException e) {
                            // A body that Gson cannot parse is only printed; no field changes and
                            // no broadcast goes out.
                            e.printStackTrace();
                        }
                    } else {
                        response.close();
                    }
                }
            };
            call.enqueue(callback);
        }
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBind_phone(int bind_phone) {
        this.bind_phone = bind_phone;
    }

    public void setBlock_end(String block_end) {
        this.block_end = block_end;
    }

    public void setCard_count(int card_count) {
        this.card_count = card_count;
    }

    public void setCardlikes(int cardlikes) {
        this.cardlikes = cardlikes;
    }

    public void setDrafts(int drafts) {
        this.drafts = drafts;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setGems(int gems) {
        this.gems = gems;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGm(int gm) {
        this.gm = gm;
    }

    public void setGp_count(int gp_count) {
        this.gp_count = gp_count;
    }

    public void setIs_reviewer(int is_reviewer) {
        this.is_reviewer = is_reviewer;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMq(Amqp mq) {
        this.mq = mq;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNoti_count(int noti_count) {
        this.noti_count = noti_count;
    }

    public void setRewards(int rewards) {
        this.rewards = rewards;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setUser_action(int user_action) {
        this.user_action = user_action;
    }

    /**
     * An id that is non-numeric or not above zero makes logined return false.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
