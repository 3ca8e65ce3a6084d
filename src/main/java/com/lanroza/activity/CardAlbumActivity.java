/*
 * Shows the albums returned for AppConfig2.userId in a list loaded from the card_album_list
 * endpoint, and handles a tap in one of two ways chosen by the "type" extra read in onCreate. With
 * type 2 or 3 the list is for browsing, and tapping an album that holds cards opens
 * PrivateChatActivity with that album. With any other type, a tap posts card_addto_album for the
 * card named by "card_id", shows the outcome, broadcasts it locally and closes the screen. The
 * albums field is shared by the adapter and the click handler, and a row's id equals its position,
 * so both index the same list. An ADD_ALBUM local broadcast reloads the list.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * The activity is the click listener for its buttons and the popup's close button, the item
 * listener for the list, and the listener handed to its broadcast receiver.
 */
public class CardAlbumActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, WytBroadcastReceiver.SessionRestartListener
{
    /**
     * Reads the outer albums field directly, so replacing that reference and calling
     * notifyDataSetChanged is enough to redraw the list.
     */
    private CardAlbumAdapter adapter;

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by loadAlbums and onItemClick, and each call overwrites both fields with its own body
     * and request.
     */
    private RequestBody formBody;
    private Request request;

    private ImageButton backButton;
    private TextView titleView;
    private TextView tipView;
    private TextView helpButton;
    private ListView listView;
    private TextView createAlbumButton;

    private User user;
    /**
     * Starts as an empty list so the adapter shows no rows before the first response, and
     * loadAlbums swaps in a new list rather than filling this one.
     */
    private List<CardAlbum> albums = new ArrayList<>();

    private PopupWindow popupWindow;
    private TextView popupCloseButton;
    private TextView popupText;

    /**
     * Reused by several click and response paths, and each path assigns a new Intent before using
     * it.
     */
    private Intent intent;

    /**
     * Filled for every type other than 2 and 3, and stays null in those browse modes.
     */
    private String cardId;
    private int type;
    /**
     * A non-blank value blocks re-adding to the same album and switches the request's action field
     * from 0 to 1.
     */
    private String albumId;//添加到专辑时传过来的，表示卡片当前所在的专辑
    /**
     * Set only for type 2 and read only in that mode's item tap; cardAlbum below is its type 3
     * counterpart.
     */
    private UserVoiceCard voiceCard;
    private CardAlbum cardAlbum;

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.help_btn:
                // The help popup is built on the first tap and kept, so later taps only show it
                // again.
                if (popupWindow == null)
                {
                    View view = getLayoutInflater().inflate(R.layout.popup_card_album, null);
                    popupWindow = new PopupWindow(view);
                    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // With outside touch and focus enabled, a tap outside the popup or the back
                    // key dismisses it.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOnDismissListener(new CardAlbumHelpDismissListener(this));

                    popupText = (TextView) view.findViewById(R.id.text);

                    popupCloseButton = (TextView) view.findViewById(R.id.quite_btn);
                    popupCloseButton.getPaint().setFakeBoldText(true);
                    popupCloseButton.setOnClickListener(this);

                    // The help text is one spannable: a bold 17dp heading in the title bar colour,
                    // then sections separated by blank lines, with bold subheadings.
                    SpannableBuilder sb = new SpannableBuilder();
                    sb.append(getString(R.string.album_info), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 17.0f)), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.titlebar)), new StyleSpan(android.graphics.Typeface.BOLD));
                    sb.appendText("\n\n");
                    sb.appendText(getString(R.string.album_info_global));
                    sb.appendText("\n\n");
                    sb.append(getString(R.string.words_info), new StyleSpan(android.graphics.Typeface.BOLD));
                    sb.appendText("\n");
                    sb.appendText(getString(R.string.words_info_02));
                    sb.appendText("\n");
                    sb.appendText(getString(R.string.words_info_03));
                    sb.appendText("\n");
                    sb.appendText(getString(R.string.words_info_04));
                    sb.appendText("\n\n");
                    sb.appendText(getString(R.string.album_info_short));
                    sb.appendText("\n\n");
                    sb.append(getString(R.string.shortcut), new StyleSpan(android.graphics.Typeface.BOLD));
                    sb.appendText(getString(R.string.shortcut_01));
                    popupText.setText(sb);
                }

                // The isShowing check stops a second showAtLocation while the popup is open; the
                // window is dimmed to 45% alpha as it appears.
                if (popupWindow != null && !popupWindow.isShowing())
                {
                    popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    CommonUtils.setWindowAlpha(0.45f, this.getWindow());
                }
                break;
            case R.id.quite_btn:
                // quite_btn is the popup's close button, whose click listener was set to this
                // activity when the popup was built.
                CommonUtils.dismissPopup(popupWindow);
                break;
            case R.id.create_album:
                intent = new Intent(this, CreateAlbumActivity.class);
                startActivity(intent);
                break;
            case R.id.back_btn:
                // Only types 1 and 4 send QUITE_CHOSE_ALBUM and RESULT_OK before closing;
                // onKeyDown repeats this for the hardware back key.
                if (type == 1 || type == 4)
                {
                    intent = new Intent();
                    intent.setAction("com.ralvelin.lanroza.QUITE_CHOSE_ALBUM");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_album);

        // A missing extra gives type 0, which reads both card_id and album_id.
        type = getIntent().getIntExtra("type", 0);
        if (type == 2)
        {
            voiceCard = getIntent().getParcelableExtra("content");
        }else
        if (type == 3)
        {
            cardAlbum = getIntent().getParcelableExtra("content");
        }else
        {
            cardId = getIntent().getStringExtra("card_id");
            if (type == 0)
            {
                albumId = getIntent().getStringExtra("album_id");
            }
        }

        // The receiver is given this activity as its listener; the filter holds only ADD_ALBUM,
        // and the registration is undone in onDestroy.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.ADD_ALBUM");
        broadcastManager.registerReceiver(receiver, filter);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.album);
        tipView = (TextView) findViewById(R.id.tip);
        helpButton = (TextView) findViewById(R.id.help_btn);
        helpButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);
        createAlbumButton = (TextView) findViewById(R.id.create_album);
        createAlbumButton.setOnClickListener(this);

        // In the browse modes the tip text changes and album creation is hidden.
        if (type == 2 || type == 3)
        {
            tipView.setText(R.string.cards_in_album);
            createAlbumButton.setVisibility(View.GONE);
        }

        adapter = new CardAlbumAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Fetched before any add request can complete, because the add response decrements this
        // user's draft count.
        user = User.getCurrentUser();
        loadAlbums();
    }

    /**
     * Posts the user's credentials to card_album_list and, on a parsed success, replaces albums
     * and redraws. A failed request leaves the list as it was.
     */
    private void loadAlbums()
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        formBody = builder.build();
        Request.Builder b = new Request.Builder();
        b.url(TextHelper.wrap("card_album_list"));
        b.post(formBody);
        request = b.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback(new AlbumCallback()
        {
            @Override
            public void onReqFailed(Object error)
            {

            }

            @Override
            public void onReqSuccess(Object result)
            {
                String res = (String) result;

                try
                {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the full generic type so Gson builds
                    // a List<CardAlbum> inside the JSONResult; this local named type hides the
                    // activity's type field inside the block.
                    Type type = new TypeToken<JSONResult<List<CardAlbum>>>()
                    {
                    }.getType();
                    JSONResult<List<CardAlbum>> jsonResult = gson.fromJson(res, type);
                    // The list changes only when code is 0 and data is present; for example, a
                    // nonzero code keeps the previous albums on screen.
                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null)
                    {
                        albums = jsonResult.data;
                    }

                }catch (JsonParseException e)
                {
                    e.printStackTrace();
                }

                // Also runs after a JsonParseException, so the unchanged list is simply redrawn.
                adapter.notifyDataSetChanged();
            }
        });
        call.enqueue(callback);
    }

    @Override
    public void onSessionRestart(Context context, Intent intent)
    {
        // An intent without an action is ignored.
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        switch (action)
        {
            case "com.ralvelin.lanroza.ADD_ALBUM":
                loadAlbums();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // getItemId returns the position, so id here is the row index into albums; negative ids
        // are skipped.
        if ((int) id > -1)
        {
            if (type == 2 || type == 3)
            {
                // card_count arrives as a string; null or a value such as "0" shows a notice and
                // opens nothing.
                if (albums.get((int)id).card_count == null || Integer.parseInt(albums.get((int)id).card_count) <= 0)
                {
                    CommonUtils.showSneaker(this, "该专辑下没有发布的语音卡片", R.color.notice);
                    return;
                }
                // Type 2 forwards the nickname, avatar and uid of the voice card; type 3 forwards
                // only the album's uid, with blank nickname and avatar. Both pass from = 4.
                if (type == 2)
                {
                    intent = new Intent(this, PrivateChatActivity.class);
                    intent.putExtra("content", albums.get((int)id));
                    intent.putExtra("from", 4);
                    intent.putExtra("nickname", voiceCard.nickname);
                    intent.putExtra("avatar", voiceCard.avatar);
                    intent.putExtra("user_id", voiceCard.uid);
                }else
                if (type == 3)
                {
                    intent = new Intent(this, PrivateChatActivity.class);
                    intent.putExtra("content", albums.get((int)id));
                    intent.putExtra("from", 4);
                    intent.putExtra("user_id", cardAlbum.uid);
                    intent.putExtra("nickname", "");
                    intent.putExtra("avatar", "");
                }

                startActivity(intent);
                return;
            }

            // Tapping the album the card is already in shows a notice and sends no request.
            if (!AppUtils.isBlank(albumId) && albumId.equals(albums.get((int) id).album_id))
            {
                CommonUtils.showSneaker(this, getString(R.string.already_in_this_album), R.color.notice);
                return;
            }

            // action is 0 when no current album was passed and 1 otherwise; for example, albumId
            // "7" with a tap on album "9" sends action 1.
            int action = 0;
            if (!AppUtils.isBlank(albumId))
            {
                action = 1;
            }
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.accessToken);
            builder.add("card_id", cardId);
            builder.add("album_id", albums.get((int)id).album_id);
            builder.add("action", String.valueOf(action));
            formBody = builder.build();
            Request.Builder b = new Request.Builder();
            b.url(TextHelper.wrap("card_addto_album"));
            b.post(formBody);
            request = b.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback callback = new RequestCallback(new SaveCallback()
            {
                @Override
                public void onReqFailed(Object error)
                {

                }

                @Override
                public void onReqSuccess(Object result)
                {
                    String res = (String) result;

                    try
                    {
                        Gson gson = new Gson();
                        // The response data is read as a string-to-string map, and only its
                        // "result" entry is used.
                        Type type = new TypeToken<JSONResult<Map<String, String>>>()
                        {
                        }.getType();
                        JSONResult<Map<String, String>> jsonResult = gson.fromJson(res, type);

                        // A nonzero code shows nothing and leaves the screen open.
                        if (jsonResult != null && jsonResult.code == 0)
                        {
                            // Present data is the add path, which closes after a delay; absent
                            // data broadcasts REMOVETO_ALBUM and closes at once.
                            if (jsonResult.data != null)
                            {
                                if (jsonResult.data.get("result") != null)
                                {
                                    String r = jsonResult.data.get("result").toString();
                                    String res2;
                                    // The result string is parsed as an int: "1" counts as
                                    // success, sets RESULT_OK and lowers a positive draft count by
                                    // one, while "0" shows a failure message.
                                    if (Integer.parseInt(r) > 0)
                                    {
                                        res2 = getString(R.string.add_success);
                                        setResult(RESULT_OK);
                                        if (user.getDrafts() > 0)
                                        {
                                            user.setDrafts(user.getDrafts() - 1);
                                        }
                                    }else
                                    {
                                        // The outer type is reached through CardAlbumActivity.this
                                        // because the local Type variable named type hides it
                                        // here; type 5 gets its own failure text.
                                        if (CardAlbumActivity.this.type == 5)
                                        {res2 = "每隔10分钟可贴一张卡片到语音墙";
                                        }else
                                        {
                                            res2 = getString(R.string.add_to_album_failed);
                                        }
                                    }
                                    CommonUtils.showSneaker(CardAlbumActivity.this, res2, R.color.correct);

                                    // ADDTO_ALBUM is broadcast after both success and failure,
                                    // carrying the card id and the tapped album's title and id.
                                    intent = new Intent();
                                    intent.setAction("com.ralvelin.lanroza.ADDTO_ALBUM");
                                    intent.putExtra("card_id", cardId);
                                    intent.putExtra("title", albums.get((int)id).title);
                                    intent.putExtra("album_id", albums.get((int)id).album_id);
                                    LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);

                                }
                                // Closing waits 1500 ms so the notice can be read, and it is
                                // scheduled even when the response has no "result" entry.
                                new Handler().postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        finish();
                                    }
                                }, 1500);
                            }else
                            {
                                intent = new Intent();
                                intent.setAction("com.ralvelin.lanroza.REMOVETO_ALBUM");
                                intent.putExtra("card_id", cardId);
                                intent.putExtra("album_id", albums.get((int)id).album_id);
                                intent.putExtra("title", albums.get((int)id).title);
                                LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);

                                finish();
                            }
                        }
                    }catch (JsonParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            call.enqueue(callback);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; the null checks cover a destroy that happens
        // before that point.
        if (broadcastManager != null && receiver != null)
        {
            broadcastManager.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // The back key follows the same path as the back button and returns true so the
            // default handling does not also run.
            case KeyEvent.KEYCODE_BACK:
                if (type == 1 || type == 4)
                {
                    intent = new Intent();
                    intent.setAction("com.ralvelin.lanroza.QUITE_CHOSE_ALBUM");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    setResult(RESULT_OK);
                }
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The card_album_list listener.
     */
    abstract class AlbumCallback implements ResultListener
    {
    }

    /**
     * The card_addto_album listener. FinishRunnable closes the screen through albumActivity.
     */
    abstract class SaveCallback implements ResultListener
    {
        final CardAlbumActivity albumActivity = CardAlbumActivity.this;
    }

    private class CardAlbumAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;

        private CardAlbum currentAlbum;

        public CardAlbumAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * Count and item lookups guard against a null list and report zero rows.
         */
        public int getCount()
        {
            return albums == null ? 0 : albums.size();
        }

        public Object getItem(int position)
        {
            return albums == null ? null : albums.get(position);
        }

        /**
         * The position doubles as the id, which onItemClick relies on to index albums.
         */
        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_card_album, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // currentAlbum is overwritten on every getView call and only describes the row being
            // bound.
            currentAlbum = albums.get(position);
            holder.titleText.setText(currentAlbum.title);
            holder.titleText.getPaint().setFakeBoldText(true);
            // card_count is joined to the suffix as text, so "3" becomes "3语音".
            holder.countText.setText(currentAlbum.card_count + "语音");

            holder.statusText.getPaint().setFakeBoldText(true);
            // In browse modes an album with no cards gets the disabled colour to match the tap
            // check in onItemClick, and every other case uses the correct colour.
            if (type == 2 || type == 3)
            {
                if (currentAlbum.card_count == null || Integer.parseInt(currentAlbum.card_count) <= 0)
                {
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.disabled));
                }else
                {
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.correct));
                }
            }else
            {
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.correct));
            }

            // The image view's tag holds the cover URL last requested for it, so a recycled row
            // bound to the same cover skips displayImage and only a changed URL loads again.
            if (holder.coverImage.getTag() == null || !holder.coverImage.getTag().equals(currentAlbum.cover))
            {
                ImageLoader.getInstance().displayImage(currentAlbum.cover, holder.coverImage);
                holder.coverImage.setTag(currentAlbum.cover);
            }

            return convertView;
        }

        /**
         * Holds the four child views found once per inflated row and stored as the row's tag for
         * reuse.
         */
        private class ViewHolder
        {
            private RoundedImageView coverImage;
            private TextView titleText;
            private TextView countText;
            private TextView statusText;

            public ViewHolder(View v)
            {
                coverImage = (RoundedImageView) v.findViewById(R.id.cover);
                titleText = (TextView) v.findViewById(R.id.album_title);
                countText = (TextView) v.findViewById(R.id.count);
                statusText = (TextView) v.findViewById(R.id.status);
            }
        }
    }
}
