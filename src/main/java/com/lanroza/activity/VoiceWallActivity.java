/*
 * Runs the voice wall screen around one list adapter, VoiceWallState. onCreate wires the title bar
 * and the pull-to-refresh list, then reloadWalls fetches the themes and the first page. The static
 * loadPage pages card_list by the last card's id and drops replies for a theme no longer shown.
 * Each bound row gets a WallItem, which hands its taps to VoiceWallState: playback on one shared
 * PLMediaPlayer with audio downloaded into tempDir, likes, the author popup, chat, and the
 * translations popup. Every request goes through post with userForm's id and token, each reply is
 * parsed by parse with a Gson type token, and onDestroy stops the player, closes the popups and
 * deletes tempDir.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardTheme;
import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserBrief;
import com.ralvelin.lanroza.model.UserPhoto;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.ralvelin.lanroza.views.AudioWaveView;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The voice wall: users' voice cards of one theme (or of all themes), newest first, paged by the
 * id of the last card shown. The title opens a theme drop-down. A card plays in its row, opens
 * its translations popup, its author's popup, or its detail screen.
 */
public class VoiceWallActivity extends AppCompatActivity implements View.OnClickListener {
    /** Rows asked for per card_list page; a shorter page is the last one. */
    static final int PAGE_SIZE = 20;

    private ImageButton homeButton;
    private ImageView addButton;
    private View titleLayout;
    private TextView titleView;
    /** The title's arrow and the drop-down's collapse arrow; both turn while the drop-down is open. */
    View arrowIcon, titleIcon;
    private PopupWindow themePopup;
    private ArrayAdapter<String> themeAdapter;
    private List<String> themeNames = new ArrayList<>();
    /**
     * Kept index-aligned with themeNames. reloadWalls refills both lists together, with the "all"
     * entry only in themeNames, so name n belongs to themes[n - 1].
     */
    List<CardTheme> themes = new ArrayList<>();
    /**
     * The info maps of the card_list replies of the current theme, merged flat (e.g. "total").
     */
    Map<String, Object> cardMap = new HashMap<>();
    /**
     * Created by VoiceWallState.showTranslations on first use and kept for the activity's life;
     * onDestroy dismisses it.
     */
    PopupWindow translationPopup;
    List<UserVoiceCard> cards = new ArrayList<>();
    /**
     * Besides being the list adapter, it owns the player and the author popup, which onDestroy
     * reaches through it.
     */
    VoiceWallState adapter;
    RequestBody formBody;
    Request request;
    /**
     * loading is set when loadPage sends a request and cleared in both of its callbacks. hasMore
     * is recomputed after each accepted page and decides whether the footer shows.
     */
    boolean loading, hasMore;
    /** theme_id of the theme shown; blank for all themes. */
    String category = "";
    /** card_id of the last card shown; "0" asks for the first page. */
    String lastId = "0";
    ListView listView;
    View backToTopView;
    PullToRefreshListView refreshView;
    private View footerView;
    /** Card audio is downloaded here to be played, and the folder is removed after playing. */
    File tempDir;
    /** The card whose detail screen was opened, reloaded when the wall shows again. */
    String openedCardId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_wall);
        // Only the path is made here. play creates the folder with mkdirs before the first
        // download, and onDestroy deletes the whole tree.
        tempDir = new File(AppConfig2.audioPath, "wall_temp");
        homeButton = (ImageButton) findViewById(R.id.wall_home);
        homeButton.setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.wall_add_card);
        addButton.setOnClickListener(this);
        titleLayout = findViewById(R.id.voice_wall_LL);
        titleLayout.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.voice_wall_head_tittv);
        titleView.getPaint().setFakeBoldText(true);
        arrowIcon = findViewById(R.id.wall_arrow);
        backToTopView = findViewById(R.id.wall_back_top);
        backToTopView.setOnClickListener(this);

        refreshView = (PullToRefreshListView) findViewById(R.id.voice_wall_lv);
        refreshView.setOnRefreshListener(new VoiceWallRefreshListener(this));
        listView = refreshView.getRefreshableView();
        // Inflated against listView for its layout params but not attached. It becomes a footer
        // before the adapter is set, the order ListView needs for footers before API 19.
        footerView = getLayoutInflater().inflate(R.layout.listview_footer, listView, false);
        listView.addFooterView(footerView);
        adapter = new VoiceWallState(this);
        refreshView.setAdapter(adapter);
        // Hidden until a page reports that more cards exist.
        CommonUtils.setLayoutVisible(false, footerView, this);
        listView.setOnScrollListener(new VoiceWallListScrollListener(this));

        // Fetches the themes and the first page of category, which is blank here, so the wall
        // opens on all themes.
        reloadWalls(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Likes and translations may have changed on the detail screen.
        if (!AppUtils.isBlank(openedCardId)) {
            // onRestart runs when the wall comes back from another screen. Only a detail screen
            // opened from a row sets openedCardId, and clearing it afterwards makes the reload
            // happen once.
            loadCard(openedCardId);
            openedCardId = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released first so no completion callback runs against a destroyed screen.
        // Then the three popups close and the downloaded audio is deleted.
        adapter.stopPlayer();
        CommonUtils.dismissPopup(themePopup);
        CommonUtils.dismissPopup(translationPopup);
        CommonUtils.dismissPopup(adapter.popupWindow);
        CommonUtils.deleteFileTree(tempDir);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wall_home:
                finish();
                break;
            case R.id.wall_add_card:
                startActivity(new Intent(this, VoiceCardActivity.class));
                break;
            case R.id.voice_wall_LL:
                showThemes();
                break;
            case R.id.wall_theme_collapse:
                CommonUtils.dismissPopup(themePopup);
                break;
            case R.id.wall_back_top:
                // Jumps to the first row without scrolling. The button is then hidden and its
                // alpha zeroed, so it starts fully transparent when it is shown again.
                listView.setSelection(0);
                backToTopView.setVisibility(View.GONE);
                backToTopView.setAlpha(0.0f);
                break;
        }
    }

    /** Ends the pull-to-refresh header a moment later, so a quick reply does not flash it. */
    void stopRefresh() {
        new Handler().postDelayed(new VoiceWallUpdateRunnable(this), 800);
    }

    /**
     * Drops down the theme list under the title bar; both arrows turn to point up until it
     * closes (VoiceWallDismissListener turns them back).
     */
    private void showThemes() {
        // The popup, its list and its listener are built once and reused. themeAdapter wraps the
        // themeNames list itself, so later changes to that list show after notifyDataSetChanged.
        if (themePopup == null) {
            View view = getLayoutInflater().inflate(R.layout.popup_wall_theme, null, false);
            themePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            themePopup.setOutsideTouchable(true);
            themePopup.setOnDismissListener(new VoiceWallDismissListener(this));
            titleIcon = view.findViewById(R.id.wall_theme_collapse);
            titleIcon.setOnClickListener(this);
            ListView themeList = (ListView) view.findViewById(R.id.wall_theme_list);
            themeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, themeNames);
            themeList.setAdapter(themeAdapter);
            themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Row 0 is "all themes"; row n is themes[n - 1].
                    CardTheme theme = position > 0 ? themes.get(position - 1) : null;
                    // category changes before the request is sent, so any page still in flight for
                    // the old theme fails loadPage's category check and is dropped.
                    category = theme != null ? theme.theme_id : "";
                    titleView.setText(theme != null ? theme.theme_name : getString(R.string.voice_wall_all));
                    CommonUtils.dismissPopup(themePopup);
                    // A last_id of "0" makes this the first page, which replaces the list and
                    // scrolls to the top.
                    loadPage(VoiceWallActivity.this, category, "0");
                }
            });
        }
        // Opening again while the drop-down is shown does nothing. The adapter is refreshed before
        // showing in case reloadWalls changed the names while it was closed.
        if (!themePopup.isShowing()) {
            themeAdapter.notifyDataSetChanged();
            themePopup.showAsDropDown(findViewById(R.id.wall_title_bar));
            // Rotates from 0 to -180 degrees about each view's centre over 500 ms, and
            // setFillAfter keeps the arrows turned after the animation ends. One Animation object
            // drives both views.
            Animation turnUp = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            turnUp.setDuration(500);
            turnUp.setInterpolator(new AccelerateInterpolator());
            turnUp.setFillAfter(true);
            arrowIcon.startAnimation(turnUp);
            titleIcon.startAnimation(turnUp);
        }
    }

    /**
     * Builds the request for the named endpoint through RequestFactory and enqueues it on the
     * async OkHttp client, with the listener wrapped in RequestCallback. Every request on this
     * screen goes through here.
     */
    static void post(RequestBody body, String endpoint, ResultListener<String> listener) {
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), body, endpoint));
        call.enqueue(new RequestCallback<>(listener));
    }

    /**
     * Returns a fresh builder on each call that already holds the user's id and access token;
     * callers add their own fields and build it.
     */
    static FormBody.Builder userForm() {
        return new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken);
    }

    /** The reply parsed to the token's type, or null for a blank or malformed reply. */
    static JSONResult parse(String json, Type type) {
        // fromJson gives a raw JSONResult here, and callers assign it to a typed variable, so the
        // token passed in must match that variable. JsonSyntaxException is a JsonParseException,
        // so malformed JSON is caught as well.
        if (AppUtils.isBlank(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reloads the theme list, then the first page of the theme shown. */
    static void reloadWalls(final VoiceWallActivity activity) {
        // The theme request and the page request below are enqueued back to back, and neither
        // waits for the other.
        post(userForm().build(), "card_theme_list", new CardThemeCallback() {
            @Override
            public void onReqSuccess(String result) {
                JSONResult<List<CardTheme>> reply = parse(result, new CardThemeListTypeToken(this).getType());
                // A failed or non-zero reply leaves the current themes and names untouched.
                if (reply != null && reply.code == 0 && reply.data != null) {
                    activity.themes.clear();
                    activity.themes.addAll(reply.data);
                    activity.themeNames.clear();
                    // The "all themes" row always goes first, which is why a drop-down position n
                    // maps to themes[n - 1].
                    activity.themeNames.add(activity.getString(R.string.voice_wall_all));
                    for (CardTheme theme : activity.themes) {
                        activity.themeNames.add(theme.theme_name);
                    }
                    // themeAdapter exists only once the drop-down has been opened. Before that,
                    // the refilled list is simply read when the adapter is built.
                    if (activity.themeAdapter != null) {
                        activity.themeAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onReqFailed(String result) {
            }
        });
        // Uses the theme already shown, so a pull-to-refresh stays on it.
        loadPage(activity, activity.category, "0");
    }

    /**
     * Loads the cards after lastId ("0" for the first page, which replaces the list) of the theme
     * given by category (blank for all themes).
     */
    static void loadPage(final VoiceWallActivity activity, final String category, final String lastId) {
        // Set before the request is sent; both callbacks clear it, even for a reply that is then
        // dropped.
        activity.loading = true;
        // count asks the server for PAGE_SIZE rows, that is 20 per page.
        FormBody body = userForm()
                .add("theme_id", category)
                .add("last_id", lastId)
                .add("count", String.valueOf(PAGE_SIZE))
                .build();
        post(body, "card_list", new CardListCallback() {
            @Override
            public void onReqSuccess(String result) {
                activity.loading = false;
                // A reply for a theme no longer shown is dropped.
                if (!category.equals(activity.category)) {
                    // category is the value this request was sent with. For example, theme A's
                    // page is still in flight when the user picks theme B: the reply carries A,
                    // but activity.category is now B, so the reply is ignored.
                    return;
                }
                JSONResult<List<UserVoiceCard>> reply = parse(result, new UserVoiceCardListTypeToken(this).getType());
                if (reply != null && reply.code == 0) {
                    // A first page replaces everything: old cards and info are dropped, and any
                    // playing row is stopped because its card may no longer be listed.
                    if (lastId.equals("0")) {
                        activity.cards.clear();
                        activity.cardMap.clear();
                        activity.adapter.stopPlayer();
                    }
                    if (reply.info != null) {
                        // info is flattened by mergeJsonMaps and merged in, so a later page
                        // overwrites keys such as "total" with its newer values.
                        activity.cardMap.putAll(CommonUtils.mergeJsonMaps(reply.info));
                    }
                    int count = reply.data != null ? reply.data.size() : 0;
                    if (count > 0) {
                        activity.cards.addAll(reply.data);
                        // The next page is asked for after the last card of this one.
                        activity.lastId = reply.data.get(count - 1).card_id;
                    } else if (lastId.equals("0")) {
                        activity.lastId = "0";
                    }
                    Object total = activity.cardMap.get("total");
                    // When info has a "total", more cards exist while fewer are held; parsing its
                    // text through Double accepts both "45" and "45.0". With total 45, after two
                    // pages 40 < 45 is true, and after the third 45 < 45 is false. Without a
                    // total, a full page means there may be more: 20 rows say yes, 13 say no.
                    activity.hasMore = total != null
                            ? activity.cards.size() < (int) Double.parseDouble(total.toString())
                            : count >= PAGE_SIZE;
                    // The footer shows exactly while more pages are expected.
                    CommonUtils.setLayoutVisible(activity.hasMore, activity.footerView, activity);
                    activity.adapter.notifyDataSetChanged();
                    if (lastId.equals("0")) {
                        // Only a first page scrolls to the top; later pages keep the reading
                        // position.
                        activity.listView.setSelection(0);
                    }
                }
            }

            @Override
            public void onReqFailed(String result) {
                // A failed page leaves the list as it was; only the loading flag is cleared.
                activity.loading = false;
            }
        });
    }

    /** Reloads one card (card_detail) and puts it in its row. */
    void loadCard(final String cardId) {
        // Asks card_detail for the single card with this id.
        post(userForm().add("card_id", cardId).build(), "card_detail", new CardCallback() {
            @Override
            public void onReqSuccess(String result) {
                JSONResult<UserVoiceCard> reply = parse(result, new VoiceWallCardTypeToken(this).getType());
                if (reply != null && reply.code == 0 && reply.data != null) {
                    // Matched by card_id; the first match is replaced and the scan stops. If the
                    // card is no longer listed, for example after a theme change, the reply has no
                    // effect.
                    for (int i = 0; i < cards.size(); i++) {
                        if (cards.get(i).card_id.equals(cardId)) {
                            cards.set(i, reply.data);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onReqFailed(String result) {
            }
        });
    }

    /** Reply listeners, named for their Gson type tokens. */
    abstract static class CardCallback implements ResultListener<String> {
    }

    abstract static class CardThemeCallback implements ResultListener<String> {
    }

    abstract static class CardListCallback implements ResultListener<String> {
    }

    /** Reply listeners of a card's like and of its author's popup. */
    static class WallLoader {
        abstract static class MapCallback implements ResultListener<String> {
        }

        abstract static class PhotoLoader implements ResultListener<String> {
        }

        static class UserLoader {
            abstract static class UserTask implements ResultListener<String> {
            }
        }
    }

    /** Reply listener of the chat-partner list asked for from a row's chat button. */
    static class WallHandler {
        static class ItemHandler {
            abstract static class ListCallback implements ResultListener<String> {
            }
        }
    }

    /** The views of one wall row. */
    static class WallRow {
        RoundedImageView avatarView;
        TextView nameView, timeView, contentView, sourceView, likeView, transView;
        TextView progressView, durationView;
        ImageView hotIcon, playButton, chatButton;
        LinearLayout waveLayout;
        View detailLayout;

        /**
         * Looks each view up once per inflated row; getView stores the WallRow as the row's tag
         * and reuses it.
         */
        WallRow(View view) {
            avatarView = (RoundedImageView) view.findViewById(R.id.profile_avatar);
            nameView = (TextView) view.findViewById(R.id.name_view);
            timeView = (TextView) view.findViewById(R.id.time_view);
            hotIcon = (ImageView) view.findViewById(R.id.hot_icon);
            detailLayout = view.findViewById(R.id.card_detail);
            contentView = (TextView) view.findViewById(R.id.card_content);
            sourceView = (TextView) view.findViewById(R.id.source_view);
            playButton = (ImageView) view.findViewById(R.id.play_button);
            waveLayout = (LinearLayout) view.findViewById(R.id.wave_layout);
            progressView = (TextView) view.findViewById(R.id.play_progress);
            durationView = (TextView) view.findViewById(R.id.play_duration);
            chatButton = (ImageView) view.findViewById(R.id.album_button);
            transView = (TextView) view.findViewById(R.id.view_trans);
            likeView = (TextView) view.findViewById(R.id.card_like);
            // These three parts of the shared card layout are hidden for every wall row and never
            // shown again.
            view.findViewById(R.id.expand_view).setVisibility(View.GONE);
            view.findViewById(R.id.expression_name).setVisibility(View.GONE);
            view.findViewById(R.id.album_title).setVisibility(View.GONE);
        }
    }

    /**
     * The clicks of one bound row. itemView is the row's play button.
     */
    class WallItem implements View.OnClickListener {
        final VoiceWallActivity activity = VoiceWallActivity.this;
        /**
         * The play button; the completion listener posts the button's fade through this view.
         */
        View itemView;
        final WallRow row;
        final UserVoiceCard card;

        WallItem(WallRow row, UserVoiceCard card) {
            this.row = row;
            this.card = card;
            this.itemView = row.playButton;
        }

        @Override
        public void onClick(View v) {
            // One WallItem listens on seven views of the row and tells them apart by id. The card
            // text and the detail area both open the detail screen.
            switch (v.getId()) {
                case R.id.play_button:
                    adapter.play(this);
                    break;
                case R.id.view_trans:
                    adapter.showTranslations(v, card);
                    break;
                case R.id.profile_avatar:
                    adapter.showAuthor(v, card);
                    break;
                case R.id.card_like:
                    adapter.like(this);
                    break;
                case R.id.album_button:
                    adapter.startChat(card, false);
                    break;
                case R.id.card_content:
                case R.id.card_detail:
                    // Playback stops before leaving, and openedCardId lets onRestart refresh this
                    // card's counts when the wall shows again.
                    adapter.stopPlayer();
                    openedCardId = card.card_id;
                    Intent intent = new Intent(activity, VoiceCardDetailActivity.class);
                    intent.putExtra("card_id", card.card_id);
                    startActivity(intent);
                    break;
            }
        }

        /** The card audio's download into tempDir; when done, it plays if this row is still the chosen one. */
        class PlaybackListener extends FileDownloadListener {
            final WallItem owner = WallItem.this;

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // If another card was chosen while this one was downloading, the file just stays
                // in tempDir, where play finds it by name the next time.
                if (adapter.isPlaying(owner.card)) {
                    // The path is rebuilt exactly as play built it: the file name taken from the
                    // audio URL, inside tempDir.
                    adapter.startPlayer(new File(tempDir, CommonUtils.getUrlName(card.audio)).getPath(), this);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // A failed download resets the row only while it is still the chosen one.
                if (adapter.isPlaying(owner.card)) {
                    adapter.stopPlayer();
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }

            /** End of playback: the row is reset, its button fades once and the played audio is removed. */
            class WallItemHolder implements PLOnCompletionListener {
                final PlaybackListener parent = PlaybackListener.this;

                @Override
                public void onCompletion() {
                    // Ignores a completion that arrives after the user has moved on to another
                    // card.
                    if (adapter.isPlaying(owner.card)) {
                        adapter.stopPlayer();
                        itemView.post(new FadeInRunnable(this));
                        // The file removal runs on a thread of its own, off the main thread.
                        new Thread(new DeleteFileRunnable(this)).start();
                    }
                }
            }
        }
    }

    /**
     * The wall's adapter. It also owns the shared player, the translations popup of a card and
     * the author popup.
     */
    class VoiceWallState extends BaseAdapter implements View.OnClickListener {
        final VoiceWallActivity activity;
        final Context context;
        private final LayoutInflater inflater;
        /**
         * The preferences file is named after the user id with "_card_info_save" appended, so each
         * login keeps its own partner list.
         */
        private final SharedPreferences prefs;
        /** Comma-separated uids of chat partners, saved under "card_chat_uids". */
        private String chatUids;

        // Author popup.
        PopupWindow popupWindow;
        private RoundedImageView popupAvatar;
        private TextView popupName, popupGem, popupPhotos;
        /**
         * The card whose author popup is open; the photo, chat and gem buttons read its uid.
         */
        private UserVoiceCard popupCard;

        // Translations popup of card cardId.
        String cardId;
        /**
         * Set together with cardId by showTranslations. loadPage and the submit button send
         * cardId, and loadPage writes the new translation count back into this card.
         */
        UserVoiceCard card;
        List<CardTrans> translations = new ArrayList<>();
        BaseAdapter translationAdapter;
        ListView translationList;
        private View translationFooter;
        TextView translateHeaderView;
        View hintIcon;
        EditText translationInput;
        private TextView contentView;
        /** lastLoadedPage: last page that returned rows; requestPage: the page asked for. */
        int lastLoadedPage = 0, requestPage = 1;
        boolean hasMore, loading;
        /** done_it of the first page: the user's own translations; others show only after one. */
        private int doneCount;

        // Playback.
        private PLMediaPlayer player;
        /** The row of the card chosen to play, and the file the player holds (null while downloading). */
        WallItem playingItem;
        /**
         * Null from stopPlayer until startPlayer sets a data source. play reads null as "still
         * downloading", and onPrepared reads it as "cancelled".
         */
        private String playerPath;
        private Timer timer;
        /**
         * Reset to 0 whenever playback stops.
         */
        long elapsedTime;
        /** Shows the elapsed playback time sent with message 1. */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The handler is created with the no-argument constructor while the adapter is
                // built in onCreate, so it handles messages on the main thread. The formatted time
                // ends in "/" because the duration view follows it.
                if (msg.what == 1 && playingItem != null) {
                    playingItem.row.progressView.setText(AppUtils.formatTimestamp(msg.getData().getLong("time")) + "/");
                }
            }
        };

        VoiceWallState(VoiceWallActivity activity) {
            this.activity = activity;
            this.context = activity;
            this.inflater = LayoutInflater.from(activity);
            prefs = activity.getSharedPreferences(AppConfig2.userId + "_" + "card_info_save", Context.MODE_PRIVATE);
            // Read once here; onChatPartners keeps this field and the saved value in step.
            chatUids = prefs.getString("card_chat_uids", "");
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WallRow row;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_card, parent, false);
                row = new WallRow(convertView);
                convertView.setTag(row);
            } else {
                row = (WallRow) convertView.getTag();
            }
            UserVoiceCard card = cards.get(position);
            if (!AppUtils.isBlank(card.avatar)) {
                ImageLoader.getInstance().displayImage(card.avatar, row.avatarView);
            }
            row.nameView.setText(card.nickname);
            row.nameView.setCompoundDrawablePadding(4);
            // A gender of exactly "M" gets the male icon; any other value, null included, gets the
            // female icon. The 14 dp icon sits at the end of the name.
            row.nameView.setCompoundDrawables(null, null, icon("M".equals(card.gender) ? R.drawable.icon_male : R.drawable.icon_female, 14), null);
            row.timeView.setText(AppUtils.isBlank(card.post_time) ? "" : AppUtils.formatTimeAgo(card.post_time, true));
            row.hotIcon.setVisibility(number(card.is_hot) > 0 ? View.VISIBLE : View.GONE);
            row.contentView.setText(card.content);
            row.sourceView.setText(card.source);
            // Rows are recycled, so the old waveform is removed and a new AudioWaveView is built
            // on every bind.
            row.waveLayout.removeAllViews();
            List<Double> wave = waveOf(card);
            if (wave != null) {
                AudioWaveView waveView = new AudioWaveView(context);
                waveView.addData(wave, 0);
                row.waveLayout.addView(waveView);
            }
            if (!AppUtils.isBlank(card.duration)) {
                // duration is text in seconds: "12.6" rounds to 13 and becomes 13000 ms before
                // formatting.
                row.durationView.setText(AppUtils.formatTimestamp(Math.round(Float.parseFloat(card.duration)) * 1000L));
            }
            boolean playing = isPlaying(card);
            // The pause icon needs both conditions: this card is chosen and the player is actually
            // running. A chosen card that is still downloading or is paused shows the play icon.
            // Only rows that are not chosen reset their progress text.
            row.playButton.setImageResource(playing && player != null && player.isPlaying() ? R.drawable.icon_ctrl_pause : R.drawable.icon_ctrl_play);
            if (!playing) {
                row.progressView.setText("00:00/");
            }
            row.likeView.setCompoundDrawables(icon(number(card.like_flag) > 0 ? R.drawable.icon_trans_like_pressed : R.drawable.icon_trans_like_normal, 25), null, null, null);
            // A zero count shows no number at all.
            row.likeView.setText(number(card.like_count) > 0 ? card.like_count : "");
            row.transView.setText(number(card.trans_count) > 0 ? card.trans_count : "");
            // The user's own cards get no chat button.
            row.chatButton.setVisibility(AppConfig2.userId.equals(card.uid) ? View.GONE : View.VISIBLE);

            WallItem item = new WallItem(row, card);
            if (playing) {
                // The playing card's row view may have been recycled: the item takes over.
                playingItem = item;
            }
            row.playButton.setOnClickListener(item);
            row.transView.setOnClickListener(item);
            row.avatarView.setOnClickListener(item);
            row.likeView.setOnClickListener(item);
            row.chatButton.setOnClickListener(item);
            row.contentView.setOnClickListener(item);
            row.detailLayout.setOnClickListener(item);
            return convertView;
        }

        /**
         * setCompoundDrawables uses the drawable's bounds, so they are set here to a square of
         * sizeDp converted to pixels.
         */
        private Drawable icon(int res, int sizeDp) {
            Drawable drawable = ContextCompat.getDrawable(context, res);
            drawable.setBounds(0, 0, AppUtils.dpToPx(context, sizeDp), AppUtils.dpToPx(context, sizeDp));
            return drawable;
        }

        /**
         * Parses through double, so "3.0" gives 3 and "2.7" truncates to 2; blank or non-numeric
         * text gives 0.
         */
        private int number(String value) {
            try {
                return AppUtils.isBlank(value) ? 0 : (int) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The "left" samples of the card's waveform JSON, or null. */
        private List<Double> waveOf(UserVoiceCard card) {
            if (AppUtils.isBlank(card.waveform)) {
                return null;
            }
            try {
                // Gson reads the JSON numbers under "left" as Double. The cast to List is
                // unchecked, so it throws the ClassCastException caught below only when "left" is
                // not a list at all.
                Map<String, Object> waveform = new Gson().fromJson(card.waveform, new TypeToken<Map<String, Object>>() {
                }.getType());
                return waveform != null ? (List<Double>) waveform.get("left") : null;
            } catch (JsonParseException | ClassCastException e) {
                return null;
            }
        }

        // ---- playback ----

        /**
         * A tap on the playing card pauses or resumes it. Another card stops the current one; its
         * audio is downloaded into tempDir and then played.
         */
        boolean isPlaying(UserVoiceCard card) {
            // Compares by card_id rather than by object, so a card replaced by loadCard, or a row
            // rebound by getView, still counts as the playing one.
            return playingItem != null && playingItem.card.card_id.equals(card.card_id);
        }

        void play(WallItem item) {
            if (isPlaying(item.card)) {
                // Takes the row the user just tapped, which may be a newer WallItem for the same
                // card.
                playingItem = item;
                if (playerPath == null) {
                    // still downloading
                    return;
                }
                // Pausing stops the progress timer; resuming starts a fresh timer, whose first
                // tick comes one second later.
                if (player.isPlaying()) {
                    player.pause();
                    stopTimer();
                    item.row.playButton.setImageResource(R.drawable.icon_ctrl_play);
                } else {
                    player.start();
                    startTimer();
                    item.row.playButton.setImageResource(R.drawable.icon_ctrl_pause);
                }
                return;
            }
            // Choosing another card first stops the old one and resets its row.
            stopPlayer();
            // A card without audio is never chosen, so the tap only stops whatever was playing.
            if (AppUtils.isBlank(item.card.audio)) {
                return;
            }
            playingItem = item;
            item.row.playButton.setImageResource(R.drawable.icon_ctrl_pause);
            item.row.progressView.setText("00:00/");
            tempDir.mkdirs();
            // The file is named after the audio URL, so a card played before is found in tempDir
            // and is not downloaded again until its file is removed.
            File audio = new File(tempDir, CommonUtils.getUrlName(item.card.audio));
            WallItem.PlaybackListener listener = item.new PlaybackListener();
            if (audio.exists()) {
                startPlayer(audio.getPath(), listener);
            } else {
                // Passing false to setPath marks the path as the target file rather than a folder.
                // The listener's completed callback then starts the player.
                FileDownloader.getImpl().create(item.card.audio)
                        .setPath(audio.getPath(), false)
                        .setListener(listener)
                        .start();
            }
        }

        void startPlayer(String path, WallItem.PlaybackListener listener) {
            // stopPlayer releases and clears the player, so a new one is made for each card chosen
            // after a stop.
            if (player == null) {
                player = new PLMediaPlayer(context);
            }
            try {
                player.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
                // If the data source cannot be set, the row is reset as if playback had been
                // stopped.
                stopPlayer();
                return;
            }
            playerPath = path;
            player.setOnCompletionListener(listener.new WallItemHolder());
            player.setOnPreparedListener(new PLOnPreparedListener() {
                @Override
                public void onPrepared(int preparedTime) {
                    // stopPlayer may have run while the player was preparing; it clears player and
                    // playerPath, so a late onPrepared does nothing.
                    if (player != null && playerPath != null) {
                        player.start();
                        startTimer();
                    }
                }
            });
            player.prepareAsync();
        }

        /** Stops playback and resets the playing row. */
        void stopPlayer() {
            // The timer is stopped first so no tick reports time for a released player.
            stopTimer();
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
                player = null;
            }
            if (playingItem != null) {
                playingItem.row.playButton.setImageResource(R.drawable.icon_ctrl_play);
                playingItem.row.progressView.setText("00:00/");
                playingItem = null;
            }
            playerPath = null;
            elapsedTime = 0;
        }

        private void startTimer() {
            // Cancels any running timer so only one ever ticks. The first tick comes one second
            // after starting, then one every second.
            stopTimer();
            timer = new Timer();
            timer.schedule(new VoiceWallTimerTask(this), 1000, 1000);
        }

        private void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        // ---- likes ----

        /** Likes the card, or takes the like back when it is liked. */
        void like(final WallItem item) {
            // flag is the opposite of the current state: a liked card ("1") sends 0, and an
            // unliked one sends 1.
            final int flag = number(item.card.like_flag) > 0 ? 0 : 1;
            FormBody body = userForm().add("card_id", item.card.card_id).add("flag", String.valueOf(flag)).build();
            post(body, "card_like", new WallLoader.MapCallback() {
                @Override
                public void onReqSuccess(String result) {
                    JSONResult<Map<String, Object>> reply = parse(result, new VoiceWallMapTypeToken(this).getType());
                    if (reply != null && reply.code == 0) {
                        item.card.like_flag = String.valueOf(flag);
                        // The local count changes only after the server answers with code 0, and
                        // never drops below zero: "5" unliked gives 4, while "0" unliked stays 0.
                        item.card.like_count = String.valueOf(Math.max(0, number(item.card.like_count) + (flag > 0 ? 1 : -1)));
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onReqFailed(String result) {
                }
            });
        }

        // ---- author popup ----

        void showAuthor(View anchor, UserVoiceCard card) {
            if (AppUtils.isBlank(card.uid)) {
                return;
            }
            // Tapping the author of one's own card shows a warning instead of a popup.
            if (card.uid.equals(AppConfig2.userId)) {
                CommonUtils.showSneaker(activity, getString(R.string.no_popup_yourself), R.color.warning);
                return;
            }
            // Built once and reused; its buttons send their clicks to this adapter's onClick.
            if (popupWindow == null) {
                View view = inflater.inflate(R.layout.popup_card_profile, null, false);
                popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new VoiceWallPopupDismissListener(this));
                popupAvatar = (RoundedImageView) view.findViewById(R.id.popup_avatar);
                popupName = (TextView) view.findViewById(R.id.nickname_view);
                popupGem = (TextView) view.findViewById(R.id.gem_view);
                popupPhotos = (TextView) view.findViewById(R.id.view_photos);
                popupPhotos.setOnClickListener(this);
                view.findViewById(R.id.view_action).setOnClickListener(this);
                view.findViewById(R.id.give_gem).setOnClickListener(this);
                view.findViewById(R.id.play).setOnClickListener(this);
            }
            popupCard = card;
            popupName.setText(card.nickname);
            // These fields are reset before the request, so the previous author's gem and photo
            // counts are not shown while loading.
            popupGem.setText("");
            popupPhotos.setText(R.string.view_photos);
            if (!popupWindow.isShowing()) {
                // Shown from the bottom with the window dimmed to 0.8 alpha. If the popup is
                // already open, only its texts change.
                popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                CommonUtils.setWindowAlpha(0.8f, getWindow());
            }
            post(userForm().add("uid", card.uid).build(), "user_brief", new WallLoader.UserLoader.UserTask() {
                @Override
                public void onReqSuccess(String result) {
                    JSONResult<UserBrief> reply = parse(result, new VoiceWallUserBriefTypeToken(this).getType());
                    // A reply arriving after the popup was cleared is ignored.
                    if (reply == null || reply.code != 0 || reply.data == null || popupWindow == null) {
                        return;
                    }
                    UserBrief brief = reply.data;
                    if (!AppUtils.isBlank(brief.avatar)) {
                        ImageLoader.getInstance().displayImage(brief.avatar, popupAvatar);
                    }
                    if (!AppUtils.isBlank(brief.nickname)) {
                        popupName.setText(brief.nickname);
                        popupName.setCompoundDrawablePadding(4);
                        // The VIP icon goes at the start of the name and the gender icon at the
                        // end.
                        Drawable vip = number(brief.is_vip) > 0 ? icon(R.drawable.lanroza_vip_, 24) : null;
                        popupName.setCompoundDrawables(vip, null, icon("M".equals(brief.gender) ? R.drawable.icon_male : R.drawable.icon_female, 14), null);
                    }
                    popupGem.setText(String.format(getString(R.string.label_gem_num), brief.gem_num));
                    SpannableBuilder photos = new SpannableBuilder();
                    photos.append(getString(R.string.view_photos), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)));
                    if (number(brief.photo_num) > 0) {
                        // The photo count is appended, in a second colour, only when it is above
                        // zero.
                        photos.append("    ·    " + brief.photo_num + "张相片", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blog_content)));
                    }
                    popupPhotos.setText(photos);
                }

                @Override
                public void onReqFailed(String result) {
                }
            });
        }

        /** Opens the author's photos (user_photo_list, all of them) in the photo viewer. */
        private void showPhotos() {
            // Sends all set to 1 with the author's uid. popupCard must already be set, which
            // showAuthor does before this button can be tapped.
            FormBody body = userForm().add("all", "1").add("uid", popupCard.uid).build();
            post(body, "user_photo_list", new WallLoader.PhotoLoader() {
                @Override
                public void onReqSuccess(String result) {
                    JSONResult<List<UserPhoto>> reply = parse(result, new VoiceWallPhotoListTypeToken(this).getType());
                    // The viewer opens only for a non-empty list; the popup closes either way.
                    if (reply != null && reply.code == 0 && reply.data != null && reply.data.size() > 0) {
                        Intent intent = new Intent(context, OriginalPhotoActivity.class);
                        intent.putExtra("type", 3);
                        intent.putParcelableArrayListExtra("content", new ArrayList<>(reply.data));
                        intent.putExtra("position", 0);
                        startActivity(intent);
                    }
                    CommonUtils.dismissPopup(popupWindow);
                }

                @Override
                public void onReqFailed(String result) {
                    CommonUtils.dismissPopup(popupWindow);
                }
            });
        }

        // ---- private chat ----

        /**
         * A known chat partner opens the chat at once. Otherwise the partner list is fetched and
         * saved first; a partner then gets the chat, anyone else the album screen to start one.
         */
        void startChat(final UserVoiceCard card, final boolean fromPopup) {
            if (card.uid.equals(AppConfig2.userId)) {
                CommonUtils.showSneaker(activity, getString(R.string.no_chat_yourself), R.color.warning);
                return;
            }
            // A known partner skips the request entirely.
            if (chatted(card)) {
                openChat(card);
                return;
            }
            ResultListener<String> listener;
            // Both listeners do the same thing on success; the popup's listener also closes the
            // popup on failure.
            if (fromPopup) {
                listener = new StringListCallback() {
                    @Override
                    public void onReqSuccess(String result) {
                        onChatPartners((JSONResult<List<String>>) parse(result, new StringListToken(this).getType()), card);
                    }

                    @Override
                    public void onReqFailed(String result) {
                        CommonUtils.dismissPopup(popupWindow);
                    }
                };
            } else {
                listener = new WallHandler.ItemHandler.ListCallback() {
                    @Override
                    public void onReqSuccess(String result) {
                        onChatPartners((JSONResult<List<String>>) parse(result, new StringListResultType(this).getType()), card);
                    }

                    @Override
                    public void onReqFailed(String result) {
                    }
                };
            }
            post(userForm().build(), "user_chat_start_list", listener);
        }

        /**
         * Each returned uid is appended, comma-separated, and the string is saved: "7" plus ["9",
         * "12"] gives "7,9,12".
         */
        private void onChatPartners(JSONResult<List<String>> reply, UserVoiceCard card) {
            if (reply != null && reply.code == 0 && reply.data != null) {
                for (String uid : reply.data) {
                    chatUids += (AppUtils.isBlank(chatUids) ? "" : ",") + uid;
                }
                prefs.edit().putString("card_chat_uids", chatUids).apply();
            }
            // The card's author is checked again against the refreshed list. Without a match, the
            // album screen opens with the card instead. The author popup is closed in both cases.
            if (chatted(card)) {
                openChat(card);
            } else {
                Intent intent = new Intent(context, CardAlbumActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("content", card);
                startActivity(intent);
            }
            CommonUtils.dismissPopup(popupWindow);
        }

        private boolean chatted(UserVoiceCard card) {
            // Matches whole parts of the split string only: "7,9,12" holds "12" but not "1".
            return !AppUtils.isBlank(chatUids) && Arrays.asList(chatUids.split(",")).contains(card.uid);
        }

        private void openChat(UserVoiceCard card) {
            Intent intent = new Intent(context, PrivateChatActivity.class);
            intent.putExtra("content", card);
            intent.putExtra("from", 3);
            startActivity(intent);
            CommonUtils.dismissPopup(popupWindow);
        }

        // ---- translations popup ----

        void showTranslations(View anchor, UserVoiceCard card) {
            // cardId and card switch on every call, but the popup's texts refresh only when it
            // opens. Nothing here loads translations; tapping the count label runs loadPage(1, 1).
            cardId = card.card_id;
            this.card = card;
            if (translationPopup == null) {
                View view = inflater.inflate(R.layout.popup_translation, null, false);
                translationPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                translationPopup.setOutsideTouchable(true);
                translationPopup.setOnDismissListener(new VoiceWallTranslationDismissListener(this));
                translationList = (ListView) view.findViewById(R.id.translation_list);
                translationInput = (EditText) view.findViewById(R.id.translation_input);
                contentView = (TextView) view.findViewById(R.id.trans_content_view);
                translateHeaderView = (TextView) view.findViewById(R.id.trans_count_view);
                translateHeaderView.getPaint().setFakeBoldText(true);
                hintIcon = view.findViewById(R.id.hint_text);
                view.findViewById(R.id.cancel_translation).setOnClickListener(this);
                view.findViewById(R.id.submit_translation).setOnClickListener(this);
                translateHeaderView.setOnClickListener(this);
                // The footer is added before the adapter is set and stays hidden until a page
                // reports more.
                translationFooter = inflater.inflate(R.layout.listview_footer, translationList, false);
                translationList.addFooterView(translationFooter);
                translationAdapter = new TranslationAdapter();
                translationList.setAdapter(translationAdapter);
                CommonUtils.setLayoutVisible(false, translationFooter, context);
                translationInput.setOnFocusChangeListener(new VoiceWallFocusListener(this));
                translationList.setOnScrollListener(new VoiceWallTranslationScrollListener(this));
                translationList.setOnItemLongClickListener(new VoiceWallItemLongClickListener(this));
            }
            if (!translationPopup.isShowing()) {
                translationPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                CommonUtils.setWindowAlpha(0.8f, getWindow());
                contentView.setText(card.content);
                translateHeaderView.setText(String.format(getString(R.string.label_trans_count),
                        number(card.trans_count) > 0 ? card.trans_count + "条" : ""));
            }
        }

        /**
         * Loads one page of the translations of cardId; page 1 replaces the list. flag 1 (a tap
         * on the count label) first hides the keyboard.
         */
        void loadPage(int page, int flag) {
            if (flag > 0) {
                CommonUtils.hideKeyboard(context, translationInput);
            }
            loading = true;
            // The callback reads this field rather than its own page argument, so it treats any
            // reply as the page of the latest call.
            requestPage = page;
            if (requestPage == 1) {
                // A first page restarts the paging record.
                lastLoadedPage = 0;
            }
            FormBody body = userForm().add("card_id", cardId).add("page", String.valueOf(page)).build();
            post(body, "card_translation_list", new CardTransCallback() {
                @Override
                public void onReqSuccess(String result) {
                    loading = false;
                    JSONResult<List<CardTrans>> reply = parse(result, new CardTransListToken(this).getType());
                    // A blank, malformed or non-zero reply changes nothing.
                    if (reply == null || reply.code != 0 || translationPopup == null) {
                        return;
                    }
                    if (requestPage == 1) {
                        translations.clear();
                        if (reply.info != null && reply.info.get("done_it") != null) {
                            // done_it is kept only when the reply has it; otherwise the previous
                            // value stays.
                            doneCount = number(reply.info.get("done_it").toString());
                        }
                        int total = reply.info != null && reply.info.get("total") != null ? number(reply.info.get("total").toString()) : 0;
                        SpannableBuilder label = new SpannableBuilder();
                        // The header gets the same count label with one fixed word removed, drawn
                        // in the primary colour.
                        label.append(String.format(getString(R.string.label_trans_count), total > 0 ? total + "条" : "").replace("查看", ""),
                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)));
                        translateHeaderView.setText(label);
                        if (doneCount > 0) {
                            // The list, collapsed while typing, is opened to two fifths of the screen.
                            ViewGroup.LayoutParams params = translationList.getLayoutParams();
                            // For example, a screen 1920 px high gives a list 768 px high.
                            params.height = WytApplication.screenHeight * 2 / 5;
                            translationList.setLayoutParams(params);
                        }
                        hintIcon.setVisibility(total > 0 ? View.GONE : View.VISIBLE);
                        // The count is written back into the wall's card object and the wall
                        // refreshed, so that card's row shows the new number.
                        card.trans_count = String.valueOf(total);
                        notifyDataSetChanged();
                    }
                    // Rows are listed only once the user has translated this card, and a full page
                    // of PAGE_SIZE means more may follow.
                    if (doneCount > 0 && reply.data != null) {
                        translations.addAll(reply.data);
                        if (reply.data.size() > 0) {
                            // lastLoadedPage advances only on a page that had rows.
                            lastLoadedPage = requestPage;
                        }
                        hasMore = reply.data.size() >= PAGE_SIZE;
                    } else {
                        hasMore = false;
                    }
                    CommonUtils.setLayoutVisible(hasMore, translationFooter, context);
                    translationAdapter.notifyDataSetChanged();
                    if (doneCount <= 0) {
                        CommonUtils.showSneaker(activity, getString(R.string.no_trans), R.color.warning);
                    }
                }

                @Override
                public void onReqFailed(String result) {
                    loading = false;
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_translation:
                    CommonUtils.dismissPopup(translationPopup);
                    break;
                case R.id.submit_translation:
                    // The input is trimmed first, so whitespace-only input counts as empty and
                    // only shows a warning.
                    String content = translationInput.getText().toString().trim();
                    if (content.equals("")) {
                        CommonUtils.showSneaker(activity, getString(R.string.new_comment_first), R.color.warning);
                        break;
                    }
                    FormBody body = userForm().add("card_id", cardId).add("content", content).build();
                    post(body, "card_translation_edit", new VoiceWallTransCallback(this));
                    break;
                case R.id.trans_count_view:
                    // Reloads from page 1, and because flag is 1, hides the keyboard first.
                    loadPage(1, 1);
                    break;
                case R.id.view_photos:
                    showPhotos();
                    break;
                case R.id.view_action:
                    startChat(popupCard, true);
                    break;
                case R.id.give_gem:
                    Intent intent = new Intent(context, PayActivity.class);
                    intent.putExtra("pay_type", "give_gem");
                    intent.putExtra("pay_step", 7);
                    intent.putExtra("pay_action", "give_gem");
                    intent.putExtra("uid", popupCard.uid);
                    startActivity(intent);
                    CommonUtils.dismissPopup(popupWindow);
                    break;
                // The popup's play button only closes the popup.
                case R.id.play:
                    CommonUtils.dismissPopup(popupWindow);
                    break;
            }
        }

        /** Reply listeners, named for their Gson type tokens. */
        abstract class CardTransCallback implements ResultListener<String> {
        }

        abstract class StringListCallback implements ResultListener<String> {
        }

        /** Rows of the translations popup; the delete button shows on the user's own translations. */
        class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
            @Override
            public int getCount() {
                return translations.size();
            }

            @Override
            public Object getItem(int position) {
                return translations.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // No holder is used here; each bind looks the views up in the row again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listitem_translation, parent, false);
                }
                CardTrans translation = translations.get(position);
                if (!AppUtils.isBlank(translation.avatar)) {
                    ImageLoader.getInstance().displayImage(translation.avatar, (ImageView) convertView.findViewById(R.id.translation_avatar));
                }
                TextView nameView = (TextView) convertView.findViewById(R.id.translation_name);
                nameView.setText(translation.nickname);
                nameView.setCompoundDrawablePadding(4);
                nameView.setCompoundDrawables(number(translation.is_vip) > 0 ? icon(R.drawable.lanroza_vip_, 24) : null, null,
                        icon("M".equals(translation.gender) ? R.drawable.icon_male : R.drawable.icon_female, 14), null);
                // The owner tag shows when isowner is above zero.
                convertView.findViewById(R.id.translation_tag).setVisibility(number(translation.isowner) > 0 ? View.VISIBLE : View.GONE);
                ((TextView) convertView.findViewById(R.id.translation_content)).setText(translation.content);
                ((TextView) convertView.findViewById(R.id.translation_time)).setText(
                        AppUtils.isBlank(translation.edit_time) ? "" : AppUtils.formatTimeAgo(translation.edit_time, true));
                View deleteView = convertView.findViewById(R.id.delete_translation);
                // Only rows holding the user's own translations get the delete button and its
                // listener. Other rows get GONE and a null listener, so a recycled row keeps
                // neither.
                boolean own = AppConfig2.userId.equals(translation.uid);
                deleteView.setVisibility(own ? View.VISIBLE : View.GONE);
                deleteView.setOnClickListener(own ? this : null);
                // The translation travels to onClick on the view's tag.
                deleteView.setTag(translation);
                return convertView;
            }

            /** Deletes the user's translation of the card, then reloads the first page. */
            @Override
            public void onClick(View v) {
                CardTrans translation = (CardTrans) v.getTag();
                FormBody body = userForm().add("card_id", cardId).add("tr_id", translation.tr_id).build();
                post(body, "card_translation_delete", new ResultListener<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        // On success, page 1 is reloaded with flag 0, which leaves the keyboard as
                        // it is.
                        JSONResult reply = AppUtils.isBlank(result) ? null : JSONCommonResult.fromJsonString(result);
                        if (reply != null && reply.code == 0) {
                            CommonUtils.showSneaker(activity, getString(R.string.card_trans_deleted), R.color.finished);
                            loadPage(1, 0);
                        }
                    }

                    @Override
                    public void onReqFailed(String result) {
                    }
                });
            }
        }
    }
}
