/*
 * Searches the user's saved word list for a typed word in the chosen language, loads the matches
 * 100 at a time into a list of two-sided cards, and looks up explanations in a preloaded
 * per-language SQLite dictionary. onCreate works out the dictionary file from the "lang" extra and
 * wires up the list, footer and title. loadWords queries the user database and appends rows to
 * books, which WordListAdapter renders. Tapping a card's front fills in its explanation and flips
 * it. The detail button opens WordDetailActivity, and the edit button opens a shared popup whose
 * confirm writes the entered text into the row's another column and broadcasts the change. Shared
 * state includes currentBook, the database handle opened and closed around each lookup, the popup
 * and the static PreloadedDatabase.fileName.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ExternalWords;
import com.ralvelin.lanroza.model.WordBook;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.PreloadedDatabase;
import cn.zalnera.SpannableBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchWordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created lazily by the first loadWords call. Rows can only appear after that call, so the
     * confirm handler can rely on it being non-null.
     */
    private DatabaseHelper wordStore;    //单词表单
    private TextView titleView;    //标题
    private ListView listView;    //列表视图
    private EditText searchEditText;    //搜索框
    private WordListAdapter adapter;    //适配器
    private LinearLayout footerView;    //尾视图
    private TextView footerText;    //尾部文字
    /**
     * Taken from the "lang" intent extra, with blank replaced by "". It names the dictionary file
     * and filters the search.
     */
    private String lang;    //基础词库类型
    /**
     * Path of the dictionary file. Click handlers check exists() on it each time, so they see the
     * file's current state, not its state at onCreate.
     */
    private File dbFile;    //基础词库文件
    /**
     * Reopened and closed around every dictionary lookup. queryWord reads whatever handle was
     * opened last.
     */
    private SQLiteDatabase database;    //数据库
    /**
     * The book most recently shown or opened. showExplanation and the detail button both write to
     * it.
     */
    private WordBook currentBook;    //当前生词
    /**
     * Grows across pages: each loadWords call appends, and nothing here clears it.
     */
    List<WordBook> books = new ArrayList<>();
    /**
     * Rows of the most recent page only.
     */
    private List<Map<String, Object>> results = new ArrayList<>();
    private Intent intent;
    private Map<String, Object> updateValues;
    /**
     * Text placed in the popup's input field. In edit mode it holds the book's another value, or
     * its text when another is blank.
     */
    private String originalText = "";
    private String displayText = "";
    PopupWindow popup;
    private EditText editInput;
    private Button confirmButton;
    /**
     * Only "edit" is assigned in this class. refreshPopup uses it to choose between hint-only and
     * prefilled input.
     */
    private String mode;
    /**
     * Row offset of the next page. The footer adds 100 to it on each click.
     */
    int offset = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        lang = getIntent().getStringExtra("lang");
        if (AppUtils.isBlank(lang)) lang = "";
        // The dictionary is "<lang>.db3" in PreloadedDatabase.dataDir, so lang "en" gives
        // "en.db3". When the file is missing, fileName is cleared, and showExplanation then does
        // nothing at all.
        PreloadedDatabase.fileName = lang + ".db3";
        dbFile = new File(PreloadedDatabase.dataDir + "/" + PreloadedDatabase.fileName);
        if (!dbFile.exists()) PreloadedDatabase.fileName = "";
        titleView = (TextView) findViewById(R.id.titleText);
        listView = (ListView) findViewById(R.id.listView);
        searchEditText = (EditText) findViewById(R.id.editText);
        searchEditText.requestFocus();
        // Inflated without a parent and hidden until a page comes back full.
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_list_item, null);
        footerView.setVisibility(View.GONE);
        footerText = (TextView) footerView.findViewById(R.id.clickable);
        SpannableBuilder builder = new SpannableBuilder();
        final String more = getString(R.string.more);
        // Renders the "more" label in the link color at 14dp, converted to pixels.
        builder.appendWithSpans(more, new ForegroundColorSpan(ContextCompat.getColor(this, R.color.link)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 14.0f)));
        footerText.setText(builder);
        footerText.setOnClickListener(this);
        titleView.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
        adapter = new WordListAdapter(this);
        // Older ListView versions only accept a footer before the adapter is set, so this order is
        // kept.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
    }

    /**
     * Reads the search box and shows a message if it is blank. Otherwise it fetches one page from
     * the user database and appends it to books. Repeat calls with a larger offset add further
     * pages below the earlier ones.
     */
    final void loadWords() {
        final String word = searchEditText.getText().toString();
        if (AppUtils.isBlank(word)) {
            CommonUtils.showSneaker(this, getString(R.string.must_input_word), R.color.font_color);
        } else {
            if (wordStore == null) {
                // With no configured name, falls back to a per-user file: user id 42 gives
                // "user_42.db".
                if (AppUtils.isBlank(AppConfig2.dbName)) {
                    AppConfig2.dbName = "user_" + AppConfig2.userId + ".db";
                }
                wordStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
                wordStore.createTables();
            }
            if (wordStore != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("text", word);
                data.put("lang", lang);
                // Filters on the typed text and lang. The call passes 100 and the current offset,
                // which this code treats as one page of up to 100 rows.
                results = wordStore.selectPage(data, "text", "lang", "update_time", 1, 100, offset);
                if (results != null && results.size() > 0) {
                    // a full page means more results may follow
                    if (results.size() >= 100) {
                        footerView.setVisibility(View.VISIBLE);
                    } else footerView.setVisibility(View.GONE);
                    for (int i = 0; i < results.size(); i++) {
                        WordBook book = new WordBook();
                        Map<String, Object> result = results.get(i);
                        // Missing columns get defaults: "" for text and another, "1" for lang, and
                        // "0" for update_time, type and upload.
                        book.text = result.get("text") == null ? "" : results.get(i).get("text").toString();
                        book.lang = result.get("lang") == null ? "1" : results.get(i).get("lang").toString();
                        book.update_time = result.get("update_time") == null ? "0" : results.get(i).get("update_time").toString();
                        book.type = result.get("type") == null ? "0" : results.get(i).get("type").toString();
                        book.upload = result.get("upload") == null ? "0" : results.get(i).get("upload").toString();
                        book.another = result.get("another") == null ? "" : results.get(i).get("another").toString();
                        books.add(book);
                    }
                } else {
                    // An empty page hides the footer but keeps the rows already in books.
                    footerView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets up the shared popup's input for the current mode. Edit mode shows book.text as the hint
     * and prefills originalText with the cursor at the end. The other branch clears the field and
     * points confirm at the activity.
     */
    private void refreshPopup() {
        if (mode == "add") {
            originalText = "";
            editInput.setHint(R.string.input_explanation);
            // In the edit flow, the row listener assigned after this call replaces this listener.
            confirmButton.setOnClickListener(SearchWordActivity.this);
        } else {
            editInput.setHint("" + displayText);
        }
        if (!AppUtils.isBlank(originalText)) {
            editInput.setText(originalText);
            editInput.setSelection(originalText.length());
        } else {
            editInput.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clickable:
                // Advances by one full page, so the second click requests rows from offset 200,
                // and the new rows are appended to the list.
                offset += 100;
                loadWords();
                break;
            case R.id.titleText:
                finish();
                break;
        }
    }

    /**
     * Renders books as flip cards and handles every click on them. The listener field is
     * overwritten on each bind and on each edit click.
     */
    private class WordListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ItemClickListener listener;

        public WordListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Precondition: the caller must have opened database, and closes it afterwards. Matching
         * is on the lower-cased text. If several rows match, the loop keeps the last one. No match
         * returns an entry holding the text and empty strings, and a null cursor returns null.
         */
        private ExternalWords queryWord(String text) {
            text = text.toLowerCase();
            ExternalWords entry = null;
            Cursor cursor = database.rawQuery("SELECT * FROM Word WHERE word = ?", new String[]{text});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        entry = new ExternalWords();
                        entry.word = cursor.getString(cursor.getColumnIndex("word"));
                        entry.ps = cursor.getString(cursor.getColumnIndex("ps"));
                        entry.ex_cn = cursor.getString(cursor.getColumnIndex("ex_cn"));
                        entry.ps_kk = cursor.getString(cursor.getColumnIndex("ps_kk"));
                    } while (cursor.moveToNext());
                } else {
                    entry = new ExternalWords();
                    entry.word = text;
                    entry.ps = "";
                    entry.ex_cn = "";
                    entry.ps_kk = "";
                }
                cursor.close();
            }
            return entry;
        }

        /**
         * Fills textView with the book's explanation and makes it the currentBook. Where 1 always
         * re-queries, which the confirm handler needs because another has just changed the lookup
         * key. Otherwise it queries only while both ex_cn and word are blank. A finished lookup
         * sets word, so later binds skip the database even when ex_cn stayed empty.
         */
        private void showExplanation(WordBook book, TextView textView, int where) {
            // A blank fileName means onCreate found no dictionary file, and the TextView keeps
            // whatever text it had.
            if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
                currentBook = book;
                if (where == 1) {//强制更新
                    String text = book.text;
                    // A non-blank another is looked up instead of text, but word is still set to
                    // book.text.
                    if (!AppUtils.isBlank(book.another)) text = book.another;
                    database = SQLiteDatabase.openOrCreateDatabase(PreloadedDatabase.dataDir + "/" + PreloadedDatabase.fileName, null);
                    if (database != null) {
                        ExternalWords entry = queryWord(text);
                        if (entry != null) {
                            currentBook.word = book.text;
                            currentBook.ps = entry.ps;
                            currentBook.ex_cn = entry.ex_cn;
                            currentBook.ps_kk = entry.ps_kk;
                        }
                        database.close();
                    }
                } else if (currentBook.ex_cn == null || (currentBook.ex_cn != null && AppUtils.isBlank(currentBook.ex_cn))) {
                    String text = book.text;
                    if (!AppUtils.isBlank(book.another)) text = book.another;
                    if (AppUtils.isBlank(currentBook.word)) {
                        database = SQLiteDatabase.openOrCreateDatabase(PreloadedDatabase.dataDir + "/" + PreloadedDatabase.fileName, null);
                        if (database != null) {
                            ExternalWords entry = queryWord(text);
                            if (entry != null) {
                                // The not-found entry from queryWord carries the searched text, so
                                // word is blank here only when the text itself was blank.
                                if (!AppUtils.isBlank(entry.word)) {
                                    currentBook.word = book.text;
                                } else {
                                    currentBook.word = "";
                                }
                                currentBook.ps = entry.ps;
                                currentBook.ex_cn = entry.ex_cn;
                                currentBook.ps_kk = entry.ps_kk;
                            }
                            database.close();
                        }
                    }
                }

                SpannableBuilder builder = new SpannableBuilder();
                // Shows ex_cn, or a placeholder in the secondary font color when there is no
                // explanation.
                if (currentBook != null && currentBook.ex_cn != null && !AppUtils.isBlank(currentBook.ex_cn)) {
                    builder.appendText(currentBook.ex_cn);
                } else
                    builder.appendWithSpans("(暂无释义)", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.font_color_4)));
                textView.setText(builder);
            }
        }

        @Override
        public int getCount() {
            return books == null ? 0 : books.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rebinds a possibly recycled row to books[position]. The book's direction picks the
         * visible face: 0 for the word, 1 for the explanation. Rotations are reset to the resting
         * angles, visible face at 0 and hidden face at ±90, so a view reused from another book
         * shows no leftover flip. Each bind creates a new listener for this book, holder and
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_swipe, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WordBook book = books.get(position);
            if (book.direction == 0) {
                holder.frontLayout.setVisibility(View.VISIBLE);
                holder.backLayout.setVisibility(View.GONE);
                // A non-blank another is shown in place of the stored text, on both the card front
                // and the back-tap handler.
                if (!AppUtils.isBlank(book.another))
                    holder.wordText.setText(book.another);
                else
                    holder.wordText.setText(book.text);
                holder.frontLayout.setRotationX(0);
                holder.backLayout.setRotationX(-90);
            } else {
                holder.frontLayout.setVisibility(View.GONE);
                holder.backLayout.setVisibility(View.VISIBLE);
                // Binding a back face can trigger a dictionary query when the book has no lookup
                // yet.
                showExplanation(book, holder.backText, 0);
                holder.frontLayout.setRotationX(90);
                holder.backLayout.setRotationX(0);
            }
            listener = new ItemClickListener(holder, book, position, convertView);
            holder.frontLayout.setTag(position);
            holder.backLayout.setTag(position);
            holder.frontLayout.setOnClickListener(listener);
            holder.backLayout.setOnClickListener(listener);
            holder.detailButton.setOnClickListener(listener);
            holder.editButton.setOnClickListener(listener);
            return convertView;
        }

        class ViewHolder {
            LinearLayout extraPanel;
            RelativeLayout frontLayout;
            RelativeLayout backLayout;
            SwipeMenuLayout swipeLayout;
            TextView wordText;
            TextView backText;
            TextView phoneticText;
            Button detailButton;
            Button editButton;

            public ViewHolder(View view) {
                wordText = (TextView) view.findViewById(R.id.word);
                detailButton = (Button) view.findViewById(R.id.detailButton);
                frontLayout = (RelativeLayout) view.findViewById(R.id.frontLayout);
                backLayout = (RelativeLayout) view.findViewById(R.id.backLayout);
                backText = (TextView) view.findViewById(R.id.explanation);
                phoneticText = (TextView) view.findViewById(R.id.phonetic);
                editButton = (Button) view.findViewById(R.id.editButton);
                swipeLayout = (SwipeMenuLayout) view.findViewById(R.id.swipeLayout);
                extraPanel = (LinearLayout) view.findViewById(R.id.extraPanel);
                // The extra panel starts hidden for every new row view.
                extraPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Bound to one row's book, holder, position and view. One instance serves the front, back,
         * detail and edit buttons, and on edit it also becomes the confirm button's handler.
         */
        private class ItemClickListener implements View.OnClickListener {
            private WordBook book;
            private View itemView;
            private int position;
            private ViewHolder holder;

            public ItemClickListener(ViewHolder holder, WordBook book, int position, View itemView) {
                this.book = book;
                this.holder = holder;
                this.position = position;
                this.itemView = itemView;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.frontLayout:
                        // Flips only when the dictionary file exists now. The explanation is
                        // filled before the flip, and direction 1 makes later rebinds show the
                        // back face.
                        if (dbFile.exists()) {
                            showExplanation(book, holder.backText, 0);
                            book.direction = 1;
                            AppHelper.flipViews(holder.frontLayout, holder.backLayout, holder.phoneticText, 200L, 1);
                        } else
                            CommonUtils.showSneaker(SearchWordActivity.this, SearchWordActivity.this.getString(R.string.word_not_exist), R.color.font_color);
                        break;
                    case R.id.backLayout:
                        // Restores the word text before flipping back, in case the popup changed
                        // another while the back face was showing.
                        if (!AppUtils.isBlank(book.another))
                            holder.wordText.setText(book.another);
                        else
                            holder.wordText.setText(book.text);
                        book.direction = 0;
                        AppHelper.flipViews(holder.backLayout, holder.frontLayout, holder.phoneticText, 200L, 2);
                        break;
                    case R.id.detailButton:
                        // Looks up the book only when it has no word yet, the dictionary exists
                        // and the key is non-blank, so books already resolved by showExplanation
                        // skip the database. The key is another when non-blank, else text.
                        if (book != null) {
                            currentBook = book;
                            String text = "";
                            if (!AppUtils.isBlank(book.text)) {
                                text = book.text;
                            }
                            if (!AppUtils.isBlank(book.another)) text = book.another;
                            if (AppUtils.isBlank(currentBook.word) && (dbFile.exists() && !AppUtils.isBlank(text))) {
                                database = SQLiteDatabase.openOrCreateDatabase(PreloadedDatabase.dataDir + "/" + PreloadedDatabase.fileName, null);
                                if (database != null) {
                                    ExternalWords entry = queryWord(text);
                                    // queryWord returns null only for a null cursor. That case
                                    // still marks the book as looked up, with empty fields.
                                    if (entry != null) {
                                        currentBook.word = book.text;
                                        currentBook.ps = entry.ps;
                                        currentBook.ex_cn = entry.ex_cn;
                                        currentBook.ps_kk = entry.ps_kk;
                                        currentBook.another = AppUtils.isBlank(book.another) ? "" : book.another;
                                    } else {
                                        currentBook.word = book.text;
                                        currentBook.ps = "";
                                        currentBook.ex_cn = "";
                                        currentBook.ps_kk = "";
                                        currentBook.another = AppUtils.isBlank(book.another) ? "" : book.another;
                                    }
                                    database.close();
                                }
                            }
                            if (dbFile.exists()) {
                                if (currentBook != null) {
                                    intent = new Intent(context, WordDetailActivity.class);
                                    // The filled book is passed under "detail", along with the
                                    // list position and from = 1.
                                    intent.putExtra("detail", currentBook);
                                    intent.putExtra("position", position);
                                    intent.putExtra("from", 1);
                                    startActivity(intent);
                                }
                            } else
                                CommonUtils.showSneaker(SearchWordActivity.this, SearchWordActivity.this.getString(R.string.word_not_exist), R.color.font_color);
                        }
                        break;
                    case R.id.editButton:
                        // Closes the swipe menu so the row is back in its resting state behind the
                        // popup.
                        holder.swipeLayout.quickClose();
                        mode = "edit";
                        originalText = AppUtils.isBlank(book.another) ? book.text : book.another;
                        displayText = book.text;
                        // The popup and its views are built once and reused for every row. Later
                        // edits only refresh the input.
                        if (popup == null) {
                            final View contentView = getLayoutInflater().inflate(R.layout.pop_input, null, false);
                            popup = new PopupWindow(contentView);
                            // A full-screen, focusable popup with INPUT_METHOD_NEEDED and
                            // ADJUST_RESIZE lets the soft keyboard open and resize the content
                            // instead of covering the field.
                            popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setFocusable(true);
                            popup.setTouchable(true);
                            popup.setOutsideTouchable(true);
                            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                            popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            contentView.setOnTouchListener(new SearchWordTouchListener(SearchWordActivity.this));
                            editInput = (EditText) contentView.findViewById(R.id.editInput);
                            confirmButton = (Button) contentView.findViewById(R.id.confirmButton);
                            refreshPopup();
                        } else {
                            refreshPopup();
                        }
                        // Shown at the bottom of the clicked view's window, and only when not
                        // already visible, so repeat taps do not stack it.
                        if (popup != null && !popup.isShowing()) {
                            popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                            CommonUtils.toggleKeyboard(context);
                            editInput.requestFocus();
                        }
                        // Rebinding confirm to a new listener for this row makes confirm act on
                        // the book whose edit button was pressed last. It also replaces the
                        // listener refreshPopup may have set.
                        listener = new ItemClickListener(holder, book, position, itemView);
                        confirmButton.setOnClickListener(listener);
                        break;
                    case R.id.confirmButton:
                        // Input is trimmed, so whitespace-only text counts as empty and shows the
                        // "content empty" message.
                        String word = editInput.getText().toString().trim();
                        if (!AppUtils.isBlank(word)) {
                            updateValues = new HashMap<>();
                            // Updates the user row whose text matches this book: another becomes
                            // the input and upload is set to 0.
                            updateValues.put("text", book.text);
                            updateValues.put("another", word);
                            updateValues.put("upload", 0);
                            wordStore.updateRow(updateValues, "text");
                            // The in-memory book is changed too, so the list and the broadcast
                            // show the new value without a reload.
                            book.another = word;
                            CommonUtils.dismissPopup(popup);
                            // A forced refresh, because the cached lookup was made with the old
                            // key.
                            showExplanation(book, holder.backText, 1);
                            adapter.notifyDataSetChanged();
                            intent = new Intent();
                            // A local broadcast carrying the updated book and from = 1 tells other
                            // local receivers in the app about the change.
                            intent.setAction("com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL");
                            intent.putExtra("data", book);
                            intent.putExtra("from", 1);
                            LocalBroadcastManager.getInstance(SearchWordActivity.this).sendBroadcast(intent);
                        } else
                            CommonUtils.showSneaker(SearchWordActivity.this, SearchWordActivity.this.getString(R.string.content_empty), R.color.font_color);

                        break;
                }
            }
        }
    }
}
