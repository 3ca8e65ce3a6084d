/*
 * Shows a paged list of voice cards fetched from the card_list endpoint, in one of two modes
 * chosen by the intent extra "type". Mode 5 lists the cards of the CardTheme passed as the
 * "content" extra and offers a rules popup; mode 6, the default, hides the right button. onCreate
 * wires the list, footer and adapter, then calls loadCards with an empty min_time for the first
 * page, and later pages pass the lastTime cursor taken from the last card of the previous reply.
 * The activity owns the cards list and hands it to CardAdapter, so each reply changes it in place
 * and then notifies the adapter. lastTime, hasMore and isLoading are package-visible fields, and
 * loadCards is non-private.
 */
package com.lanroza.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.card.CardAdapter;
import com.ralvelin.lanroza.model.CardTheme;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.TextHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class ChoicestAlbumActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only when type is 5 and read only inside type == 5 branches, for the title and the
     * theme_id form field; it stays null in mode 6.
     */
    private CardTheme theme;

    private ListView listView;

    private LinearLayout footerView;

    /**
     * Backing list shared with CardAdapter; it is never reassigned, only cleared and appended to,
     * so the adapter always sees the same instance.
     */
    private List<UserVoiceCard> cards = new ArrayList<>();

    private CardAdapter adapter;

    private ImageButton backButton;

    private Button rightButton;

    private TextView titleView;

    /**
     * Mode from the intent, 5 or 6; any other value matches neither branch in onCreate or
     * loadCards.
     */
    private int type;

    /**
     * Cursor sent as min_time for the next page; it is empty until the first non-empty reply sets
     * it from that reply's last card.
     */
    String lastTime = "";
    /**
     * True after a page that held cards, false after an empty page; after each parsed reply it
     * decides whether the footer is shown.
     */
    boolean hasMore = false;

    /**
     * Set true when loadCards starts and false when a success reply arrives.
     */
    boolean isLoading;

    private Request request;
    private RequestBody formBody;

    private PopupWindow popupWindow;

    private TextView rulesText;

    private TextView closeView;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.right_button:
                //显示规则弹窗
                if (popupWindow == null) {
                    View view1 = getLayoutInflater().inflate(R.layout.layout_choicest_rule, null);
                    popupWindow = new PopupWindow(view1);
                    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOnDismissListener(new ChoicestAlbumDismissListener(ChoicestAlbumActivity.this));
                    rulesText = (TextView) view1.findViewById(R.id.rules_text);
                    closeView = (TextView) view1.findViewById(R.id.close_view);
                    // Clicks on the close view come back to this onClick under R.id.close_view,
                    // which dismisses the popup.
                    closeView.getPaint().setFakeBoldText(true);
                    closeView.setOnClickListener(this);

                    // The rules text is one spannable: a bold 17dp title in the primary text
                    // colour, then paragraphs separated by blank lines, with r05 and r10 in bold.
                    SpannableBuilder titleBuilder = new SpannableBuilder();
                    titleBuilder.append(getString(R.string.r03), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 17.0F)), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryTextColor)), new StyleSpan(Typeface.BOLD));
                    titleBuilder.appendText("\n\n");
                    titleBuilder.appendText(getString(R.string.r04));
                    titleBuilder.appendText("\n\n");
                    titleBuilder.append(getString(R.string.r05), new StyleSpan(Typeface.BOLD));
                    titleBuilder.appendText("\n");
                    titleBuilder.appendText(getString(R.string.r06));
                    titleBuilder.appendText("\n");
                    titleBuilder.appendText(getString(R.string.r07));
                    titleBuilder.appendText("\n");
                    titleBuilder.appendText(getString(R.string.r08));
                    titleBuilder.appendText("\n\n");
                    titleBuilder.appendText(getString(R.string.r09));
                    titleBuilder.appendText("\n\n");
                    titleBuilder.append(getString(R.string.r10), new StyleSpan(Typeface.BOLD));
                    titleBuilder.appendText(getString(R.string.r11));
                    rulesText.setText(titleBuilder);
                }
                // Skips showing an already visible popup; while it shows, the activity window is
                // dimmed to 0.45 alpha.
                if (popupWindow != null && !popupWindow.isShowing()) {
                    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    CommonUtils.setWindowAlpha(0.45f, getWindow());
                }
                break;
            case R.id.close_view:
                CommonUtils.dismissPopup(popupWindow);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choicest_album);

        // A missing "type" extra falls back to mode 6.
        type = getIntent().getIntExtra("type", 6);

        if (type == 5){
            theme = getIntent().getParcelableExtra("content");
        }

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        rightButton = (Button) findViewById(R.id.right_button);

        titleView = (TextView) findViewById(R.id.activity_title);


        //显示主题名作为标题
        if (type == 5){
            titleView.setText(theme.theme_name);
            rightButton.setText(R.string.choicest_activity_rule);
            rightButton.setTextColor(ContextCompat.getColor(this, R.color.sysIconColor));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            params.width = AppUtils.dpToPx(this, 80);
            rightButton.setLayoutParams(params);
            rightButton.setTextSize(16);
            rightButton.setOnClickListener(this);
        }
        else if (type == 6){
            rightButton.setVisibility(View.GONE);
            rightButton.setOnClickListener(null);
            titleView.setText(R.string.title_choicest_album);
        }

        listView = (ListView) findViewById(R.id.main_card_list);
        //创建FooterView
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_footer_choicest_album, listView, false);
        adapter = new CardAdapter(ChoicestAlbumActivity.this, cards, 0, 1, getSupportFragmentManager());
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        // An empty min_time asks for the first page and makes the success handler clear the list
        // first.
        loadCards("");

        listView.setOnScrollListener(new ChoicestAlbumScrollListener(ChoicestAlbumActivity.this));
    }

    /**
     * Builds a form for the current mode (mode 5 also sends theme_id), posts it to card_list, and
     * on success parses the reply, updates the cards, the cursor and hasMore, then refreshes the
     * footer and adapter.
     */
    final void loadCards(final String min_time){
        isLoading = true;
        if (type == 5){
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBuilder.add("theme_id", theme.theme_id);
            formBuilder.add("min_time", min_time);
            formBuilder.add("type", String.valueOf(type));
            formBody = formBuilder.build();
        }
        else if (type == 6){
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBuilder.add("min_time", min_time);
            formBuilder.add("type", String.valueOf(type));
            formBody = formBuilder.build();
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("card_list")).post(formBody);
        request = requestBuilder.build();
        //发起请求
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new CardListCallback() {
            @Override
            public void onReqSuccess(Object response) {
                String jsonString = (String) response;

                isLoading = false;

                if (!AppUtils.isBlank(jsonString)) {
                    try {
                        //Gson解析
                        Type type = new ChoicestAlbumCardListTypeToken(this).getType();
                        JSONResult<List<UserVoiceCard>> jsonResult = new Gson()
                                .fromJson(jsonString, type);

                        if (jsonResult != null && jsonResult.code == 0) {

                            // A blank min_time means a first-page load, so the new page replaces
                            // the list; any other value appends to it.
                            if (AppUtils.isBlank(min_time)) {
                                cards.clear();
                            }

                            if (jsonResult.data != null && jsonResult.data.size() > 0) {
                                cards.addAll(jsonResult.data);
                                hasMore = true;
                                //获取lastTime，用于下次请求的min_time
                                int lastIndex = jsonResult.data.size() - 1;
                                if (lastIndex > -1){
                                    if (ChoicestAlbumActivity.this.type == 5){
                                        if (jsonResult.data.get(lastIndex).status.equals("waiting")){
                                            ChoicestAlbumActivity.this.lastTime = jsonResult.data.get(lastIndex).edit_time;
                                        }
                                        else{
                                            ChoicestAlbumActivity.this.lastTime = jsonResult.data.get(lastIndex).post_time;
                                        }
                                    }
                                    else if (ChoicestAlbumActivity.this.type == 6){
                                        ChoicestAlbumActivity.this.lastTime = jsonResult.data.get(lastIndex).like_time;
                                    }
                                }
                            }
                            else{
                                hasMore = false;
                            }
                        }

                    } catch (JsonParseException e) {
                        // data 数据结构不正确
                        e.printStackTrace();
                    }

                    // Runs after any non-blank reply, even when parsing failed or code was
                    // non-zero; in those cases hasMore keeps its previous value.
                    CommonUtils.setLayoutVisible(hasMore, footerView, ChoicestAlbumActivity.this);

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReqFailed(Object errorString) {
                String errorMsg = (String) errorString;

            }
        });

        call.enqueue(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the adapter to stop its player when the activity is destroyed.
        adapter.stopPlayer();
    }

    /**
     * The card_list listener.
     */
    abstract class CardListCallback implements ResultListener {
    }
}
