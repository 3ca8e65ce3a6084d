/*
 * Builds a poster that can be shared. onCreate fills the heading, text and source lines from the
 * Parcelable it is given, then posts PosterLayoutRunnable to size the bar once the text is laid
 * out. It then attaches CoverAdapter to a horizontal strip and asks the server for covers. The
 * covers live in posterCovers, which CoverAdapter reads by position. Binding the chosen row calls
 * back into showCover, which loads the large picture into the poster. A card's share captures the
 * poster layout as it is drawn on screen, so the cover and text currently shown are what gets
 * sent.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.PosterCover;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.RequestCallback;
import com.mylhyl.circledialog.CircleDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import cn.zalnera.AppConfig2;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Draws a poster of a voice card (type 0) or of an achievement (type 1), passed as the "data"
 * extra. The cover is picked from the list poster_cover_list returns; the bar beside the card
 * text takes its colour from the chosen cover. A card's poster is shared as an image to WeChat;
 * an achievement's share opens ShareAchievementActivity.
 */
public class PosterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 0 for a card, 1 for an achievement.
     */
    int posterType;
    View colorBar;
    TextView contentText;
    /**
     * Owned by the activity but read by CoverAdapter on every bind. Whatever fills it must call
     * notifyDataSetChanged on coverAdapter before the strip and the first cover can appear.
     */
    List<PosterCover> posterCovers = new ArrayList<>();
    CoverAdapter coverAdapter;

    private LinearLayout posterLayout;
    private ImageView coverImage;
    private TextView titleText, achievementTitle, sourceText, footerText;
    private RecyclerView coverList;
    /**
     * Only one of these two is set, chosen by posterType: card for 0 or any other value,
     * achievement for 1. The share button later reads achievement.
     */
    private UserVoiceCard card;
    private Achievement achievement;
    private RequestBody requestBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        AppHelper.setStatusBarColor2(this, 0xff333333, 0);

        // A missing extra reads as 0, so the screen then expects a voice card in "data".
        posterType = getIntent().getIntExtra("type", 0);

        posterLayout = (LinearLayout) findViewById(R.id.poster_LL);
        coverImage = (ImageView) findViewById(R.id.poster_cover_iv);
        achievementTitle = (TextView) findViewById(R.id.poster_achievement_tit);
        titleText = (TextView) findViewById(R.id.poster_tit);
        colorBar = findViewById(R.id.poster_tit_V);
        contentText = (TextView) findViewById(R.id.poster_tv1);
        sourceText = (TextView) findViewById(R.id.poster_tv1a);
        footerText = (TextView) findViewById(R.id.poster_tv2);
        findViewById(R.id.poster_close).setOnClickListener(this);
        findViewById(R.id.poster_share).setOnClickListener(this);

        // Both branches dereference the "data" extra at once, so the caller must put a Parcelable
        // there whose type matches "type".
        if (posterType == 1) {
            achievement = getIntent().getParcelableExtra("data");
            achievementTitle.setVisibility(View.VISIBLE);
            achievementTitle.setText(achievement.name);
            // An achievement poster is signed with the current user's nickname; a card poster, in
            // the other branch, with the card author's.
            titleText.setText(User.getCurrentUser().getNickname());
            contentText.setText(achievement.desc);
            // Shows progress as count over tasks; for example, count 3 and tasks 5 give "3/5".
            sourceText.setText(achievement.count + "/" + achievement.tasks);
        } else {
            card = getIntent().getParcelableExtra("data");
            // GONE rather than INVISIBLE, so a card poster leaves no gap where the achievement
            // heading would be.
            achievementTitle.setVisibility(View.GONE);
            titleText.setText(card.nickname);
            contentText.setText(card.content);
            sourceText.setText(card.source);
        }
        footerText.setText(R.string.app_name);
        // The bar is sized from the laid-out text, so it waits for the first layout pass.
        contentText.post(new PosterLayoutRunnable(this));

        coverList = (RecyclerView) findViewById(R.id.poster_cover_recyclerview);
        // Horizontal and not reversed, so cover 0 sits at the left.
        coverList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        coverAdapter = new CoverAdapter(this);
        // The adapter is in place before loadCovers runs, so a reply that arrives quickly has a
        // list to refresh.
        coverList.setAdapter(coverAdapter);

        loadCovers();
    }

    /**
     * Asks poster_cover_list for the covers of this poster type; PosterListCallback fills the list.
     */
    private void loadCovers() {
        FormBody.Builder builder = new FormBody.Builder();
        // The request carries the logged-in user's id and token from AppConfig2, plus the poster
        // type, so the server can return covers for cards or for achievements.
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        builder.add("type", String.valueOf(posterType));
        // The body and the request are kept in fields; each call to loadCovers replaces both.
        requestBody = builder.build();
        request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "poster_cover_list");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // Enqueued on OkHttp's async client, so onCreate returns before any cover is known, and
        // the strip stays empty until the reply arrives.
        call.enqueue(new RequestCallback<>(new PosterListCallback(this)));
    }

    /**
     * Shows the large picture of the chosen cover; its loading listener colours the bar.
     */
    void showCover(PosterCover cover) {
        // Each call replaces the poster's picture. The listener is handed coverAdapter rather than
        // the cover, so the bar's colour is worked out from the loaded image.
        ImageLoader.getInstance().displayImage(cover.photo_large, coverImage, new PosterColorLoadingListener(coverAdapter));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poster_close:
                finish();
                break;
            case R.id.poster_share:
                // An achievement is shared as its own picture, made by ShareAchievementActivity.
                if (posterType == 1) {
                    // Only the achievement is passed along; nothing is captured here, and the
                    // break skips the share dialog.
                    startActivity(new Intent(this, ShareAchievementActivity.class).putExtra("data", achievement));
                    break;
                }
                // The order of these two rows fixes the index that reaches
                // runInBackgroundWithBitmap.
                String[] items = new String[]{getString(R.string.share_to_wechat), getString(R.string.share_to_moments)};
                new CircleDialog.Builder()
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The share task recycles the bitmap, so every share draws the
                                // poster again. Row 0 sends to a chat, row 1 to the timeline.
                                Bitmap bitmap = CommonUtils.captureViewToBitmap(posterLayout, PosterActivity.this);
                                // The dialog item's id, cast to int, is passed as the share target
                                // together with the freshly captured bitmap.
                                AppHelper.runInBackgroundWithBitmap((int) id, PosterActivity.this, bitmap);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .show(getSupportFragmentManager());
                break;
        }
    }

    /**
     * The cover thumbnails. Tapping one makes it the poster's cover; the first cover is shown as
     * soon as the list arrives.
     */
    class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverHolder> {
        final PosterActivity posterActivity;
        /**
         * Starts at 0, so the first cover is the chosen one as soon as the list is bound.
         */
        private int selected = 0;
        /**
         * The photo_large URL last sent to showCover; it is null until the chosen row is bound for
         * the first time.
         */
        private String shownCover;

        CoverAdapter(PosterActivity activity) {
            this.posterActivity = activity;
        }

        @NonNull
        @Override
        public CoverHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(posterActivity).inflate(R.layout.item_poster_cover, parent, false);
            return new CoverHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CoverHolder holder, final int position) {
            final PosterCover cover = posterCovers.get(position);
            ImageLoader.getInstance().displayImage(cover.photo_small, holder.coverView);
            // The frame behind the thumbnail serves as the highlight: theme colour for the chosen
            // row, white for every other row.
            holder.frame.setBackgroundColor(ContextCompat.getColor(posterActivity,
                    position == selected ? R.color.col_main_theme_color : R.color.white));
            // A cover is loaded only when the chosen row binds with a URL not yet shown. For
            // example, tapping row 2 sets selected to 2 and rebinds every row; row 2's URL differs
            // from shownCover, so showCover runs once. Scrolling row 2 out and back rebinds it
            // with the same URL, so nothing reloads.
            if (position == selected && (shownCover == null || !shownCover.equals(cover.photo_large))) {
                shownCover = cover.photo_large;
                posterActivity.showCover(cover);
            }
            holder.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured at bind time. notifyDataSetChanged rebinds every row,
                    // so each click listener is rebuilt with its current position and the
                    // highlight moves to the new choice.
                    selected = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until covers arrive, so no row binds and no cover shows before then.
            return posterCovers.size();
        }

        class CoverHolder extends RecyclerView.ViewHolder {
            final LinearLayout frame;
            final ImageView coverView;

            CoverHolder(View view) {
                super(view);
                frame = (LinearLayout) view.findViewById(R.id.item_poster_cover_LL);
                coverView = (ImageView) view.findViewById(R.id.item_poster_cover);
            }
        }
    }
}
