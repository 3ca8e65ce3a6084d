/*
 * Shows one album of voice cards: a list header with cover, title and voice and follower counts,
 * then a pull-to-refresh list of the album's cards, with actions that depend on whether the
 * current user owns the album. onCreate reads the album id, registers a local receiver for
 * EDIT_ALBUM and CARD_DEL, wires the list and calls loadAlbum(1); that call posts
 * card_album_detail, fills the header, picks owner or visitor controls and then chains
 * loadAlbumCards("") for the first page. Later reloads from the receiver pass 0, so they refresh
 * only the header. The album, favFlag and chatUids fields are shared state set by these responses
 * and read by the click handlers, so the clicks that read album assume the detail request has
 * already succeeded. Most requests reuse the requestBody and request fields to build their calls.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.card.CardAdapter;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zalnera.SpannableBuilder;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {
    ImageButton backButton;
    Button editButton;
    Button actionButton;
    TextView toolbarTitle;

    View topBar;
    private ImageView coverImage;
    private TextView albumTitle;
    private TextView countText;
    private TextView favoriteButton;
    private TextView chatButton;
    /**
     * The value sent as "flag" to card_album_addfavorite: "0" when the album's fav_flag parses
     * above zero, otherwise "1"; each successful toggle flips it between the two.
     */
    private String favFlag;

    private PullToRefreshListView pullListView;
    private LinearLayout headerView;
    LinearLayout footerView;
    private View headerLoadingView;
    private View progressView;
    RequestBody requestBody;
    Request request;

    ListView listView;
    CardAdapter adapter;
    boolean loading;
    boolean pending = false;
    /**
     * The minTime parameter of loadAlbumCards shadows this field, so the shown code never changes
     * it from the empty string.
     */
    String minTime = "";

    String albumId;
    CardAlbum album;
    List<UserVoiceCard> cards = new ArrayList<>();
    int pageSize = 20;

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only updateChatFlag assigns this, and only to 1, so once chat is enabled it stays enabled
     * for the life of the screen.
     */
    private int chatEnabled;
    /**
     * Per-user preferences file, e.g. user id "42" gives the file "42_card_info_save"; chatUids
     * holds its "card_chat_uids" entry, a comma-separated list of uids.
     */
    private SharedPreferences prefs;
    private String chatUids = "";

    /**
     * Setup order matters: the receiver is registered before any request is sent, and the header
     * and footer are added before setAdapter, so the list is complete when the first response
     * arrives.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        albumId = getIntent().getStringExtra("album_id");

        // Naming the file by the user id keeps one user's cached chat uids from being read for
        // another user on the same device.
        prefs = getSharedPreferences(cn.zalnera.AppConfig2.userId + "_" + "card_info_save", Context.MODE_PRIVATE);
        chatUids = prefs.getString("card_chat_uids", "");

        // Both actions end in onSessionRestart, which reloads the album detail without refetching
        // the card list.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.EDIT_ALBUM");
        filter.addAction("com.ralvelin.lanroza.CARD_DEL");
        broadcastManager.registerReceiver(receiver, filter);

        backButton = (ImageButton) findViewById(R.id.actionbar_menu_button);
        backButton.setImageResource(R.drawable.icon_back_w);
        backButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.actionbar_menu_edit);
        editButton.setText(R.string.edit);
        editButton.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        actionButton = (Button) findViewById(R.id.actionbar_menu_delete);
        // Left blank until the detail response decides between the delete label for owners and a
        // favorite label for visitors.
        actionButton.setText("");
        actionButton.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        editButton.setTextSize(16);
        actionButton.setTextSize(16);

        progressView = findViewById(R.id.v_loading);
        progressView.setVisibility(View.GONE);

        topBar = findViewById(R.id.top_bar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.getPaint().setFakeBoldText(true);

        chatButton = (TextView) findViewById(R.id.tv_msg);
        chatButton.setOnClickListener(this);

        pullListView = (PullToRefreshListView) findViewById(R.id.ptr_main);
        listView = this.pullListView.getRefreshableView();
        // Inflating with listView as parent but without attaching gives the header and footer list
        // layout params; the ListView itself adds them below.
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.listview_header_cardalbum, listView, false);
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_clicklayout, listView, false);

        coverImage = (ImageView) headerView.findViewById(R.id.iv_cover);
        albumTitle = (TextView) headerView.findViewById(R.id.tv_title);
        albumTitle.getPaint().setFakeBoldText(true);
        countText = (TextView) headerView.findViewById(R.id.tv_count);
        favoriteButton = (TextView) headerView.findViewById(R.id.tv_favorite);
        favoriteButton.setOnClickListener(this);
        headerLoadingView = headerView.findViewById(R.id.v_header_loading);

        //初始化listview
        adapter = new CardAdapter(this, cards, 0, 0, this.getSupportFragmentManager());

        // The header takes adapter position 0, so positions reported to the item click listener
        // count it and are one ahead of the index into cards.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AlbumScrollListener(this));
        listView.setOnItemClickListener(new AlbumItemClickListener(this));

        // Type 1 makes the detail response go on to request the first page of cards.
        loadAlbum(1);
    }

    /**
     * Splits the cached uid list and sets the flag if the album owner is in it, e.g. chatUids
     * "12,34" with album.uid "34" gives 1; a blank list leaves the flag as it is. It reads
     * album.uid, so the album must have been loaded first.
     */
    private void updateChatFlag() {
        if (!cn.zalnera.AppUtils.isBlank(chatUids)) {
            if (Arrays.asList(chatUids.split(",")).contains(album.uid)) {
                chatEnabled = 1;
            }
        }
    }

    /**
     * Posts card_album_detail for albumId and applies the result to the header and action buttons;
     * refreshType 1 also starts the first card page, while any other value only refreshes the
     * header.
     */
    private void loadAlbum(final int refreshType) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", cn.zalnera.AppConfig2.userId);
        builder.add("access_token", cn.zalnera.AppConfig2.accessToken);
        builder.add("album_id", albumId);
        requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(cn.zalnera.TextHelper.wrap("card_album_detail"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

        // A failed request or a blank or unparsable body leaves the screen as it was; parse errors
        // are only printed.
        RequestCallback callback = new RequestCallback<>(new AlbumCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String string = (String) result;

                if (!cn.zalnera.AppUtils.isBlank(string)) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic type
                        // JSONResult<CardAlbum> so Gson can fill data as a CardAlbum.
                        Type typeToken = new TypeToken<JSONResult<CardAlbum>>() {
                        }.getType();
                        Gson gson = new Gson();
                        JSONResult<CardAlbum> jsonResult = gson.fromJson(string, typeToken);
                        if (jsonResult != null) {
                            // Code 0 fills the screen, code 11 means the album is gone and closes
                            // the screen, and any other code is ignored.
                            switch (jsonResult.code) {
                                case 0:
                                    if (jsonResult.data != null) {
                                        album = jsonResult.data;
                                        albumTitle.setText(album.title);
                                        if(!cn.zalnera.AppUtils.isBlank(album.cover)){
                                            // The tag remembers the last cover URL shown, so a
                                            // header-only reload with the same cover does not make
                                            // the image load again.
                                            if (coverImage.getTag() == null || !coverImage.getTag().equals(album.cover)) {
                                                ImageLoader.getInstance().displayImage(album.cover, coverImage);
                                                coverImage.setTag(album.cover);
                                            }
                                        }
                                        AppHelper.setStatusBarOverlay(AlbumActivity.this, View.VISIBLE, headerLoadingView);
                                        AppHelper.setStatusBarLightMode(AlbumActivity.this);
                                        // Builds the count line with a bold middle dot, e.g.
                                        // card_count "5" and fav_count "3" give "5 语音  · 3 关注 ".
                                        SpannableBuilder builder = new SpannableBuilder();
                                        builder.append(album.card_count + " 语音 ");
                                        builder.appendStyled(" · ", new StyleSpan(Typeface.BOLD));
                                        builder.append(album.fav_count + " 关注 ");
                                        countText.setText(builder);

                                        // Integer.parseInt throws NumberFormatException on a
                                        // non-numeric value, and only JsonParseException is caught
                                        // below.
                                        if (!cn.zalnera.AppUtils.isBlank(album.fav_flag) && Integer.parseInt(album.fav_flag) > 0) {
                                            favFlag = "0";
                                        } else {
                                            favFlag = "1";
                                        }

                                        // The album is shown only when flag parses to 0; any other
                                        // non-blank number shows the not-exists message and hides
                                        // favorite and chat while the header keeps the loaded
                                        // title and counts.
                                        if (!cn.zalnera.AppUtils.isBlank(album.flag) && Integer.parseInt(album.flag) == 0) {
                                            //归属于自己
                                            if (!cn.zalnera.AppUtils.isBlank(cn.zalnera.AppConfig2.userId) && album.uid.equals(cn.zalnera.AppConfig2.userId)) {
                                                favoriteButton.setVisibility(View.GONE);
                                                editButton.setVisibility(View.VISIBLE);
                                                actionButton.setText(R.string.delete);
                                                editButton.setOnClickListener(AlbumActivity.this);
                                                chatButton.setVisibility(View.GONE);
                                            } else {
                                                favoriteButton.setVisibility(View.VISIBLE);
                                                editButton.setVisibility(View.GONE);
                                                // A favFlag of "0" shows the fav label and "1" shows
                                                // the already-favorited label, on both the action
                                                // button and the header button.
                                                if (favFlag.equals("0")) {
                                                    actionButton.setText(R.string.fav);
                                                    favoriteButton.setText(R.string.fav);
                                                } else {
                                                    actionButton.setText(R.string.already_fav);
                                                    favoriteButton.setText(R.string.fav_already);
                                                }
                                                chatButton.setVisibility(View.VISIBLE);
                                            }
                                            // The listener is set for owners and visitors alike;
                                            // onClick repeats the owner check to choose between
                                            // delete and favorite.
                                            actionButton.setOnClickListener(AlbumActivity.this);

                                            // Only the first load fetches cards, with an empty
                                            // min_time for the first page.
                                            if (refreshType == 1) {
                                                loadAlbumCards("");
                                            }
                                        } else {
                                            cn.zalnera.CommonUtils.showSneaker(AlbumActivity.this,
                                                    getString(R.string.not_exists), R.color.red);
                                            favoriteButton.setVisibility(View.GONE);
                                            chatButton.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                // Hides the whole content, shows a message for 1000 ms and closes
                                // the screen after the same delay.
                                case 11:
                                    findViewById(R.id.card_act_container).setVisibility(View.GONE);
                                    cn.zalnera.CommonUtils.showSneaker(AlbumActivity.this, "此专辑已不存在！", R.color.red, 1000);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 1000);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures are dropped, so the header keeps its layout values until a later reload
            // succeeds.
            @Override
            public void onReqFailed(Object obj) {
                String string = (String) obj;
            }
        });
        call.enqueue(callback);
    }

    /**
     * Sets loading before the request goes out, then posts card_album_cards with the given
     * min_time; the activity and that same minTime go to AlbumLoadCallback, which handles the
     * response.
     */
    void loadAlbumCards(String minTime) {
        loading = true;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", cn.zalnera.AppConfig2.userId);
        builder.add("access_token", cn.zalnera.AppConfig2.accessToken);
        builder.add("album_id", albumId);
        builder.add("min_time", minTime);
        requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(cn.zalnera.TextHelper.wrap("card_album_cards"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new AlbumLoadCallback(this, minTime));
        call.enqueue(callback);
    }

    /**
     * Sends the current favFlag, and only after a code 0 reply updates the labels, the local
     * follower count and the flag; any other reply or failure changes nothing.
     */
    private void toggleFavorite() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", cn.zalnera.AppConfig2.userId);
        builder.add("access_token", cn.zalnera.AppConfig2.accessToken);
        builder.add("album_id", albumId);
        builder.add("flag", favFlag);
        requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(cn.zalnera.TextHelper.wrap("card_album_addfavorite"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object obj) {
                String string = (String) obj;
                JSONResult jsonResult = JSONCommonResult.fromJsonString(string);
                if (jsonResult != null) {
                    // A JSONResult from JSONCommonResult.fromJsonString that is null or has
                    // another code leaves the labels, count and flag unchanged.
                    if (jsonResult.code == 0) {
                        if (favFlag.equals("1")) {
                            actionButton.setText(R.string.fav);
                            favoriteButton.setText(R.string.fav);
                            // Adds one to the count, or sets "1" when it is blank, e.g. "3"
                            // becomes "4" and favFlag becomes "0".
                            album.fav_count = !cn.zalnera.AppUtils.isBlank(album.fav_count) ? String.valueOf(Integer.parseInt(album.fav_count) + 1) : "1";
                            favFlag = "0";
                        } else {
                            actionButton.setText(R.string.already_fav);
                            favoriteButton.setText(R.string.fav_already);
                            // Subtracts one but never goes below zero, e.g. "3" becomes "2" while
                            // "0" stays "0"; favFlag becomes "1".
                            if (!cn.zalnera.AppUtils.isBlank(album.fav_count) && Integer.parseInt(album.fav_count) > 0) {
                                album.fav_count = String.valueOf(Integer.parseInt(album.fav_count) - 1);
                            }
                            favFlag = "1";
                        }
                        // Rebuilds the same count line as the detail response so it shows the
                        // changed follower count.
                        SpannableBuilder b = new SpannableBuilder();
                        b.append(album.card_count + " 语音 ");
                        b.appendStyled(" · ", new StyleSpan(Typeface.BOLD));
                        b.append(album.fav_count + " 关注 ");
                        countText.setText(b);
                    }
                }
            }

            @Override
            public void onReqFailed(Object obj) {
                String string = (String) obj;
            }
        });
        call.enqueue(callback);
    }

    /**
     * Passes the loaded album, the source marker 5 and the owner uid to the private chat screen;
     * album must already be loaded.
     */
    private void openPrivateChat() {
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("content", album);
        intent.putExtra("from", 5);
        intent.putExtra("user_id", album.uid);
        startActivity(intent);
    }

    /**
     * EDIT_ALBUM and CARD_DEL both reload only the header with type 0, so the card list is not
     * requested again here.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.ralvelin.lanroza.EDIT_ALBUM":
            case "com.ralvelin.lanroza.CARD_DEL":
                loadAlbum(0);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on view id; the action, edit and chat cases read album and so rely on a
     * successful detail load.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_menu_button:
                finish();
                break;
            // Hands the loaded album to the editor screen.
            case R.id.actionbar_menu_edit:
                Intent intent = new Intent(this, CreateAlbumActivity.class);
                intent.putExtra("content", album);
                startActivity(intent);
                break;
            // The same button deletes for the owner and toggles favorite for anyone else, using
            // the owner test also used in the detail response.
            case R.id.actionbar_menu_delete:
                if (!cn.zalnera.AppUtils.isBlank(cn.zalnera.AppConfig2.userId) && album.uid.equals(cn.zalnera.AppConfig2.userId)) {
                    AlertView.Builder deleteAlert = new AlertView.Builder();
                    // The empty cancel text and the two-string destructive call lead to the
                    // position check below, where position 0 is the confirm delete entry.
                    deleteAlert.setContext(this).setStyle(AlertView.Style.Alert).setTitle(getString(R.string.delete_card_reminder))
                            .setMessage(getString(R.string.delete_card_remind_tip)).setCancelText("")
                            .setDestructive(getString(R.string.confirm_delete), getString(R.string.cancel))
                            .setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object obj, int position) {
                                    // Position 0 is the destructive confirm button. The activity
                                    // closes on this path only when the server answers code 0;
                                    // cancel only closes the dialog.
                                    if (position == 0) {
                                        // Posts card_album_delete; a blank, unparsable or non-zero
                                        // reply and any failure leave the screen open.
                                        FormBody.Builder builder = new FormBody.Builder();
                                        builder.add("user_id", cn.zalnera.AppConfig2.userId);
                                        builder.add("access_token", cn.zalnera.AppConfig2.accessToken);
                                        builder.add("album_id", albumId);
                                        requestBody = builder.build();
                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.url(cn.zalnera.TextHelper.wrap("card_album_delete"));
                                        requestBuilder.post(requestBody);
                                        request = requestBuilder.build();
                                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                        RequestCallback callback = new RequestCallback<>(new ResultListener() {
                                            @Override
                                            public void onReqSuccess(Object obj) {
                                                String string = (String) obj;
                                                if (!cn.zalnera.AppUtils.isBlank(string)) {
                                                    JSONResult jsonResult = JSONCommonResult.fromJsonString(string);
                                                    if (jsonResult != null && jsonResult.code == 0) {
                                                        // The album lists (the profile tab's) reload on EDIT_ALBUM;
                                                        // this screen, closing, stops hearing it first.
                                                        broadcastManager.unregisterReceiver(receiver);
                                                        // The broadcast carries the deleted album's id so
                                                        // receivers can tell which album changed.
                                                        broadcastManager.sendBroadcast(new Intent("com.ralvelin.lanroza.EDIT_ALBUM").putExtra("album_id", albumId));
                                                        finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onReqFailed(Object obj) {
                                                String string = (String) obj;
                                            }
                                        });
                                        call.enqueue(callback);
                                    }
                                }
                            });
                    deleteAlert.build().show();
                } else {
                    toggleFavorite();
                }
                break;
            case R.id.tv_favorite:
                toggleFavorite();
                break;
            // Tries the cached uid list first; only when the owner is not in it does it ask the
            // server for the list of uids the user can chat with.
            case R.id.tv_msg:
                updateChatFlag();
                if (chatEnabled > 0) {
                    openPrivateChat();
                } else {
                    // This request uses a local body and request instead of the shared fields.
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", cn.zalnera.AppConfig2.userId);
                    builder.add("access_token", cn.zalnera.AppConfig2.accessToken);
                    FormBody body = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(cn.zalnera.TextHelper.wrap("user_chat_start_list"));
                    requestBuilder.post(body);
                    Request request = requestBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback = new RequestCallback<>(new StringListCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String string = (String) result;

                            if (!cn.zalnera.AppUtils.isBlank(string)) {
                                try {
                                    Type typeToken = new TypeToken<JSONResult<List<String>>>() {
                                    }.getType();
                                    Gson gson = new Gson();
                                    JSONResult<List<String>> jsonResult = gson.fromJson(string, typeToken);
                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        // Appends each returned uid with a comma separator, e.g.
                                        // cached "12" plus ["34","56"] gives "12,34,56"; uids
                                        // already present are appended again, so the list can hold
                                        // duplicates.
                                        for (int i = 0; i < jsonResult.data.size(); i++) {
                                            if (!cn.zalnera.AppUtils.isBlank(chatUids)) {
                                                chatUids += ",";
                                            }
                                            chatUids += jsonResult.data.get(i);
                                        }
                                        // apply writes to disk in the background, while the
                                        // in-memory chatUids already holds the new list for the
                                        // check below.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("card_chat_uids", chatUids);
                                        editor.apply();
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs even when the body was blank or failed to parse, so the user
                            // still reaches either the chat or the fallback screen.
                            updateChatFlag();
                            if (chatEnabled > 0) {
                                openPrivateChat();
                            } else {
                                // When the owner is still not in the list, opens CardAlbumActivity
                                // with type 3 and the album instead of the chat.
                                Intent intent = new Intent(AlbumActivity.this, CardAlbumActivity.class);
                                intent.putExtra("type", 3);
                                intent.putExtra("content", album);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onReqFailed(Object obj) {
                            String string = (String) obj;
                        }
                    });
                    call.enqueue(callback);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The card_album_detail listener. AlbumFinishRunnable closes the screen through albumActivity.
     */
    abstract class AlbumCallback implements ResultListener {
        final AlbumActivity albumActivity = AlbumActivity.this;
    }

    /**
     * The user_chat_start_list listener, whose data is a list of uids.
     */
    abstract class StringListCallback implements ResultListener {
    }

    /**
     * Unregisters the receiver unless it is missing, and tells the adapter to stop its player. On
     * the delete path the receiver was already unregistered, and LocalBroadcastManager returns
     * without doing anything when the receiver is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        adapter.stopPlayer();
    }


}
