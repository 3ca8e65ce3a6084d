/*
 * Drives a list of voice cards, where each row shows the author, text cut to a few lines, a
 * waveform, the like count and the translation count, and sends its taps to a per-row
 * CardClickListener. One ExoPlayer is created on the first play tap and shared by every row.
 * playingCardId, playingHolder and playingCard record which row owns that player, and its state
 * listener redraws that row's waveform and progress text. Three popups (translations, author
 * profile, like animation) are each built on first use and then reused, and cardId and view tags
 * tell them which card they serve. Network actions post form bodies carrying the user id and
 * access token through OkHttp, then update views and the card objects in their callbacks.
 */
package com.ralvelin.lanroza.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.AlbumActivity;
import com.lanroza.activity.CardAlbumActivity;
import com.lanroza.activity.CardToWordsActivity;
import com.lanroza.activity.OriginalPhotoActivity;
import com.lanroza.activity.PayActivity;
import com.lanroza.activity.PrivateChatActivity;
import com.lanroza.activity.VoiceCardDetailActivity;
import com.lanroza.activity.WytApplication;
import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserBrief;
import com.ralvelin.lanroza.model.UserPhoto;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.AudioWaveView;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.TextHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

public class CardAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    FragmentManager fragmentManager;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    Context context;
    Activity activity;
    PopupWindow translationPopup;
    private CardClickListener itemClickListener;
    /**
     * Number of lines a row's content shows before it is cut. The runnable posted in getView
     * compares the laid-out line count with it to decide whether the expand view appears.
     */
    private int maxLines = 3;
    /**
     * The constructor assigns the caller's list to this field, so edits made here to a card's
     * like_count, like_flag or trans_count change the caller's objects as well.
     */
    List<UserVoiceCard> cards = new ArrayList<>();
    /**
     * playingCardId, playingHolder and playingCard are set together on every play tap. The player
     * listener and timeHandler draw into playingHolder and parse playingCard's waveform, so all
     * three must be set before the player reports a state.
     */
    private String playingCardId;
    private CardHolder playingHolder;
    private UserVoiceCard playingCard;
    private List<Double> leftWave;
    private LinearLayout footerView;
    private TextView titleView, cancelView, submitView;
    ListView translationList;
    ImageView previewImage;
    PopupWindow previewPopup;
    private TextView contentView;
    EditText translationInput;
    /**
     * When greater than zero, rows show the album button and get its click listener. Otherwise the
     * button is hidden and its listener is cleared.
     */
    private int mode;
    TranslationAdapter translationAdapter;
    List<CardTrans> translations = new ArrayList<>();
    TextView transCountView;
    TextView hintView;
    /**
     * True from the start of loadTranslations until a successful response has been parsed.
     */
    boolean loading;
    /**
     * The card the translation popup serves. The view_trans tap sets it, and the submit, delete
     * and list requests all send it as card_id.
     */
    String cardId;
    /**
     * Parsed from "done_it" in the info of a page-1 translation response. While it is zero, no
     * rows are added and a warning is shown. A page-1 response without that key leaves the
     * previous value in place.
     */
    private int doneCount;
    /**
     * progressHandler runs progressRunnable on the main thread, which redraws the playing row's
     * waveform every 10 ms while the player wants to play. STATE_ENDED and stopPlayer remove it.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * A value of 1 shows each card's album title in its row. Any other value hides it.
     */
    private int listType;
    private TextView profileDelete, profileChat, profileAction, profilePhotos;
    PopupWindow profilePopup;
    private RoundedImageView profileAvatar;
    private TextView profileName;
    private TextView profileGem;
    /**
     * Parsed waveform JSON. The code reads "left" as a list of doubles for the wave and "duration"
     * as a number of seconds; it multiplies duration by 1000 before comparing it with player
     * positions in milliseconds.
     */
    private Map<String, Object> waveformData;
    private String durationText;
    private Type mapType;
    UserVoiceCard currentCard;
    private SharedPreferences prefs;
    /**
     * Comma-separated uids of users already chatted with. The constructor loads it from prefs, the
     * user_chat_start_list responses append to it, and it is saved back under "card_chat_uids".
     */
    private String chatUids = "";
    /**
     * Result of the last checkChatted call, 1 if the card's author was found and 0 if not. Callers
     * read it right after calling checkChatted.
     */
    private int alreadyChatted;
    /**
     * Scratch fields reused by several requests. Each request is built and enqueued in the same
     * method, and the Call keeps its own Request, so a later overwrite does not change a call
     * already enqueued.
     */
    RequestBody formBody;
    Request request;
    /**
     * Created by startProgressTimer and scheduled on STATE_READY at a one-second period.
     * cancelProgressTimer cancels both and sets them to null.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Elapsed playback time shown in the playing row's progress text. cancelProgressTimer resets
     * it to 0, so text written after a cancel shows zero.
     */
    long playPosition = 0;

    /**
     * Translation paging state. Asking for page 1 resets loadedPage to 0. loadedPage moves to
     * requestPage only when a page returns at least one row. hasMore is true when a page returns
     * 20 or more rows.
     */
    int loadedPage = 0;
    int requestPage = 1;
    boolean hasMore = false;
    // Shows the elapsed playback time sent with message 1
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Needs playingHolder to be set. The long under key "time" is formatted and
                // followed by a slash, so that the duration view next to it completes the
                // "elapsed/total" text.
                playingHolder.progressView.setText(AppUtils.formatTimestamp(msg.getData().getLong("time")) + "/");
            }
        }
    };
    /**
     * Scratch drawables shared by getView, which uses genderIcon for both the gender and like
     * icons, and by the user_brief callback, which uses both fields for the profile name.
     */
    private Drawable genderIcon;
    private Drawable vipIcon;

    /**
     * Builds the translation popup but does not show it. It is called once, while translationPopup
     * is null, and the view_trans click then shows it. It wires the cancel, submit and count views
     * to this adapter's onClick, and the list to its paging, long-click and focus listeners.
     */
    private void showTranslationPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_translation,
                null, false);
        translationPopup = new PopupWindow(view);
        translationPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        translationPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        translationPopup.setFocusable(true);
        translationPopup.setOutsideTouchable(true);
        translationPopup.setOnDismissListener(new ListDismissListener(CardAdapter.this));
        translationList = view.findViewById(R.id.translation_list);
        translationInput = view.findViewById(R.id.translation_input);
        submitView = view.findViewById(R.id.submit_translation);
        submitView.setOnClickListener(CardAdapter.this);
        // The footer is inflated with translationList as parent but not attached. This gives it
        // layout params, which setFooterVisible reads and changes through getLayoutParams.
        footerView = (LinearLayout) activity.getLayoutInflater().
                inflate(R.layout.listview_footer, translationList, false);
        titleView = view.findViewById(R.id.translation_view);
        titleView.getPaint().setFakeBoldText(true);
        cancelView = view.findViewById(R.id.cancel_translation);
        cancelView.getPaint().setFakeBoldText(true);
        cancelView.setOnClickListener(CardAdapter.this);
        contentView = view.findViewById(R.id.trans_content_view);
        transCountView = view.findViewById(R.id.trans_count_view);
        transCountView.getPaint().setFakeBoldText(true);
        transCountView.setOnClickListener(this);
        hintView = view.findViewById(R.id.hint_text);

        translationAdapter = new TranslationAdapter();
        // The footer is added before setAdapter because older Android versions only accept
        // addFooterView before an adapter is set.
        translationList.addFooterView(footerView);
        translationList.setAdapter(translationAdapter);
        // Kept collapsed until a loaded page reports that more rows exist.
        setFooterVisible(false);
        translationInput.setOnFocusChangeListener(new ResultFocusListener(CardAdapter.this));
        translationList.setOnScrollListener(new LoadMoreScrollListener(CardAdapter.this));
        translationList.setOnItemLongClickListener(new TransLongClickListener(CardAdapter.this));
    }

    /**
     * Builds the author profile popup once, without showing it. The profile_avatar click shows it
     * and tags its photos, gem and action views with the card, and onClick reads the card back
     * from those tags.
     */
    private void showProfilePopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_card_profile,
                null, false);
        profilePopup = new PopupWindow(view);
        profilePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        profilePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        profilePopup.setFocusable(true);
        profilePopup.setOutsideTouchable(true);
        profilePopup.setOnDismissListener(new PopupDismissListener(CardAdapter.this));
        profileAvatar = view.findViewById(R.id.popup_avatar);
        profileName = view.findViewById(R.id.nickname_view);
        profileGem = view.findViewById(R.id.gem_view);
        profilePhotos = view.findViewById(R.id.view_photos);
        profileAction = view.findViewById(R.id.view_action);
        // The field names do not match the ids they hold. onClick treats give_gem as the gem gift,
        // which opens payment, and play as a plain dismiss.
        profileDelete = view.findViewById(R.id.give_gem);
        profileChat = view.findViewById(R.id.play);
        profileChat.getPaint().setFakeBoldText(true);
        profileDelete.getPaint().setFakeBoldText(true);
        profileAction.getPaint().setFakeBoldText(true);
        profileName.getPaint().setFakeBoldText(true);
        profilePhotos.getPaint().setFakeBoldText(true);
        profilePhotos.setOnClickListener(CardAdapter.this);
        profileDelete.setOnClickListener(CardAdapter.this);
        profileChat.setOnClickListener(CardAdapter.this);
        profileAction.setOnClickListener(CardAdapter.this);
    }

    /**
     * Full-screen popup holding the image used for the like animation. It is built on the first
     * successful like and shown again on later likes while it is not showing.
     */
    private void createPreviewPopup() {
        View view = activity.getLayoutInflater().inflate(R.layout.popup_thumb_preview, null, false);
        previewPopup = new PopupWindow(view);
        previewPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        previewPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        previewImage = view.findViewById(R.id.preview_image);
    }

    /**
     * Both the timer and the task are cancelled and then set to null. A cancelled java.util.Timer
     * or TimerTask cannot be scheduled again, so startProgressTimer must build new ones. Resetting
     * playPosition here makes the next progress text start from zero.
     */
    private void cancelProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }

        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        playPosition = 0;
    }

    /**
     * Only creates the timer and task; the caller schedules them. The task is made only when a new
     * timer is made. cancelProgressTimer always clears both, so they are created as a pair.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            if (progressTask == null) {
                progressTask = new TimerTickTask(CardAdapter.this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the buttons inside the translation and profile popups. Views inside rows go to
        // CardClickListener instead.
        switch (view.getId()) {
            case R.id.cancel_translation:
                CommonUtils.dismissPopup(translationPopup);
                break;
            case R.id.submit_translation:

                String content = translationInput.getText().toString();
                // Only an exactly empty string is refused, with a warning and no request. Text
                // made only of spaces is still posted.
                if (content.equals("")) {
                    CommonUtils.showSneaker(activity, context.getString(R.string.new_comment_first), R.color.warning);
                    break;
                }
                if (true) {
                    // Posts card_translation_edit with the card chosen by the last view_trans tap
                    // and the typed content. The response goes to SubmitCallback.
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    builder.add("card_id", cardId);
                    builder.add("content", content);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("card_translation_edit"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback = new RequestCallback<>(new SubmitCallback(CardAdapter.this));
                    call.enqueue(callback);
                }
                break;
            case R.id.trans_count_view:
                // Hides the keyboard first, then reloads from page 1, which clears the rows and
                // resets loadedPage before the new page arrives.
                CommonUtils.hideKeyboard(context, translationInput);
                loadTranslations(1);
                break;
            case R.id.give_gem:
                // Opens payment for the card author's uid, read from the tag set when the profile
                // popup was shown, and then closes the popup.
                Intent giveGemIntent = new Intent(context, PayActivity.class);
                giveGemIntent.putExtra("pay_type", "give_gem");
                giveGemIntent.putExtra("pay_step", 7);
                giveGemIntent.putExtra("pay_action", "give_gem");
                giveGemIntent.putExtra("uid", ((UserVoiceCard) view.getTag()).uid);
                activity.startActivity(giveGemIntent);
                CommonUtils.dismissPopup(profilePopup);
                break;
            case R.id.view_photos:
                if (true) {
                    // Asks for every photo of the card's author ("all" set to 1). Only a parsed
                    // response with code 0 and non-null data opens OriginalPhotoActivity, at the
                    // first photo. Parse errors are logged. The popup is closed on success and on
                    // failure.
                    FormBody.Builder builder2 = new FormBody.Builder();
                    builder2.add("user_id", AppConfig2.userId);
                    builder2.add("access_token", AppConfig2.accessToken);
                    builder2.add("all", "1");
                    builder2.add("uid", ((UserVoiceCard) view.getTag()).uid);
                    formBody = builder2.build();
                    Request.Builder requestBuilder2 = new Request.Builder();
                    requestBuilder2.url(TextHelper.wrap("user_photo_list"));
                    requestBuilder2.post(formBody);
                    request = requestBuilder2.build();
                    Call call2 = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback2 = new RequestCallback<>(new PhotoMarker() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String result2 = (String) result;
                            if (!AppUtils.isBlank(result2)) {
                                Type type = new TypeToken<JSONResult<ArrayList<UserPhoto>>>() {
                                }.getType();
                                try {
                                    JSONResult<ArrayList<UserPhoto>> resultList = new Gson().fromJson(result2, type);
                                    if (resultList != null && resultList.code == 0 && resultList.data != null) {
                                        Intent intent1 = new Intent(context, OriginalPhotoActivity.class);
                                        intent1.putExtra("type", 3);
                                        intent1.putParcelableArrayListExtra("content", resultList.data);
                                        intent1.putExtra("position", 0);
                                        activity.startActivity(intent1);
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            CommonUtils.dismissPopup(profilePopup);
                        }

                        @Override
                        public void onReqFailed(Object data) {
                            CommonUtils.dismissPopup(profilePopup);
                        }
                    });
                    call2.enqueue(callback2);
                }

                break;
            case R.id.play:
                CommonUtils.dismissPopup(profilePopup);
                break;
            case R.id.view_action:
                // Checks the cached uid list first, so a known chat partner opens the chat without
                // any request. Otherwise it fetches the server list, merges it into chatUids,
                // checks again, and opens CardAlbumActivity if the author is still not found.
                final UserVoiceCard actionCard = (UserVoiceCard) view.getTag();
                checkChatted(actionCard);
                if (alreadyChatted > 0) {
                    openChat(actionCard);
                    CommonUtils.dismissPopup(profilePopup);
                    break;
                }

                if (true) {
                    FormBody.Builder builder3 = new FormBody.Builder();
                    builder3.add("user_id", AppConfig2.userId);
                    builder3.add("access_token", AppConfig2.accessToken);
                    formBody = builder3.build();
                    Request.Builder builder4 = new Request.Builder();
                    builder4.url(TextHelper.wrap("user_chat_start_list"));
                    builder4.post(formBody);
                    request = builder4.build();
                    Call call3 = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback3 = new RequestCallback<>(new StringMarker() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String result2 = (String) result;
                            if (!AppUtils.isBlank(result2)) {
                                Type type = new TypeToken<JSONResult<List<String>>>() {
                                }.getType();
                                try {
                                    JSONResult<List<String>> resultList = new Gson().fromJson
                                            (result2, type);
                                    if (resultList != null && resultList.code == 0) {
                                        if (resultList.data != null) {
                                            for (int i = 0; i < resultList.data.size(); i++) {
                                                // The comma goes in only when chatUids already holds
                                                // text, so there is no leading comma. For example,
                                                // "" plus ["7","9"] gives "7,9", and a later ["3"]
                                                // gives "7,9,3". Uids already present are appended
                                                // again, which does not change checkChatted's
                                                // membership test.
                                                if (!AppUtils.isBlank(chatUids)) {
                                                    chatUids += ",";
                                                }
                                                chatUids += resultList.data.get(i);
                                            }

                                            // apply writes to disk in the background. chatUids in
                                            // memory is already updated, so the checkChatted call
                                            // that follows sees the new uids.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("card_chat_uids", chatUids);
                                            editor.apply();
                                        }
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after any response, including a blank body or a parse error. In
                            // those cases the decision uses only the cached uids.
                            checkChatted(actionCard);
                            if (alreadyChatted > 0) {
                                openChat(actionCard);
                            } else {
                                Intent intent2 = new Intent(context, CardAlbumActivity.class);
                                intent2.putExtra("type", 2);
                                intent2.putExtra("content", actionCard);
                                activity.startActivity(intent2);
                            }
                            CommonUtils.dismissPopup(profilePopup);
                        }

                        @Override
                        public void onReqFailed(Object data) {
                            CommonUtils.dismissPopup(profilePopup);
                        }
                    });
                    call3.enqueue(callback3);
                }
                break;
        }
    }

    /**
     * A long press on the content is consumed, so on release the content's click listener does
     * not also run.
     */
    private class CardLongClickListener implements View.OnLongClickListener {
        /**
         * Card captured when getView binds the row. The long press opens the word view for this
         * card even if the row is later rebound.
         */
        private UserVoiceCard card;

        public CardLongClickListener(UserVoiceCard content) {
            this.card = content;
        }

        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.card_content) {
                Intent intent2 = new Intent(context, CardToWordsActivity.class);
                intent2.putExtra("content", card.content);
                intent2.putExtra("card_id", card.card_id);
                intent2.putExtra("lang", card.lang);
                activity.startActivity(intent2);
                return true;
            }
            return false;
        }
    }

    /**
     * Adapter for the translation popup's list. It reads the outer translations list directly, so
     * loadTranslations must call notifyDataSetChanged after changing that list.
     */
    class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Scratch field for the row being bound. It is overwritten on every getView call.
         */
        private CardTrans translation;
        private Drawable nameIcon, vipIcon;

        TranslationAdapter() {
        }

        protected class TranslationHolder {
            private RoundedImageView avatarView;
            private TextView nameView;
            private TextView contentView;
            private TextView timeView;
            private TextView deleteView;
            private TextView ownerTag;

            public TranslationHolder(View view) {
                this.avatarView = view.findViewById(R.id.translation_avatar);
                this.nameView = view.findViewById(R.id.translation_name);
                this.contentView = view.findViewById(R.id.translation_content);
                this.timeView = view.findViewById(R.id.translation_time);
                this.deleteView = view.findViewById(R.id.delete_translation);
                deleteView.getPaint().setFakeBoldText(true);
                this.ownerTag = view.findViewById(R.id.translation_tag);
            }
        }

        @Override
        public int getCount() {
            return translations == null ? 0 : translations.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TranslationHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_translation, parent, false);
                holder = new TranslationHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TranslationHolder) convertView.getTag();
            }

            // Relies on position being within the current translations list. loadTranslations
            // clears and refills that list and then notifies, which keeps the two in step.
            this.translation = translations.get(position);
            if (!AppUtils.isBlank(translation.avatar)) {
                ImageLoader.getInstance().displayImage(translation.avatar, holder.avatarView);
            }
            if (!AppUtils.isBlank(translation.nickname)) {
                holder.nameView.setText(translation.nickname);
                holder.nameView.setCompoundDrawablePadding(4);
                // Both icons are reset so that a non-VIP name does not keep the VIP icon from an
                // earlier row.
                nameIcon = null;
                vipIcon = null;
                // Any gender other than "M", including an empty string, shows the female icon.
                if (translation.gender.equals("M")) {
                    nameIcon = context.getResources().getDrawable(R.drawable.icon_male);
                } else {
                    nameIcon = context.getResources().getDrawable(R.drawable.icon_female);
                }
                // setCompoundDrawables draws a drawable at its bounds, so the bounds must be set
                // first, here as a 14 dp square.
                nameIcon.setBounds(0, 0, AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));

                String is_vip = this.translation.is_vip;
                // is_vip is parsed as an integer; any value above zero puts a 24 dp VIP icon to
                // the left of the name, while the gender icon sits on the right.
                if (is_vip != null && Integer.parseInt(is_vip) > 0) {
                    vipIcon = context.getResources().getDrawable(R.drawable.lanroza_vip_);
                    vipIcon.setBounds(0, 0, AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));

                }
                holder.nameView.setCompoundDrawables(vipIcon, null, nameIcon, null);

            }
            // The owner tag shows only when isowner parses to a value above zero. A blank value
            // hides it.
            if (!AppUtils.isBlank(translation.isowner) && Integer.parseInt(translation.isowner) > 0) {
                holder.ownerTag.setVisibility(View.VISIBLE);
            } else {
                holder.ownerTag.setVisibility(View.GONE);
            }
            holder.contentView.setText(translation.content);
            if (!AppUtils.isBlank(translation.edit_time)) {
                holder.timeView.setText(AppUtils.formatTimeAgo(translation.edit_time, true));
            }
            // Delete is offered only on the user's own translations. The row position is stored as
            // a tag for onClick. Other rows get a null listener so a recycled row cannot keep an
            // old one.
            if (!AppUtils.isBlank(translation.uid) && translation.uid.equals(AppConfig2.userId)) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(this);
                holder.deleteView.setTag(position);
            } else {
                holder.deleteView.setVisibility(View.GONE);
                holder.deleteView.setOnClickListener(null);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.delete_translation:
                    // Positions stored by getView are never negative. The request sends the user
                    // and cardId. On code 0 a notice appears and page 1 is reloaded, which
                    // replaces all rows. A failure does nothing.
                    int index = (int) v.getTag();
                    if (index > -1) {
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("user_id", AppConfig2.userId);
                        builder.add("access_token", AppConfig2.accessToken);
                        builder.add("card_id", cardId);
                        formBody = builder.build();
                        Request.Builder builder2 = new Request.Builder();
                        builder2.url(TextHelper.wrap("card_translation_delete"));
                        builder2.post(formBody);
                        request = builder2.build();
                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        RequestCallback callback = new RequestCallback<String>(new ResultListener() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String result2 = (String) result;
                                if (!AppUtils.isBlank(result2)) {
                                    JSONResult resultJson = JSONCommonResult.fromJsonString(result2);
                                    if (resultJson != null && resultJson.code == 0) {
                                        CommonUtils.showSneaker(activity, context.getString(R.string.card_trans_deleted),
                                                R.color.finished);
                                        loadTranslations(1);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object data) {
                            }
                        });
                        call.enqueue(callback);
                    }
                    break;
            }
        }
    }

    /**
     * One instance is made per getView call and tied to that row's holder and position. The card
     * is read from cards when the listener is built, so later changes to the list do not change
     * which card it acts on.
     */
    class CardClickListener implements View.OnClickListener {
        final CardAdapter owner = CardAdapter.this;
        private UserVoiceCard card;
        private CardHolder holder;
        private int position = -1;
        /**
         * Flag sent with card_like: 1 likes and 0 unlikes. It is chosen from the card's like_flag
         * at tap time.
         */
        private int likeState = 0;

        public CardClickListener(CardHolder holder, int position) {
            this.position = position;
            this.holder = holder;
            card = cards.get(this.position);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_button:
                    // The player is built once and shared by all rows until stopPlayer releases
                    // it. DefaultDataSourceFactory uses the app name as the HTTP user agent.
                    if (player == null) {
                        dataSourceFactory = new DefaultDataSourceFactory(context, context.getString(R.string.app_name));
                        player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
                        player.addListener(new Player.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                            }

                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onLoadingChanged(boolean isLoading) {

                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                                switch (playbackState) {
                                    case Player.STATE_BUFFERING:
                                    case Player.STATE_IDLE:
                                        break;
                                    // The timer is cancelled and then restarted so that only one
                                    // tick task ever runs. Pausing also reports READY with
                                    // playWhenReady false, which stops the timer without
                                    // restarting it.
                                    case Player.STATE_READY:

                                        cancelProgressTimer();
                                        if (playWhenReady) {
                                            startProgressTimer();
                                            if (progressTask != null && progressTimer != null) {
                                                progressTimer.schedule(progressTask, 1000, 1000);
                                            }
                                        }
                                        // Each run works out progress as the current position in
                                        // milliseconds divided by duration times 1000. For
                                        // example, 4500 ms against a duration of 9.0 draws 0.5 of
                                        // the wave. The runnable posts itself again every 10 ms
                                        // and stops by itself once playWhenReady turns false.
                                        if (progressHandler == null) progressHandler = new Handler();
                                        progressHandler.post(progressRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (player != null && player.getPlayWhenReady()) {
                                                    mapType = new TypeToken<Map<String, Object>>() {
                                                    }.getType();
                                                    waveformData = new Gson().fromJson(playingCard.waveform, mapType);
                                                    playingHolder.waveLayout.removeAllViews();
                                                    AudioWaveView leftWaveView = new AudioWaveView(context);
                                                    leftWave = (List<Double>) waveformData.get("left");
                                                    leftWaveView.addData(leftWave, (float) player.getCurrentPosition()
                                                            / (Float.valueOf(waveformData.get("duration").toString()) * 1000));
                                                    playingHolder.waveLayout.addView(leftWaveView);

                                                    progressHandler.postDelayed(this, 10);
                                                }
                                            }
                                        });
                                        break;
                                    case Player.STATE_ENDED:
                                        // cancelProgressTimer resets playPosition to 0, so the
                                        // progress text shows zero. Setting playWhenReady to false
                                        // makes the next tap on the same card take the branch that
                                        // prepares it again. The wave is redrawn with no progress.
                                        cancelProgressTimer();
                                        playingHolder.progressView.setText(AppUtils.formatTimestamp(playPosition) + "/");
                                        if (player != null && player.getPlayWhenReady()) {
                                            player.setPlayWhenReady(false);
                                        }
                                        playingHolder.playButton.setImageResource(R.drawable.icon_ctrl_play);
                                        if (progressRunnable != null && progressHandler != null)
                                            progressHandler.removeCallbacks(progressRunnable);

                                        mapType = new TypeToken<Map<String, Object>>() {
                                        }.getType();
                                        waveformData = new Gson().fromJson(playingCard.waveform, mapType);
                                        playingHolder.waveLayout.removeAllViews();
                                        AudioWaveView leftWaveView = new AudioWaveView(context);
                                        leftWave = (List<Double>) waveformData.get("left");
                                        leftWaveView.addData(leftWave, 0);
                                        playingHolder.waveLayout.addView(leftWaveView);
                                        break;
                                }
                            }

                            @Override
                            public void onSeekProcessed() {

                            }
                        });
                    }
                    // Tapping the card that owns the player toggles it. Pausing only clears
                    // playWhenReady. Resuming prepares a new media source, and ExoPlayer's
                    // prepare(MediaSource) starts from the beginning of the audio.
                    if (!AppUtils.isBlank(playingCardId) && playingCardId.equals(this.card.card_id)) {
                        if (player.getPlayWhenReady()) {
                            playingCardId = this.card.card_id;
                            playingHolder = this.holder;
                            playingCard = this.card;
                            ((ImageView) v).setImageResource(R.drawable.icon_ctrl_play);
                            player.setPlayWhenReady(false);
                        } else {
                            playingCardId = this.card.card_id;
                            playingHolder = this.holder;
                            playingCard = this.card;
                            ((ImageView) v).setImageResource(R.drawable.icon_ctrl_pause);
                            playingHolder.progressView.setText(AppUtils.formatTimestamp(playPosition) + "/");
                            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(this.card.audio));
                            player.prepare(mediaSource);
                            player.setPlayWhenReady(true);
                        }
                        return;
                    }

                    // A different card takes over the player. The old owner is paused and its
                    // button is reset before the ownership fields point at this row.
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }

                    if (playingHolder != null) {
                        playingHolder.playButton.setImageResource(R.drawable.icon_ctrl_play);
                    }
                    playingCardId = this.card.card_id;
                    playingHolder = this.holder;
                    playingCard = this.card;
                    ((ImageView) v).setImageResource(R.drawable.icon_ctrl_pause);
                    if (!AppUtils.isBlank(playingCard.duration)) {
                        playingHolder.progressView.setText(AppUtils.formatTimestamp(playPosition) + "/");
                    }
                    mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(this.card.audio));
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                    break;
                case R.id.expand_view:
                    // Shows the full text and source and hides the expand view. The height is
                    // recalculated in a posted runnable because getView fixed it with setHeight,
                    // and the line count is only known after layout. For example, 7 lines at 40 px
                    // each gives 280 px.
                    holder.contentView.setText(this.card.content);
                    holder.sourceView.setVisibility(View.VISIBLE);
                    holder.sourceView.setText(this.card.source);
                    holder.expandView.setVisibility(View.GONE);
                    holder.contentView.post(new Runnable() {
                        @Override
                        public void run() {
                            int lineCount = holder.contentView.getLineCount();
                            int lineHeight = holder.contentView.getLineHeight();
                            holder.contentView.setHeight(lineHeight * lineCount);
                        }
                    });
                    break;
                case R.id.album_button:
                    // The user cannot chat with their own card. Otherwise this follows the same
                    // cached-then-server check as the profile popup's action, except that a failed
                    // request does nothing.
                    if (this.card.uid.equals(AppConfig2.userId)) {
                        CommonUtils.showSneaker(activity, context.getString(R.string.no_chat_yourself), R.color.warning);
                        break;
                    }
                    checkChatted(this.card);
                    if (alreadyChatted > 0) {
                        openChat(this.card);
                        break;
                    }
                    FormBody.Builder chatBuilder = new FormBody.Builder();
                    chatBuilder.add("user_id", AppConfig2.userId);
                    chatBuilder.add("access_token", AppConfig2.accessToken);
                    FormBody chatBody = chatBuilder.build();
                    Request.Builder chatRequestBuilder = new Request.Builder();
                    chatRequestBuilder.url(TextHelper.wrap("user_chat_start_list"));
                    chatRequestBuilder.post(chatBody);
                    Request chatRequest = chatRequestBuilder.build();
                    Call chatCall = OKHttpClientFactory.getAsyncHttpClient().newCall(chatRequest);
                    RequestCallback chatCallback = new RequestCallback<>(new ItemNameMarker() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String result2 = (String) result;
                            if (!AppUtils.isBlank(result2)) {
                                Type type = new TypeToken<JSONResult<List<String>>>() {
                                }.getType();
                                try {
                                    JSONResult<List<String>> resultList = new Gson().fromJson(result2, type);
                                    if (resultList != null && resultList.code == 0 && resultList.data != null) {
                                        for (int i = 0; i < resultList.data.size(); i++) {
                                            if (!AppUtils.isBlank(chatUids)) {
                                                chatUids += ",";
                                            }
                                            chatUids += resultList.data.get(i);
                                        }

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("card_chat_uids", chatUids);
                                        editor.apply();
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            checkChatted(card);
                            if (alreadyChatted > 0) {
                                openChat(card);
                            } else {
                                Intent intent2 = new Intent(context, CardAlbumActivity.class);
                                intent2.putExtra("type", 2);
                                intent2.putExtra("content", card);
                                context.startActivity(intent2);
                            }
                        }

                        @Override
                        public void onReqFailed(Object data) {
                        }
                    });
                    chatCall.enqueue(chatCallback);
                    break;
                case R.id.card_content:
                case R.id.card_detail:
                    // Pauses any playback before opening the card's detail screen, and sets this
                    // row's button back to play.
                    if (player != null) {
                        holder.playButton.setImageResource(R.drawable.icon_ctrl_play);
                        player.setPlayWhenReady(false);
                    }
                    Intent intentDetail = new Intent(context, VoiceCardDetailActivity.class);
                    intentDetail.putExtra("card_id", cards.get(position).card_id);
                    context.startActivity(intentDetail);
                    break;
                case R.id.card_like:
                    // A like_flag above zero means the card is liked, so the tap sends 0. For
                    // example, like_count "3" with like_flag "0" sends 1 and, on code 0, becomes
                    // "4" with like_flag "1". A count of zero or less shows blank text.
                    if (this.card.like_flag != null && Integer.parseInt(this.card.like_flag) > 0) {
                        likeState = 0;
                    } else {
                        likeState = 1;
                    }
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    builder.add("card_id", this.card.card_id);
                    builder.add("flag", String.valueOf(likeState));
                    FormBody likeBody = builder.build();
                    Request.Builder builder2 = new Request.Builder();
                    builder2.post(likeBody);
                    builder2.url(TextHelper.wrap("card_like"));
                    Request likeRequest = builder2.build();
                    Call call2 = OKHttpClientFactory.getAsyncHttpClient().newCall(likeRequest);
                    RequestCallback callback2 = new RequestCallback<String>(new PreviewState(this) {
                        @Override
                        public void onReqSuccess(Object result) {
                            String result2 = (String) result;
                            JSONResult resultJson = JSONCommonResult.fromJsonString(result2);
                            if (resultJson != null && resultJson.code == 0) {

                                if (likeState == 0) {
                                    Drawable likeIcon = context.getResources().
                                            getDrawable(R.drawable.icon_trans_like_normal);
                                    likeIcon.setBounds(0, 0, AppUtils.dpToPx(context, 25),
                                            AppUtils.dpToPx(context, 25));
                                    holder.likeView.setCompoundDrawables(likeIcon,
                                            null, null, null);
                                    card.like_count = String.valueOf
                                            (Integer.parseInt(card.like_count) - 1);
                                } else {
                                    // The preview popup is built on the first like and shown
                                    // centred over the tapped view when it is not already showing.
                                    if (previewPopup == null) {
                                        createPreviewPopup();
                                    }
                                    if (previewPopup != null && !previewPopup.isShowing()) {
                                        previewPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                                    }
                                    // The heart fades in from 0 to 1 while scaling from 0.5 to 1.2
                                    // around its centre, both over 400 ms with deceleration. The
                                    // two runnables are posted at 400 ms and 600 ms.
                                    AnimationSet animationSet = new AnimationSet(true);
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                    alphaAnimation.setDuration(400);
                                    alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);

                                    animationSet.addAnimation(alphaAnimation);

                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.2f, 0.5f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(400);
                                    scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                                    scaleAnimation.setStartOffset(0);
                                    scaleAnimation.setInterpolator(context, android.R.anim.decelerate_interpolator);
                                    animationSet.addAnimation(scaleAnimation);

                                    previewImage.startAnimation(animationSet);
                                    new Handler().postDelayed(new FadeOutRunnable(this), 400);
                                    new Handler().postDelayed(new HideProgressRunnable(this), 600);
                                    Drawable likeIcon = context.getResources().
                                            getDrawable(R.drawable.icon_trans_like_pressed);
                                    likeIcon.setBounds(0, 0, AppUtils.dpToPx(context, 25),
                                            AppUtils.dpToPx(context, 25));
                                    holder.likeView.setCompoundDrawables(likeIcon,
                                            null, null, null);
                                    card.like_count = String.valueOf
                                            (Integer.parseInt(card.like_count) + 1);
                                }
                                card.like_flag = String.valueOf(likeState);
                                if (!AppUtils.isBlank(card.like_count) && Integer.parseInt(card.like_count) > 0) {
                                    holder.likeView.setText(card.like_count);
                                } else {
                                    holder.likeView.setText("");
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object data) {
                        }
                    });
                    call2.enqueue(callback2);
                    break;
                case R.id.view_trans:
                    // cardId is set before the popup opens, so submit, delete and list requests
                    // all target this card. The popup is filled only when it is not already
                    // showing, and the window is dimmed to 0.8 alpha.
                    cardId = this.card.card_id;
                    if (translationPopup == null) {
                        showTranslationPopup();
                    }
                    if (translationPopup != null && !translationPopup.isShowing()) {
                        translationPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                        CommonUtils.setWindowAlpha(0.8f, activity.getWindow());
                        contentView.setText(this.card.content);
                        // A trans_count above zero is placed into the label format with a suffix.
                        // Otherwise the format gets an empty string.
                        if (!AppUtils.isBlank(card.trans_count) && Integer.parseInt(card.trans_count) > 0) {
                            transCountView.setText(String.format(context.getString(R.string.label_trans_count),
                                    card.trans_count + "条"));
                        } else {
                            transCountView.setText(String.format(context.getString(R.string.label_trans_count), ""));
                        }
                        transCountView.setTag(card);
                    }
                    break;
                case R.id.profile_avatar:
                    // Refuses to open a profile for the user's own card. user_brief is requested
                    // on every tap, even when the popup was already showing, and its reply fills
                    // the avatar, name icons, gem count and photos label.
                    String uid = card.uid;
                    if (!AppUtils.isBlank(uid)) {
                        if (uid.equals(AppConfig2.userId)) {
                            CommonUtils.showSneaker((Activity) context,
                                    context.getString(R.string.no_popup_yourself), R.color.warning);
                            break;
                        }

                        if (profilePopup == null) {
                            showProfilePopup();
                        }
                        if (profilePopup != null && !profilePopup.isShowing()) {
                            profilePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                            CommonUtils.setWindowAlpha(0.8f, activity.getWindow());
                            profilePhotos.setTag(card);
                            profileDelete.setTag(card);
                            profileAction.setTag(card);
                        }

                        FormBody.Builder builder3 = new FormBody.Builder();
                        builder3.add("user_id", AppConfig2.userId);
                        builder3.add("access_token", AppConfig2.accessToken);
                        builder3.add("uid", uid);
                        formBody = builder3.build();
                        Request.Builder requestBuilder3 = new Request.Builder();
                        requestBuilder3.url(TextHelper.wrap("user_brief"));
                        requestBuilder3.post(formBody);
                        request = requestBuilder3.build();
                        Call call3 = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        RequestCallback callback3 = new RequestCallback<UserBrief>(new UserBriefMarker() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String result2 = (String) result;
                                if (!AppUtils.isBlank(result2)) {
                                    Type type = new TypeToken<JSONResult<UserBrief>>() {
                                    }.getType();
                                    JSONResult<UserBrief> resultJson = new Gson().fromJson(result2, type);
                                    if (resultJson != null && resultJson.code == 0 && resultJson.data != null) {
                                        UserBrief brief = resultJson.data;
                                        if (!AppUtils.isBlank(brief.avatar)) {
                                            ImageLoader.getInstance().displayImage(brief.avatar,
                                                    profileAvatar);
                                        }
                                        if (!AppUtils.isBlank(brief.nickname)) {
                                            CardAdapter.this.profileName.setText(brief.nickname);
                                            CardAdapter.this.profileName.setCompoundDrawablePadding(4);
                                            genderIcon = null;
                                            vipIcon = null;
                                            if (brief.gender.equals("M")) {
                                                genderIcon = context.getResources().
                                                        getDrawable(R.drawable.icon_male);
                                            } else {
                                                genderIcon = context.getResources().
                                                        getDrawable(R.drawable.icon_female);
                                            }
                                            genderIcon.setBounds(0, 0,
                                                    AppUtils.dpToPx(context, 14),
                                                    AppUtils.dpToPx(context, 14));

                                            String is_vip = brief.is_vip;
                                            // Uses the same rule as translation rows: is_vip above
                                            // zero adds a 24 dp icon to the left, with the 14 dp
                                            // gender icon on the right.
                                            if (is_vip != null && Integer.parseInt(is_vip) > 0) {
                                                vipIcon = context.getResources().
                                                        getDrawable(R.drawable.lanroza_vip_);
                                                vipIcon.setBounds(0, 0,
                                                        AppUtils.dpToPx(context, 24),
                                                        AppUtils.dpToPx(context, 24));

                                            }

                                            profileName.setCompoundDrawables(vipIcon, null, genderIcon, null);
                                        }
                                        profileGem.setText(String.format(context.getString(R.string.label_gem_num),
                                                brief.gem_num));
                                        // The photos label is fixed text in the primary colour.
                                        // When photo_num parses above zero, the count and a suffix
                                        // follow in the content colour.
                                        SpannableBuilder builder1 = new SpannableBuilder();
                                        builder1.append(context.getString(R.string.view_photos),
                                                new ForegroundColorSpan(ContextCompat.
                                                        getColor(context, R.color.colorPrimary)));
                                        if (!AppUtils.isBlank(brief.photo_num) &&
                                                Integer.parseInt(brief.photo_num) > 0) {
                                            builder1.append("    ·    " + brief.photo_num + "张相片",
                                                    new ForegroundColorSpan(ContextCompat.getColor(context,
                                                            R.color.blog_content)));
                                        }
                                        profilePhotos.setText(builder1);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object data) {
                            }
                        });
                        call3.enqueue(callback3);
                    }
                    break;
                case R.id.album_title:
                    // Opens the album this card belongs to, by its album_id.
                    Intent intent1 = new Intent(context, AlbumActivity.class);
                    intent1.putExtra("album_id", this.card.album_id);
                    context.startActivity(intent1);
                    break;
            }
        }

    }

    // Marks whether the card's author is in the saved list of chat partners
    private void checkChatted(UserVoiceCard content) {
        // The uid must match one whole comma-separated entry. With chatUids "7,12", uid "12" gives
        // 1 but uid "1" gives 0. A blank list always gives 0.
        alreadyChatted = 0;
        if (!AppUtils.isBlank(chatUids) &&
                Arrays.asList(chatUids.split(",")).contains(content.uid)) {
            alreadyChatted = 1;
        }
    }

    /**
     * Starts an asynchronous request for one page of cardId's translations. Page 1 replaces the
     * rows and refreshes the count label and the matching card; later pages are appended.
     */
    void loadTranslations(int page) {
        loading = true;
        requestPage = page;
        if (requestPage == 1) {
            loadedPage = 0;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        builder.add("card_id", cardId);
        builder.add("page", String.valueOf(page));
        formBody = builder.build();
        Request.Builder builder2 = new Request.Builder();
        builder2.url(TextHelper.wrap("card_translation_list"));
        builder2.post(formBody);
        request = builder2.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<String>(new CardTransMarker() {
            @Override
            public void onReqSuccess(Object result) {
                String result2 = (String) result;
                Type type = new TypeToken<JSONResult<List<CardTrans>>>() {
                }.getType();
                try {
                    JSONResult<List<CardTrans>> resultList = new Gson().fromJson(result2, type);
                    if (resultList != null && resultList.code == 0) {
                        // Only page 1 clears the rows and reads the info block. Pages after it are
                        // appended without a clear.
                        if (requestPage == 1) {
                            translations.clear();
                            if (resultList.info != null) {
                                if (resultList.info.get("done_it") != null &&
                                        !AppUtils.isBlank(resultList.info.get("done_it").toString())) {
                                    doneCount = Integer.parseInt(resultList.info.get("done_it").toString());
                                }
                                if (doneCount > 0) {
                                    ViewGroup.LayoutParams params = translationList.getLayoutParams();
                                    // The list height is set to two fifths of the screen height.
                                    // For example, a height of 1920 px gives 768 px.
                                    params.height = WytApplication.screenHeight * 2 / 5;
                                    translationList.setLayoutParams(params);
                                    hintView.setVisibility(View.VISIBLE);
                                    // total defaults to "0" when its text is blank. The label then
                                    // uses the empty-count format.
                                    String str = "0";
                                    if (!AppUtils.isBlank(resultList.info.get("total").toString())) {
                                        str = resultList.info.get("total").toString();
                                    }
                                    SpannableBuilder builder1 = new SpannableBuilder();
                                    if (Integer.parseInt(str) > 0) {
                                        // The total and a suffix are placed into the label format,
                                        // and a fixed substring is then removed from the result
                                        // before it is coloured.
                                        builder1.append(String.format(context.getString(R.string.label_trans_count),
                                                        resultList.info.get("total").toString() + "条").replace("查看", ""),
                                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)));
                                    } else {
                                        builder1.append(String.format(context.getString(R.string.label_trans_count), ""),
                                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)));
                                    }
                                    transCountView.setText(builder1);
                                    if (cards != null) {
                                        for (int i = 0; i < cards.size(); i++) {
                                            UserVoiceCard card = cards.get(i);
                                            // Only the first card with a matching card_id is
                                            // updated. Notifying the outer adapter redraws its
                                            // translation count in the row.
                                            if (card.card_id.equals(cardId)) {
                                                card.trans_count = str;
                                                notifyDataSetChanged();
                                                break;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        // Rows are added only while doneCount is above zero. For example, page 1
                        // returning 20 rows sets loadedPage to 1 and hasMore to true. Page 2
                        // returning 7 rows sets loadedPage to 2 and hasMore to false, so the
                        // footer collapses.
                        if (doneCount > 0 && resultList.data != null) {
                            translations.addAll(resultList.data);
                            if (resultList.data.size() > 0) {
                                loadedPage = requestPage;
                            }
                            hasMore = resultList.data.size() < 20 ? false : true;
                        } else {
                            hasMore = false;
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // Cleared after any parsed response, including one whose code is not zero. On
                // failure the flag keeps the value set at the start of the call.
                loading = false;
                // When doneCount is 0, a warning is shown; page 1 has cleared the rows either way.
                translationAdapter.notifyDataSetChanged();
                if (doneCount > 0) {
                    setFooterVisible(hasMore);
                } else {
                    CommonUtils.showSneaker((Activity) context,
                            context.getString(R.string.no_trans), R.color.warning);
                }
            }

            @Override
            public void onReqFailed(Object data) {
                String result = (String) data;

            }
        });
        call.enqueue(callback);
    }

    /**
     * Opens the private chat with the card as content and a "from" value of 3.
     */
    private void openChat(UserVoiceCard content) {
        Intent intent3 = new Intent(context, PrivateChatActivity.class);
        intent3.putExtra("content", content);
        intent3.putExtra("from", 3);
        context.startActivity(intent3);
    }

    /** Stops and releases the shared player and its progress updates; the screen calls it when it closes. */
    public void stopPlayer() {
        // stop(true) also resets the player, and release frees its resources. Setting the field to
        // null makes the next play tap build a new player and listener.
        if (player != null) {
            player.stop(true);
            player.release();
            player = null;
        }
        cancelProgressTimer();
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Collapses the footer to 1 dp and hides it, or restores 55 dp and shows it. The height is
     * changed on the params object the footer already holds.
     */
    void setFooterVisible(boolean visible) {
        ViewGroup.LayoutParams params = footerView.getLayoutParams();
        if (visible) {
            params.height = AppUtils.dpToPx(context, 55);
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
            params.height = AppUtils.dpToPx(context, 1);
        }
    }

    /**
     * The context must be an Activity, because the constructor casts it. The preferences file name
     * includes the user id, so each user keeps a separate chat uid cache.
     */
    public CardAdapter(Context context, List<UserVoiceCard> cards, int mode, int listType, FragmentManager fragmentManager) {
        this.context = context;
        this.activity = (Activity) this.context;
        this.inflater = LayoutInflater.from(this.context);
        this.cards = cards;
        this.mode = mode;
        this.listType = listType;
        this.fragmentManager = fragmentManager;
        prefs = this.context.getSharedPreferences(AppConfig2.userId + "_" + "card_info_save", Context.MODE_PRIVATE);
        chatUids = prefs.getString("card_chat_uids", "");
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers cannot get a card through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CardHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_card, parent, false);
            holder = new CardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CardHolder) convertView.getTag();
        }

        currentCard = cards.get(position);
        // The avatar URL is kept as a tag so that a recycled row showing the same avatar does not
        // load it again.
        if (holder.avatarView.getTag() == null || !holder.avatarView.getTag().equals(currentCard.avatar)) {
            ImageLoader.getInstance().displayImage(currentCard.avatar, holder.avatarView);
            holder.avatarView.setTag(currentCard.avatar);
        }

        if (!AppUtils.isBlank(currentCard.nickname)) {
            holder.nameView.setText(currentCard.nickname);
            holder.nameView.setCompoundDrawablePadding(4);
            // Any gender other than "M" shows the female icon, at 14 dp.
            if (currentCard.gender.equals("M")) {
                genderIcon = context.getResources().
                        getDrawable(R.drawable.icon_male);
            } else {
                genderIcon = context.getResources().
                        getDrawable(R.drawable.icon_female);
            }
            genderIcon.setBounds(0, 0, AppUtils.dpToPx(context, 14),
                    AppUtils.dpToPx(context, 14));
            holder.nameView.setCompoundDrawables(null, null, genderIcon, null);
        }
        holder.timeView.setText(AppUtils.formatTimeAgo(currentCard.post_time, true));

        // The hot icon shows only when is_hot parses to a value above zero.
        if (!AppUtils.isBlank(currentCard.is_hot) && Integer.parseInt(currentCard.is_hot) > 0) {
            holder.hotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }
        holder.contentView.setText(currentCard.content);
        // These are final copies for the posted runnable. currentCard is a field that changes on
        // the next bind, so the runnable must capture this row's card.
        final CardHolder rowHolder = holder;
        final UserVoiceCard rowCard = currentCard;
        // Collapse long content to maxLines once its line count is known
        holder.contentView.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = rowHolder.contentView.getLineCount();
                rowHolder.expandView.setVisibility(maxLines < lineCount ? View.VISIBLE : View.GONE);
                int lineHeight = rowHolder.contentView.getLineHeight();
                if (lineCount > maxLines) {
                    rowHolder.contentView.setHeight(maxLines * lineHeight);
                    rowHolder.sourceView.setVisibility(View.GONE);
                    rowHolder.sourceView.setText("");
                } else {
                    rowHolder.contentView.setHeight(lineCount * lineHeight);
                    rowHolder.sourceView.setVisibility(View.VISIBLE);
                    rowHolder.sourceView.setText(rowCard.source);
                }

            }
        });

        mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        waveformData = new Gson().fromJson(currentCard.waveform, mapType);
        holder.waveLayout.removeAllViews();
        AudioWaveView leftWaveView = new AudioWaveView(context);
        leftWave = (List<Double>) waveformData.get("left");
        leftWaveView.addData(leftWave, 0);
        holder.waveLayout.addView(leftWaveView);
        // duration is in seconds and is rounded before it is scaled. For example, "12.6" becomes
        // 13 and then 13000 ms.
        durationText = waveformData.get("duration").toString();
        if (!AppUtils.isBlank(durationText)) {
            holder.durationView.setText(AppUtils.formatTimestamp((long) (Math.round(Float.valueOf(durationText)) * 1000)));
        }
        // Each bind resets the progress text to zero, even on the row that currently owns the
        // player.
        holder.progressView.setText("00:00/");
        if (mode > 0) {
            holder.albumButton.setVisibility(View.VISIBLE);
        } else {
            holder.albumButton.setVisibility(View.GONE);
        }
        // The like icon reuses the genderIcon field: pressed when like_flag is above zero, normal
        // otherwise, at 25 dp.
        if (currentCard.like_flag != null && Integer.parseInt(currentCard.like_flag) > 0) {
            genderIcon = context.getResources().
                    getDrawable(R.drawable.icon_trans_like_pressed);
        } else {
            genderIcon = context.getResources().
                    getDrawable(R.drawable.icon_trans_like_normal);
        }
        genderIcon.setBounds(0, 0, AppUtils.dpToPx(context, 25),
                AppUtils.dpToPx(context, 25));
        holder.likeView.setCompoundDrawables(genderIcon, null, null, null);
        if (!AppUtils.isBlank(currentCard.like_count) &&
                Integer.parseInt(currentCard.like_count) > 0) {
            holder.likeView.setText(currentCard.like_count);
        } else {
            holder.likeView.setText("");
        }

        if (!AppUtils.isBlank(currentCard.trans_count) && Integer.parseInt(currentCard.trans_count) > 0) {
            holder.transView.setText(currentCard.trans_count);
        } else {
            holder.transView.setText("");
        }

        if (listType == 1) {
            holder.albumTitleView.setText(currentCard.album_title);
            if (!AppUtils.isBlank(currentCard.album_title)) {
                holder.albumTitleView.setVisibility(View.VISIBLE);
            } else {
                holder.albumTitleView.setVisibility(View.GONE);
            }
        } else {
            holder.albumTitleView.setVisibility(View.GONE);
        }

        // A new listener replaces any left on a recycled row, so taps always act on the position
        // bound last. itemClickListener only holds the most recent one.
        this.itemClickListener = new CardClickListener(holder, position);
        holder.likeView.setOnClickListener(this.itemClickListener);
        if (mode > 0) {
            holder.albumButton.setOnClickListener(this.itemClickListener);
        } else {
            holder.albumButton.setOnClickListener(null);
        }
        holder.playButton.setOnClickListener(this.itemClickListener);
        holder.expandView.setOnClickListener(this.itemClickListener);
        holder.detailLayout.setOnClickListener(this.itemClickListener);
        holder.avatarView.setOnClickListener(this.itemClickListener);
        holder.albumTitleView.setOnClickListener(this.itemClickListener);
        holder.transView.setOnClickListener(this.itemClickListener);
        holder.contentView.setOnClickListener(this.itemClickListener);
        // The long press gets its own listener, which is consumed, alongside the content's click
        // listener.
        holder.contentView.setOnLongClickListener(new CardLongClickListener(currentCard));
        return convertView;
    }

    /**
     * The card_like listener of a row. FadeOutRunnable and HideProgressRunnable reach the preview
     * popup through outer.owner.
     */
    abstract class PreviewState implements ResultListener {
        /**
         * The row listener whose holder, card and likeState the like callback reads.
         */
        final CardClickListener outer;

        PreviewState(CardClickListener outer) {
            this.outer = outer;
        }
    }

    /** The user_photo_list listener. */
    abstract class PhotoMarker implements ResultListener {
    }

    /** The user_chat_start_list listener of the profile popup. */
    abstract class StringMarker implements ResultListener {
    }

    /** The user_chat_start_list listener of the row's chat button. */
    abstract class ItemNameMarker implements ResultListener {
    }

    /** The user_brief listener. */
    abstract class UserBriefMarker implements ResultListener {
    }

    /** The card_translation_list listener. */
    abstract class CardTransMarker implements ResultListener {
    }

    /**
     * Looks up the row's views once per inflated row, and getView reuses them through the view
     * tag.
     */
    private class CardHolder {
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView timeView;
        private TextView contentView;
        private TextView likeView;
        private TextView transView;
        private TextView albumTitleView;
        private ImageView hotIcon;
        private LinearLayout waveLayout;
        private ImageView albumButton;
        private ImageView playButton;
        private TextView expandView;
        private TextView durationView, progressView;
        private TextView sourceView;
        private LinearLayout detailLayout;

        public CardHolder(View view) {
            this.avatarView = view.findViewById(R.id.profile_avatar);
            this.nameView = view.findViewById(R.id.name_view);
            this.timeView = view.findViewById(R.id.time_view);
            this.contentView = view.findViewById(R.id.card_content);
            this.sourceView = view.findViewById(R.id.source_view);
            this.albumTitleView = view.findViewById(R.id.album_title);
            this.likeView = view.findViewById(R.id.card_like);
            this.albumButton = view.findViewById(R.id.album_button);
            this.transView = view.findViewById(R.id.view_trans);
            TextView labelView = view.findViewById(R.id.expression_name);
            this.hotIcon = view.findViewById(R.id.hot_icon);
            RelativeLayout infoBar = view.findViewById(R.id.info_bar);
            this.waveLayout = view.findViewById(R.id.wave_layout);
            this.playButton = view.findViewById(R.id.play_button);
            this.expandView = view.findViewById(R.id.expand_view);
            this.durationView = view.findViewById(R.id.play_duration);
            this.progressView = view.findViewById(R.id.play_progress);
            this.detailLayout = view.findViewById(R.id.card_detail);
        }
    }
}
