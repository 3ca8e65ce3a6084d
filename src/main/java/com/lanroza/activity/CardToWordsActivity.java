/*
 * Lets the user pick a word from a card's text and save it to a local word table. onCreate splits
 * the "content" extra into candidate words and hands them to CardToWordsTagAdapter in a tag flow
 * layout. The Save button takes the text in wordView, inserts it when no case-insensitive match
 * exists, announces a new row with an ADD_WORD local broadcast, and then reports the word to the
 * word_card_bind endpoint for the card given by "card_id". The database helper is created in
 * onCreate and only when AppConfig2.dbName is not blank.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.WordBook;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

public class CardToWordsActivity extends AppCompatActivity implements View.OnClickListener
{
    private ImageView backButton;
    private TextView saveButton;
    TagFlowLayout tagLayout;
    TextView wordView;

    private TagAdapter tagAdapter;

    private String cardId;
    private String content;
    private String lang;
    /**
     * Holds the space-separated pieces of content before punctuation is stripped.
     */
    private String[] words;

    /**
     * Holds the tokens shown as tags, in text order, with duplicates kept.
     */
    private List<String> tags = new ArrayList<>();

    private DatabaseHelper databaseHelper;

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.close_img:
                finish();
                break;
            case R.id.save_btn:
                // The word is read from wordView when Save is tapped, and blank input stops with a
                // notice.
                final String word = wordView.getText().toString();
                if (AppUtils.isBlank(word))
                {
                    CommonUtils.showSneaker(this, getString(R.string.must_input_word), R.color.notice);
                    return;
                }

                Map<String, Object> condition = new HashMap<String, Object>();
                condition.put("text", word);

                // Appending " COLLATE NOCASE" to the text condition makes "Apple" match a stored
                // "apple", so only a word absent in any letter case is inserted.
                List<Map<String, Object>> data = databaseHelper.selectWithSuffix(condition, "text", " COLLATE NOCASE");

                if (data == null || data.size() <= 0)
                {
                    // Seconds since the epoch; the same value goes into the row and into the
                    // WordBook sent by broadcast.
                    int cur = (int) (System.currentTimeMillis() / 1000);
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("text", word);
                    values.put("upload", 0);
                    values.put("update_time", cur);
                    values.put("lang", lang);

                    databaseHelper.insertRow(values);

                    WordBook w = new WordBook();
                    w.text = word;
                    w.lang = lang;
                    w.upload = "0";
                    w.update_time = String.valueOf(cur);
                    w.type = "0";

                    // Sent only for a newly inserted word, with bundle type 0 and the WordBook as
                    // the parcel.
                    Intent intent = new Intent("com.ralvelin.lanroza.ADD_WORD");
                    Bundle b = new Bundle();
                    b.putInt("type", 0);
                    b.putParcelable("content", w);
                    intent.putExtras(b);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

                // The confirmation is shown even when the word was already stored.
                CommonUtils.showSneaker(CardToWordsActivity.this, new StringBuilder(word).append(getString(R.string.word_add_to_book)).toString(), R.color.correct);

                // The bind request is sent whether or not a row was inserted, and both callbacks
                // ignore the response.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.accessToken);
                builder.add("card_id", cardId);
                builder.add("word", word);
                FormBody formBody = builder.build();
                Request.Builder b = new Request.Builder();
                b.post(formBody);
                b.url(TextHelper.wrap("word_card_bind"));
                Request request = b.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback callback = new RequestCallback(new ResultListener()
                {
                    @Override
                    public void onReqFailed(Object error)
                    {

                    }

                    @Override
                    public void onReqSuccess(Object result)
                    {

                    }
                });
                call.enqueue(callback);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_to_words);

        content = getIntent().getStringExtra("content");
        cardId = getIntent().getStringExtra("card_id");
        lang = getIntent().getStringExtra("lang");

        // A missing or blank lang extra falls back to "1", which is stored with saved words.
        if (AppUtils.isBlank(lang))
        {
            lang = "1";
        }

        backButton = (ImageView) findViewById(R.id.close_img);
        backButton.setOnClickListener(this);
        wordView = (TextView) findViewById(R.id.word);
        wordView.getPaint().setFakeBoldText(true);
        tagLayout = (TagFlowLayout) findViewById(R.id.tags);
        saveButton = (TextView) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        // The word table definition comes from AppConfig2, and createTables runs right after the
        // helper is built.
        if (!AppUtils.isBlank(AppConfig2.dbName))
        {
            databaseHelper = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
            databaseHelper.createTables();
        }

        if (content != null && !AppUtils.isBlank(content))
        {
            words = content.split(" ");
            for (int i = 0; i < words.length; i++)
            {
                // The listed punctuation acts as delimiters and is not returned, so
                // "(hello),world!" gives the tags "hello" and "world".
                StringTokenizer st = new StringTokenizer(words[i], "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}", false);
                while(st.hasMoreTokens())
                {
                    String word = st.nextToken();
                    if (!AppUtils.isBlank(word))
                    {
                        tags.add(word);
                    }
                }
            }
        }

        tagAdapter = new CardToWordsTagAdapter(this, tags);
        tagLayout.setAdapter(tagAdapter);
    }
}
