/*
 * Lists the signed-in user's saved grammar items page by page, and toggles a sentence's favorite
 * state from a popup. onCreate builds the list with a loading footer and asks for page 1. loadPage
 * posts the user id, token and page number. On reply it merges the parsed items into the shared
 * grammars list that GrammarAdapter draws, then sets hasMore and sizes the footer to match. The
 * scroll and item-click listeners receive the activity itself and can reach its package-visible
 * fields. The favorite tap reads and writes the tag on favoriteLayout, and it can only happen
 * after initPopupWindow attaches that click listener.
 */
package com.lanroza.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.SpannableBuilder;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserGrammar;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class UserGrammarActivity extends AppCompatActivity
        implements View.OnClickListener {

    private ImageButton backButton;
    private Button actionButton;
    private TextView titleView;
    private PullToRefreshListView pullListView;
    private ListView listView;
    private GrammarAdapter adapter;
    /**
     * Last page that returned at least one item. It is 0 after a reload of page 1 and before any
     * page has brought data.
     */
    int loadedPage = 0;
    private LinearLayout footerView;

    private RequestBody formBody;
    private Request request;
    /**
     * Page of the latest request; the reply reads it back to set loadedPage.
     */
    private int currentPage = 1;
    /**
     * True from the start of loadPage until a non-blank reply or a failure arrives.
     */
    boolean loading;
    /**
     * Set from the size of the last page that parsed with code 0; it decides whether the footer
     * shows.
     */
    boolean hasMore = false;
    /**
     * Shared by loadPage, which fills it, and GrammarAdapter, which draws it. A reply for page 1
     * replaces its content and later pages append to it.
     */
    List<UserGrammar> grammars = new ArrayList<>();

    PopupWindow popupWindow;
    /**
     * Sent as sentence_id when the favorite state is toggled.
     */
    String sentenceId;
    TextView popupTitle;
    TextView popupSubtitle;
    TextView popupHint;
    TextView popupCloseButton;
    RelativeLayout favoriteLayout;
    ImageView favoriteIcon;
    TextView favoriteLabel;
    /**
     * Set true when a favorite tap starts a request.
     */
    boolean favoriteBusy = false;
    UserGrammar selectedGrammar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull_to_refresh_list_layout);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.user_grammar);

        actionButton = (Button) findViewById(R.id.action);
        actionButton.setVisibility(View.GONE);

        pullListView = (PullToRefreshListView) findViewById(
                R.id.pull_to_refresh_listview);
        // The inner ListView does the list work, so the footer, adapter and listeners attach to it
        // rather than to the pull-to-refresh wrapper.
        listView = pullListView.getRefreshableView();

        // Inflated with listView as parent but not attached, so it gets list layout params whose
        // height loadPage later changes.
        footerView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.listview_item_loading_more,
                listView, false);

        adapter = new GrammarAdapter();
        // The footer is added before setAdapter because older ListView versions refuse
        // addFooterView once an adapter is set.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        // The first page is requested before the scroll listener is attached, and loading turns
        // true here.
        this.loadPage(1);

        listView.setOnScrollListener(new UserGrammarScrollListener(this));
        listView.setOnItemClickListener(new UserGrammarItemClickListener(this));
    }

    void initPopupWindow() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_grammar, null);
        this.popupWindow = new PopupWindow(popupView);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup spans the full width and is two thirds of the screen height less 30 dp.
        this.popupWindow.setHeight(WytApplication.screenHeight * 2 / 3
                - AppUtils.dpToPx(this, 30.0F));
        // Focusable and outside-touchable let the popup take key input and react to touches
        // outside it; its dismissal runs UserGrammarDismissListener.
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);

        this.popupTitle = (TextView) popupView.findViewById(R.id.popup_title);
        this.popupSubtitle = (TextView) popupView.findViewById(R.id.popup_subtitle);
        this.popupHint = (TextView) popupView.findViewById(R.id.popup_hint);
        this.popupCloseButton = (TextView) popupView.findViewById(R.id.close_popup);
        // Both header lines of the popup draw in fake bold.
        this.popupTitle.getPaint().setFakeBoldText(true);
        this.popupSubtitle.getPaint().setFakeBoldText(true);
        this.popupCloseButton.setOnClickListener(this);
        this.popupWindow.setOnDismissListener(new UserGrammarDismissListener(this));

        this.favoriteLayout = (RelativeLayout) popupView.findViewById(R.id.favorite_layout);
        this.favoriteIcon = (ImageView) popupView.findViewById(R.id.favorite_icon);
        this.favoriteLabel = (TextView) popupView.findViewById(R.id.favorite_label);
        // The close and favorite views both route their clicks to this activity's onClick.
        this.favoriteLayout.setOnClickListener(this);
    }

    /**
     * Requests one page of grammar items. Page 1 is a reload: loadedPage drops to 0 and a good
     * reply replaces grammars instead of appending. Example: page 2 with 20 items gives loadedPage
     * 2 and hasMore true; page 3 with 7 items gives loadedPage 3 and hasMore false; an empty page
     * 4 leaves loadedPage at 3.
     */
    final void loadPage(final int page) {
        this.loading = true;
        this.currentPage = page;
        if (page == 1) {
            this.loadedPage = 0;
        }

        // Without a user id nothing is sent, and loading stays true as set above.
        if (!AppUtils.isBlank(AppConfig2.userId)) {
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("user_id", AppConfig2.userId)
                    .add("access_token", AppConfig2.accessToken)
                    .add("page", "" + currentPage);
            this.formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            // The endpoint name passes through TextHelper.wrap to give the URL, and the form is
            // sent as the POST body.
            this.request = requestBuilder.url(TextHelper.wrap("user_grammar_list"))
                    .post(formBody).build();

            Call call = OKHttpClientFactory.getAsyncHttpClient()
                    .newCall(request);
            RequestCallback requestCallback = new RequestCallback<>(
                    new ResultListener() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String receivedJSON = (String) result;

                            // A blank reply changes nothing: loading stays true and the list is
                            // not redrawn.
                            if (!AppUtils.isBlank(receivedJSON)) {
                                UserGrammarActivity.this.loading = false;

                                try {
                                    // Gson parses into the type given by UserGrammarListTypeToken,
                                    // and data is then cast to List<UserGrammar>.
                                    Type type = new UserGrammarListTypeToken(this).getType();
                                    Gson gson = new Gson();

                                    JSONResult jsonResult = gson
                                            .fromJson(receivedJSON, type);
                                    // A null result or a non-zero code leaves grammars and hasMore
                                    // as they were, but the footer and adapter still refresh
                                    // below.
                                    if (jsonResult != null && jsonResult.code == 0) {
                                        // Clearing only after a good reply keeps the old rows on
                                        // screen when a reload is rejected.
                                        if (page == 1) {
                                            UserGrammarActivity.this.grammars.clear();
                                        }

                                        if (jsonResult.data != null) {
                                            UserGrammarActivity.this.grammars
                                                    .addAll((List<UserGrammar>) jsonResult.data);

                                            // An empty page does not move loadedPage forward.
                                            if (((List<UserGrammar>) jsonResult
                                                    .data).size() > 0) {
                                                // This copies the currentPage field as it stands
                                                // when the reply arrives.
                                                UserGrammarActivity.this.loadedPage =
                                                        UserGrammarActivity.this.currentPage;
                                            }

                                            // A full page of 20 means more items may follow
                                            if (((List<UserGrammar>) jsonResult.data).size()
                                                    >= 20) {
                                                UserGrammarActivity.this.hasMore = true;
                                            } else {
                                                UserGrammarActivity.this.hasMore = false;
                                            }
                                        } else {
                                            // A reply with no data ends paging.
                                            UserGrammarActivity.this.hasMore = false;
                                        }
                                    }
                                } catch (JsonParseException e) {
                                    // A malformed reply is only logged; hasMore keeps its earlier
                                    // value and the footer code below still runs.
                                    e.printStackTrace();
                                }

                                // With hasMore the footer shows at 55 dp; otherwise it is hidden
                                // and shrunk to 1 dp.
                                final ViewGroup.LayoutParams params = footerView
                                        .getLayoutParams();
                                if (UserGrammarActivity.this.hasMore) {
                                    params.height = AppUtils.dpToPx(UserGrammarActivity.this,
                                            55.0F);
                                    footerView.setVisibility(View.VISIBLE);
                                } else {
                                    footerView.setVisibility(View.GONE);

                                    params.height = AppUtils.dpToPx(UserGrammarActivity.this, 1.0F);
                                }

                                // Redraws the rows from grammars after every non-blank reply, good
                                // or not.
                                UserGrammarActivity.this.adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            // A failure only clears loading; the list and the footer stay as they
                            // were.
                            String receivedData = (String) result;

                            UserGrammarActivity.this.loading = false;
                        }
                    });
            // The request runs asynchronously, so loadPage returns before any reply is handled.
            call.enqueue(requestCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the popup's close button, the favorite row and the back button.
        switch (v.getId()) {
            case R.id.close_popup:
                CommonUtils.dismissPopup(this.popupWindow);
                break;
            case R.id.favorite_layout:
                // Marks a favorite request as started.
                this.favoriteBusy = true;
                // A non-zero tag means the sentence is a favorite already, so it gets removed
                int flag = (int) v.getTag();
                // Example: tag 1 gives flag 0, a removal; tag 0 gives flag 1, an add.
                flag = (flag != 0) ? 0 : 1;

                // Without a user id no request is sent, and favoriteBusy stays true.
                if (!AppUtils.isBlank(AppConfig2.userId)) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.accessToken);
                    formBuilder.add("sentence_id", sentenceId);
                    formBuilder.add("flag", String.valueOf(flag));
                    this.formBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    this.request = requestBuilder.url(TextHelper.wrap("grammar_addto_favorites"))
                            .post(this.formBody).build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
                    // Copied into a final local so the callback sees the flag of this very
                    // request.
                    final int favoriteFlag = flag;
                    RequestCallback requestCallback = new RequestCallback<>(
                            new ResultListener() {
                                @Override
                                public void onReqSuccess(Object result) {
                                    String receivedData = (String) result;
                                    if (!AppUtils.isBlank(receivedData)) {
                                        JSONResult jsonResult = JSONCommonResult.fromJsonString(receivedData);
                                        if (jsonResult != null && jsonResult.code == 0) {

                                            UserGrammarActivity context = UserGrammarActivity.this;

                                            // The popup changes only after the server answers with
                                            // code 0. Adding shows ic_heart_a with the remove
                                            // label in red; removing shows ic_heart_b with the add
                                            // label in grey.
                                            if (favoriteFlag > 0) {
                                                favoriteIcon.setImageResource(R.drawable.ic_heart_a);
                                                favoriteLabel.setText(R.string.copy_remove_favorite);
                                                favoriteLabel.setTextColor(
                                                        ContextCompat.getColor(
                                                                context, R.color.red_500));
                                            } else {
                                                favoriteIcon.setImageResource(R.drawable.ic_heart_b);
                                                favoriteLabel.setText(R.string.copy_add_favorite);
                                                favoriteLabel.setTextColor(
                                                        ContextCompat.getColor(
                                                                context, R.color.grey_500));
                                            }

                                            // Storing the new state as the tag makes the next tap
                                            // send the opposite flag.
                                            favoriteLayout.setTag(favoriteFlag);
                                            User user = User.getCurrentUser();

                                            // Keeps the current user's gp_count in step: plus one
                                            // on add, minus one on removal but never below 0, so a
                                            // removal at 0 leaves it at 0.
                                            int gpCount = user.getGp_count();
                                            if (favoriteFlag == 1) {
                                                user.setGp_count(gpCount + 1);
                                            } else if (gpCount > 0) {
                                                user.setGp_count(gpCount - 1);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onReqFailed(Object result) {
                                    String receivedData = (String) result;
                                }
                            });
                    call.enqueue(requestCallback);
                }
                break;
            case R.id.back_button:
                // The back button reports RESULT_OK, the same as the back key in onBackPressed.
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key reports RESULT_OK too, so the settings screen redraws.
        this.setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Draws one row per entry of the activity's grammars list, reading it by position.
     */
    private class GrammarAdapter extends BaseAdapter {

        private Context context;
        private UserGrammar currentGrammar;
        private SpannableBuilder spanBuilder;

        private GrammarAdapter() {
            this.context = UserGrammarActivity.this;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return (UserGrammarActivity.this.grammars == null) ? 0 :
                    UserGrammarActivity.this.grammars.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read grammars directly, so no item object is exposed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GrammarViewHolder holder;
            // New rows get a holder stored as the view's tag, and recycled rows take it back, so
            // findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(
                        R.layout.listview_user_grammar_item, parent, false);
                holder = new GrammarViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GrammarViewHolder) convertView.getTag();
            }

            // currentGrammar is overwritten for each row and is only meaningful during this call.
            this.currentGrammar =
                    UserGrammarActivity.this.grammars.get(position);
            holder.titleView.setText(this.currentGrammar.grammar_title);
            holder.contentView.setText(this.currentGrammar.content);

            // The info line is course name, a " | " separator coloured with R.color.divider, then
            // the lesson title. A new builder for each row keeps text from an earlier row out of
            // it.
            this.spanBuilder = new SpannableBuilder();
            this.spanBuilder.appendText(this.currentGrammar.course_name);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(this.context, R.color.divider));
            this.spanBuilder.append(" | ", colorSpan);
            this.spanBuilder.appendText(this.currentGrammar.lesson_title);
            holder.infoView.setText(this.spanBuilder);

            return convertView;
        }

        protected class GrammarViewHolder {
            private TextView titleView;
            private TextView contentView;
            private TextView infoView;

            public GrammarViewHolder(View itemView) {
                this.titleView = (TextView) itemView.findViewById(R.id.grammar_title);
                // The title's fake bold is set once per holder and carries over when the view is
                // reused.
                this.titleView.getPaint().setFakeBoldText(true);
                this.contentView = (TextView) itemView.findViewById(R.id.grammar_content);
                this.infoView = (TextView) itemView.findViewById(R.id.grammar_info);
            }
        }
    }
}
