/*
 * Shows the user's saved words in three lists (types 0 to 2) for the selected language, each
 * grouped under pinned date headers, and keeps them in step with a local SQLite table, the server
 * and a per-language dictionary file. When the view is built it registers for local broadcasts,
 * opens the user database, pulls newer rows from the server and then builds the lists with
 * loadWords, while checkUpdate asks whether a dictionary download or update is due. Word cards
 * flip to a meaning read from the file named by the static PreloadedDatabase.fileName, which
 * checkUpdate and the download path set. Network and download callbacks post codes to
 * messageHandler.
 */
package com.ralvelin.lanroza.course;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.SearchWordActivity;
import com.lanroza.activity.WordDetailActivity;
import com.lanroza.activity.WytBroadcastReceiver;
import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.ExternalWords;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Languages;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UpdateWord;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.WordBook;
import com.ralvelin.lanroza.model.WordItem;
import com.ralvelin.lanroza.model.WordType;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.FileDownloader;
import com.lanroza.utils.PreloadedDatabase;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.lanroza.utils.SoftKeyboardWatcher;
import com.ralvelin.lanroza.views.MyProgress;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.irozon.sneaker.Sneaker;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import cn.zalnera.SpannableBuilder;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import de.halfbit.pinnedsection.PinnedSectionListView;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own tab, broadcast, click and scroll listener, so one onClick switch serves
 * the filter bar, search box, update button, add icon and the add popup's confirm button.
 */
public class WordBookFragment extends Fragment implements OnTabSelectListener,
		WytBroadcastReceiver.SessionRestartListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Rebuilt for each server call; it only ever holds the last form sent.
	 */
	private RequestBody requestBody;

	private Request request;

	private RelativeLayout filterBar;

	private TextView typeTitle;

	private ImageView addButton;

	private ImageView langArrow;

	private ImageView typeArrow;

	private TextView langTitle;

	/**
	 * Audio path, with the user id and a slash appended when the id is not blank.
	 */
	private String baseUrl = "";

	/**
	 * Id of the selected language, used as the lang filter on the word table, sent with each
	 * dictionary request and used as the dictionary file stem, so "1" means the file 1.db3.
	 */
	private String lang = "1";

	/**
	 * Index into wordGroups of the list the adapter shows, 0 to 2; set by the tab bar, the type
	 * filter, loadWords(0) and the UPDATE_WORD_ORIGINAL broadcast.
	 */
	private int currentType;

	/**
	 * A dictionary version from the server must be greater than this value, which stays 0 here,
	 * before a full download is offered.
	 */
	private int currentStartNumber = 0;

	private ListView popupList;

	/**
	 * Either "add" or "edit"; fillAddPopup reads it to choose the hint and whether the fragment
	 * handles the confirm button.
	 */
	private String popupMode;

	private FilterAdapter popupAdapter;

	/**
	 * Created once by createAddPopup and then only refilled, so its input and confirm button are
	 * shared by adding and editing.
	 */
	private PopupWindow addWordPopup;

	private WordListAdapter wordAdapter;

	private EditText wordInput;

	private Button confirmButton;

	private ListView listView;

	private LinearLayout headerView;

	private LocalBroadcastManager broadcastManager;

	private WytBroadcastReceiver wordReceiver;

	private SharedPreferences prefs;

	/**
	 * Each network or download callback builds a fresh Message here just before sending it to
	 * messageHandler.
	 */
	private Message pendingMessage;

	private UpdateWord updateInfo;

	private TextView updateStatusText;

	private MyProgress updateProgress;

	private RelativeLayout updateLayout;

	private TextView updateButton;

	private LinearLayout searchBox;

	private List<Languages> languages;

	private List<WordType> wordTypes;

	/**
	 * 0 while the filter popup lists languages, 1 while it lists word types; FilterAdapter reads
	 * it on every call.
	 */
	private int filterTab;

	/**
	 * Tab the filter popup showed before the latest tap, so onDismiss rotates back the arrow that
	 * was rotated open; -1 before any tap.
	 */
	private int lastFilterTab = -1;

	private PopupWindow filterPopup;

	private String[] typeNames = new String[3];

	private DatabaseHelper dbHelper;

	/**
	 * Dictionary file handle, opened and closed around each lookup or update rather than kept
	 * open.
	 */
	private SQLiteDatabase db;

	/**
	 * Raw rows of the last type read by loadWords.
	 */
	private List<Map<String, Object>> wordRows = new ArrayList<Map<String, Object>>();

	// One list a word type (0-2), empty until loadWords fills it.
	private List<List<WordItem>> wordGroups = new ArrayList<List<WordItem>>(Arrays.<List<WordItem>>asList(
			new ArrayList<WordItem>(), new ArrayList<WordItem>(), new ArrayList<WordItem>()));

	private List<WordItem> currentItems = new ArrayList<WordItem>();

	private String langName = "英语";

	/**
	 * Text loaded into the input by fillAddPopup; cleared in add mode.
	 */
	private String editText = "";

	/**
	 * Scratch map of column values or where conditions, replaced before each database call.
	 */
	private Map<String, Object> wordValues;

	/**
	 * Word last bound or opened; it refers to the same WordBook as the list item, so lookup
	 * results written here stay on that item and are reused by later binds.
	 */
	private WordBook currentWord;

	/**
	 * Stored text of the word being edited, shown in the edit hint.
	 */
	private String originalWord = "";

	/**
	 * "2" when the dictionary file exists and "0" when not; it is sent to the server and decides
	 * how the reply is parsed.
	 */
	private String dbState = "0";

	/**
	 * Largest last_time read from the dictionary file by checkUpdate, sent so the server can
	 * report or send words newer than the local copy.
	 */
	private int lastTime = 0;

	private List<Map<String, Object>> cachedRows;

	/**
	 * The pinned list that gets the adapter and the search header; listView is a separate view
	 * used by the keyboard watcher and onScroll.
	 */
	private PinnedSectionListView wordList;

	// Results of the dictionary update check and download
	Handler messageHandler = new Handler() {
		// Bound to the looper of the thread that creates the fragment, so callbacks post here
		// instead of touching views. Codes: 1 offers a full download, 2 hides the bar, 3 shows a
		// percent, 4 installs the downloaded file, 5 offers an incremental update.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				updateLayout.setVisibility(View.VISIBLE);
				updateButton.setVisibility(View.VISIBLE);
				updateProgress.setVisibility(View.GONE);
				updateStatusText.setVisibility(View.GONE);
				// The UpdateWord stored as the button tag is what makes startUpdate download the
				// full file. Case 5 clears the tag.
				updateInfo = (UpdateWord) msg.getData().getParcelable("data");
				updateButton.setTag(updateInfo);
				// Except for language "1", lookups are turned off by blanking the shared file name
				// while a full download is on offer.
				if (!lang.equals("1")) {
					PreloadedDatabase.fileName = "";
				}
				// The button text carries the download size from the server reply.
				updateButton.setText(String.format(
						getString(R.string.dict_update_size), updateInfo.size));
				break;
			case 2:
				updateLayout.setVisibility(View.GONE);
				break;
			case 3:
				// Integer division gives a whole percent: progress 37 of max 200 is 3700 / 200 =
				// 18%.
				updateStatusText.setText(String.valueOf(msg.getData().getInt(
						"progress")
						* 100 / msg.getData().getInt("max"))
						+ "%");
				break;
			case 4:
				// When a dictionary was in use, its lang.db3 is deleted first so the rename below
				// can take that name.
				if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
					CommonUtils.deleteFile(new File(PreloadedDatabase.dataDir,
							lang + ".db3"));
				}
				File file = new File(msg.getData().getString("old"));
				file.renameTo(new File(msg.getData().getString("new")));
				CommonUtils.deleteFile(file);
				// Lookups turn on again now that the file is in place under lang.db3.
				PreloadedDatabase.fileName = lang + ".db3";
				// The download reports from its own thread: the bar is hidden here, on the main one.
				updateLayout.setVisibility(View.GONE);
				CommonUtils.showSneaker(getActivity(),
						getString(R.string.dict_download_finish),
						R.color.colorPrimaryDark);
				break;
			case 5:
				// With no tag, startUpdate takes the incremental dict_upgrade path instead of
				// downloading a whole file.
				updateButton.setTag(null);
				updateLayout.setVisibility(View.VISIBLE);
				updateButton.setVisibility(View.VISIBLE);
				updateProgress.setVisibility(View.GONE);
				updateStatusText.setVisibility(View.GONE);
				updateButton.setText(R.string.dict_word_update);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wordbook, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Unregistered here because onViewCreated registers a new receiver each time the view is
		// built; pairing the two keeps one registration per view.
		super.onDestroyView();
		if (wordReceiver != null && broadcastManager != null) {
			broadcastManager.unregisterReceiver(wordReceiver);
		}
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// The receiver gets this fragment as its SessionRestartListener; onSessionRestart below
		// handles each of the five actions registered here.
		wordReceiver = new WytBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralvelin.lanroza.UPDATE_WORD_TYPE");
		filter.addAction("com.ralvelin.lanroza.FRAGMENT_REFRESH");
		filter.addAction("com.ralvelin.lanroza.ADD_WORD");
		filter.addAction("com.ralvelin.lanroza.WORD_FLOP");
		filter.addAction("com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL");
		broadcastManager.registerReceiver(wordReceiver, filter);

		filterBar = (RelativeLayout) view.findViewById(R.id.filter_bar);
		langTitle = (TextView) view.findViewById(R.id.lang_title);
		typeTitle = (TextView) view.findViewById(R.id.type_title);
		addButton = (ImageView) view.findViewById(R.id.add_button);
		langArrow = (ImageView) view.findViewById(R.id.lang_arrow);
		typeArrow = (ImageView) view.findViewById(R.id.type_arrow);

		languages = AppConfig.getAppConfig().getLanguages();

		// The language picker is shown and clickable only when there is more than one language;
		// with none or one it is hidden.
		if (languages != null && languages.size() > 1) {
			langTitle.getPaint().setFakeBoldText(true);
			langTitle.setOnClickListener(this);
			langArrow.setOnClickListener(this);
		} else {
			langTitle.setVisibility(View.GONE);
			langArrow.setVisibility(View.GONE);
		}

		typeTitle.getPaint().setFakeBoldText(true);
		typeTitle.setOnClickListener(this);
		typeArrow.setOnClickListener(this);
		addButton.setOnClickListener(this);

		// The header with the search box must be added before setAdapter so it sits above the word
		// rows.
		wordList = (PinnedSectionListView) view.findViewById(R.id.word_list);
		listView = (ListView) view.findViewById(R.id.word_list_body);
		headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.wordbook_fragment_header, listView, false);
		searchBox = (LinearLayout) headerView.findViewById(R.id.search_box);
		searchBox.setOnClickListener(this);

		wordAdapter = new WordListAdapter(getActivity());
		wordList.addHeaderView(headerView);
		wordList.setAdapter(wordAdapter);

		wordList.setShadowVisible(false);

		// When the soft keyboard closes, the add/edit popup is dismissed with it.
		new SoftKeyboardWatcher(listView, getActivity())
				.addListener(new SoftKeyboardWatcher.SoftKeyboardListener() {
					@Override
					public void onKeyboardShown(int keyboardSize) {

					}

					@Override
					public void onKeyboardHidden() {
						CommonUtils.dismissPopup(addWordPopup);
					}
				});

		updateButton = (TextView) view.findViewById(R.id.update_button);
		updateProgress = (MyProgress) view.findViewById(R.id.update_progress);
		updateStatusText = (TextView) view.findViewById(R.id.update_status_text);
		updateLayout = (RelativeLayout) view.findViewById(R.id.update_layout);
		updateButton.setOnClickListener(this);

		// The order matches the list indexes 0, 1 and 2 and the word types built in onClick.
		typeNames = new String[] { getString(R.string.my_word),
				getString(R.string.wrong_word),
				getString(R.string.word_book), };
		typeTitle.setText(typeNames[0]);
		langTitle.setText(langName);

		baseUrl = AppConfig2.audioPath;
		if (!AppUtils.isBlank(AppConfig2.userId)) {
			baseUrl = baseUrl + AppConfig2.userId + "/";
		}

		// The helper is made once per fragment instance and survives view recreation; with no
		// configured name the file comes from the user id, so id 42 gives user_42.db.
		if (dbHelper == null) {

			if (AppUtils.isBlank(AppConfig2.dbName)) {
				AppConfig2.dbName = "user_" + AppConfig2.userId + ".db";
			}

			dbHelper = new DatabaseHelper(getActivity(),
					AppConfig2.dbName, null, 1,
					AppConfig2.getWordTableDef());
			dbHelper.openDatabase();
		}

		User.getCurrentUser();
		// Without a network connection, loadWords is called directly from here and the lists come
		// from the local database only.
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			// The update_time of the first row selectByFields returns, or 0 when the table is
			// empty or the value null, is sent as time so the server can return the words changed
			// since.
			int updateTime = 0;

			wordValues = new HashMap<String, Object>();
			cachedRows = dbHelper.selectByFields(wordValues, null, null,
					"update_time");

			if (cachedRows != null && cachedRows.size() > 0) {
				Object updateObj = cachedRows.get(0).get("update_time");
				if (updateObj != null) {
					updateTime = Integer.parseInt(updateObj.toString());
				}
			}

			FormBody.Builder builder = new FormBody.Builder();

			builder.add("user_id", AppConfig2.userId);

			builder.add("access_token", AppConfig2.accessToken);

			builder.add("t", "w");

			builder.add("time", String.valueOf(updateTime));

			requestBody = builder.build();

			Request.Builder builder2 = new Request.Builder();
			builder2.url(TextHelper.wrap("data_download"));
			builder2.post(requestBody);

			request = builder2.build();

			// Both callbacks end in loadWords(0), so the lists are built whether the sync succeeds
			// or fails.
			Call pendingCall = OKHttpClientFactory.getAsyncHttpClient().newCall(
					request);

			RequestCallback callback = new RequestCallback<String>(
					new ResultListener<String>() {

						@Override
						public void onReqFailed(String errorMsg) {
							loadWords(0);
						}

						@Override
						public void onReqSuccess(String result) {
							if (!AppUtils.isBlank(result)) {
								try {

									// A TypeToken keeps the generic types so Gson can build the
									// list of WordBook inside the result.
									Type type = new TypeToken<JSONResult<List<WordBook>>>() {
									}.getType();

									JSONResult<List<WordBook>> jsonResult = new Gson()
											.fromJson(result, type);

									// Only a reply with code 0 and data is applied; anything else
									// leaves the table as it was.
									if (jsonResult != null
											&& jsonResult.code == 0
											&& jsonResult.data != null) {
										for (int i = 0; i < jsonResult.data
												.size(); i++) {
											WordBook wb = jsonResult.data
													.get(i);
											// Each server word replaces any local row with the
											// same text: the old row is deleted, then a new one is
											// inserted with upload 1, unlike words added or edited
											// here, which get 0.
											wordValues = new HashMap<String, Object>();
											wordValues.put("text", wb.text);
											dbHelper.deleteRow(wordValues,
													"text");

											wordValues = new HashMap<String, Object>();
											wordValues.put("text", wb.text);
											wordValues.put("lang", wb.lang);
											wordValues.put("type", wb.type);
											wordValues.put("another",
													wb.another);
											wordValues.put("upload", 1);
											wordValues.put("update_time",
													wb.update_time);
											dbHelper.insertRow(wordValues);
										}
									}

								} catch (JsonParseException e) {
									e.printStackTrace();
								}
							}

							// Also reached after a blank or unparsable reply, so the local rows
							// are still shown.
							loadWords(0);
						}
					});

			pendingCall.enqueue(callback);
		} else {
			loadWords(0);
		}

		// Runs without waiting for the sync, so the dictionary check and the word download proceed
		// side by side.
		checkUpdate();

	}

	// Rebuilds the three word lists of the current language, with a date
	// header before each day's words; mode 0 also selects the first list.
	private void loadWords(int mode) {
		for (int type = 0; type < 3; type++) {
			// Without a helper a type's list is left as it was.
			if (dbHelper != null) {
				Map<String, Object> whereConditions = new HashMap<String, Object>();
				whereConditions.put("type", type);
				whereConditions.put("lang", lang);
				// Only rows of this type in the current language are read.
				wordRows = dbHelper.selectSearch(whereConditions, "type",
						"lang", "update_time", 1);

				currentItems = new ArrayList<WordItem>();

				if (wordRows != null && wordRows.size() > 0) {
					// A header item (type 1) is added whenever a row's day label differs from the
					// row before, so dates A, A, B give header A, word, word, header B, word; rows
					// must come in date order for each day to get one header.
					String dateStr = "0";
					for (int i = 0; i < wordRows.size(); i++) {
						Map<String, Object> row = wordRows.get(i);

						WordBook wb = new WordBook();
						// Null columns fall back to defaults: empty text and another, lang "1",
						// type "0", upload "0" and update_time "0".
						wb.text = row.get("text") == null ? "" : row.get("text")
								.toString();
						wb.lang = row.get("lang") == null ? "1" : row.get("lang")
								.toString();
						wb.update_time = row.get("update_time") == null ? "0"
								: row.get("update_time").toString();
						wb.type = row.get("type") == null ? "0" : row.get("type")
								.toString();
						wb.upload = row.get("upload") == null ? "0" : row.get(
								"upload").toString();
						wb.another = row.get("another") == null ? "" : row.get(
								"another").toString();

						// This label is both the header title and the key that compares rows.
						String tmp = AppUtils.formatTimeOnly(wb.update_time);

						if (tmp.equals(dateStr)) {
							WordItem wordItem2 = new WordItem();
							wordItem2.type = 0;
							wordItem2.tit = tmp;
							wordItem2.wordbook = wb;
							currentItems.add(wordItem2);
						} else {
							WordItem wordItem = new WordItem();
							wordItem.type = 1;
							wordItem.tit = tmp;
							currentItems.add(wordItem);

							WordItem wordItem2 = new WordItem();
							wordItem2.type = 0;
							wordItem2.tit = tmp;
							wordItem2.wordbook = wb;
							currentItems.add(wordItem2);
							dateStr = tmp;
						}
					}
				}

				// The fresh list replaces the one of its type.
				wordGroups.set(type, currentItems);
			}
		}

		// Mode 1 keeps the list the user is viewing; mode 0 resets to list 0.
		if (mode == 0) {
			currentType = 0;
		}
		wordAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the lowercased text in the Word table of db, which the caller must open first and
	 * close after. With several matching rows the last one wins; with none, an entry with the word
	 * and empty strings is returned; a null cursor gives null.
	 */
	private ExternalWords queryWord(String text) {
		String word = text.toLowerCase();
		// The word is bound as a query argument rather than joined into the SQL.
		Cursor cursor = db.rawQuery("SELECT * FROM Word WHERE word = ?",
				new String[] { word });
		if (cursor != null) {
			ExternalWords result;
			if (cursor.moveToFirst()) {
				do {
					result = new ExternalWords();
					result.word = cursor.getString(cursor.getColumnIndex("word"));
					result.ps = cursor.getString(cursor.getColumnIndex("ps"));
					result.ex_cn = cursor.getString(cursor.getColumnIndex("ex_cn"));
					result.ps_kk = cursor.getString(cursor.getColumnIndex("ps_kk"));
				} while (cursor.moveToNext());
			} else {
				result = new ExternalWords();
				result.word = word;
				result.ps = "";
				result.ex_cn = "";
				result.ps_kk = "";
			}
			cursor.close();
			return result;
		}
		return null;
	}

	/**
	 * Shows only a title with a warning icon, hides itself, and passes color to sneak.
	 */
	private void showSneaker(String title, int color) {
		Sneaker.with(getActivity()).setTitle(title, R.color.white)
				.setMessage("").autoHide(true)
				.setIcon(R.drawable.ic_warning, R.color.white, false)
				.sneak(color);
	}

	/**
	 * Serves the list wordGroups[currentType]: type 1 items are pinned date headers and type 0
	 * items are word cards that flip between the word and its meaning.
	 */
	private class WordListAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {

		private WordItemClickListener clickListener;

		private LayoutInflater inflater;

		private Context context;

		public WordListAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// Size of the selected list; a null list is counted as one row.
			int count = 0;

			if (wordGroups != null && wordGroups.size() > 0) {
				if (wordGroups.get(currentType) == null) {
					count = 1;
				} else {
					count = wordGroups.get(currentType).size();
				}
			}

			return count;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			return wordGroups.get(currentType).get(position).type;
		}

		@Override
		public Object getItem(int position) {

			return wordGroups.get(currentType).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One layout holds both a date header and a word card; getView shows one and hides the
		 * other.
		 */
		class WordViewHolder {
			TextView translationText;

			Button detailButton;

			RelativeLayout frontLayout;

			RelativeLayout backLayout;

			TextView exampleText;

			TextView phoneticText;

			Button editButton;

			SwipeMenuLayout swipeLayout;

			TextView dateText;

			RelativeLayout contentLayout;

			LinearLayout headerLayout;

			public WordViewHolder(View view) {
				translationText = (TextView) view
						.findViewById(R.id.word_translation);
				detailButton = (Button) view.findViewById(R.id.detail_button);
				frontLayout = (RelativeLayout) view
						.findViewById(R.id.word_front);
				backLayout = (RelativeLayout) view.findViewById(R.id.word_back);
				exampleText = (TextView) view.findViewById(R.id.word_example);
				phoneticText = (TextView) view
						.findViewById(R.id.word_phonetic);
				editButton = (Button) view.findViewById(R.id.edit_button);
				swipeLayout = (SwipeMenuLayout) view
						.findViewById(R.id.swipe_layout);
				dateText = (TextView) view.findViewById(R.id.date_title);
				contentLayout = (RelativeLayout) view
						.findViewById(R.id.item_content);
				headerLayout = (LinearLayout) view
						.findViewById(R.id.header_layout);
			}
		}

		/**
		 * A recycled row keeps its holder in the tag; each bind resets visibility and rotation
		 * because the view may last have shown the other kind of item or a flipped card.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			WordViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.wordbook_fragment_list_item, parent, false);
				viewHolder = new WordViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (WordViewHolder) convertView.getTag();
			}

			WordItem item = (WordItem) getItem(position);

			if (getItemViewType(position) == 1) {
				viewHolder.headerLayout.setVisibility(View.VISIBLE);
				viewHolder.contentLayout.setVisibility(View.GONE);
				viewHolder.dateText.setText(item.tit);
			} else {
				viewHolder.headerLayout.setVisibility(View.GONE);
				viewHolder.contentLayout.setVisibility(View.VISIBLE);

				final WordBook wordBook = item.wordbook;

				// direction is kept on the WordBook, so a card flipped and scrolled away comes
				// back on its back face without animating; the rotations set the resting angles of
				// both faces.
				if (wordBook.direction == 0) {
					viewHolder.frontLayout.setVisibility(View.VISIBLE);
					viewHolder.backLayout.setVisibility(View.GONE);
					// The translation the user entered is shown in place of the text when it is
					// set.
					viewHolder.translationText
							.setText(!AppUtils.isBlank(wordBook.another) ? wordBook.another
									: wordBook.text);
					viewHolder.frontLayout.setRotationX(0f);
					viewHolder.backLayout.setRotationX(-90f);
				} else {
					viewHolder.frontLayout.setVisibility(View.GONE);
					viewHolder.backLayout.setVisibility(View.VISIBLE);
					bindMeaning(wordBook, viewHolder.exampleText, 0);
					viewHolder.frontLayout.setRotationX(90f);
					viewHolder.backLayout.setRotationX(0f);
				}

				// A new listener per bind carries this row's holder, word and position, so clicks
				// act on the word now shown rather than on one the view showed before.
				clickListener = new WordItemClickListener(viewHolder,
						wordBook, position, convertView);

				viewHolder.frontLayout.setTag(position);
				viewHolder.backLayout.setTag(position);
				viewHolder.frontLayout.setOnClickListener(clickListener);
				viewHolder.backLayout.setOnClickListener(clickListener);
				viewHolder.detailButton.setOnClickListener(clickListener);
				viewHolder.editButton.setOnClickListener(clickListener);
			}

			return convertView;
		}

		/**
		 * Does nothing when no dictionary file is set. Mode 1 always reads the dictionary, as
		 * needed after an edit changes another; mode 0 reads it only when the word has no meaning
		 * and no word field yet, so a word already looked up, found or not, is not read again. The
		 * key is another when set, else text.
		 */
		private void bindMeaning(WordBook wordBook, TextView meaningText,
				int mode) {
			if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
				// Results go onto this same WordBook object, where later binds find them.
				currentWord = wordBook;
				if (mode == 1) {
					String wordToQuery = wordBook.text;
					if (!AppUtils.isBlank(wordBook.another)) {
						wordToQuery = wordBook.another;
					}

					db = SQLiteDatabase.openOrCreateDatabase(
							PreloadedDatabase.dataDir + "/"
									+ PreloadedDatabase.fileName, null);

					if (db != null) {
						ExternalWords word = queryWord(wordToQuery);
						if (word != null) {
							currentWord.word = wordBook.text;
							currentWord.ps = word.ps;
							currentWord.ex_cn = word.ex_cn;
							currentWord.ps_kk = word.ps_kk;
						}
						db.close();
					}
				} else {
					if (currentWord.ex_cn == null
							|| (currentWord.ex_cn != null && AppUtils
									.isBlank(currentWord.ex_cn))) {

						String wordToQuery = wordBook.text;
						if (!AppUtils.isBlank(wordBook.another)) {
							wordToQuery = wordBook.another;
						}

						// A blank word field marks a word never looked up; queryWord always
						// returns the key as word, so one lookup fills it.
						if (AppUtils.isBlank(currentWord.word)) {
							db = SQLiteDatabase.openOrCreateDatabase(
									PreloadedDatabase.dataDir + "/"
											+ PreloadedDatabase.fileName, null);

							if (db != null) {
								ExternalWords word = queryWord(wordToQuery);
								if (word != null) {
									if (!AppUtils.isBlank(word.word)) {
										currentWord.word = wordBook.text;
									} else {
										currentWord.word = "";
									}
									currentWord.ps = word.ps;
									currentWord.ex_cn = word.ex_cn;
									currentWord.ps_kk = word.ps_kk;
								}
								db.close();
							}
						}

					}
				}

				SpannableBuilder spannableBuilder = new SpannableBuilder();

				// Without a meaning a colored placeholder is shown instead.
				if (currentWord != null && currentWord.ex_cn != null
						&& !AppUtils.isBlank(currentWord.ex_cn)) {
					spannableBuilder.appendText(currentWord.ex_cn);
				} else {
					spannableBuilder.append(
							"(暂无释义)",
							new ForegroundColorSpan(ContextCompat.getColor(
									context, R.color.freetime)));
				}

				meaningText.setText(spannableBuilder);
			}
		}

		/**
		 * One instance per bound row; the clicked view's id picks the action. The edit case hands
		 * a fresh instance to the shared confirm button, so confirming edits this row's word.
		 */
		private class WordItemClickListener implements
				android.view.View.OnClickListener {

			private WordBook wordBook;

			private WordViewHolder viewHolder;

			private int position;

			private View contentView;

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.word_front:
					// The meaning is bound before the flip so the back face already has text, and
					// direction 1 is stored so rebinding keeps the card turned.
					if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
						bindMeaning(wordBook, viewHolder.exampleText, 0);
						wordBook.direction = 1;
						AppHelper.flipViews(viewHolder.frontLayout,
								viewHolder.backLayout,
								viewHolder.phoneticText, 200L, 1);
					} else {
						showSneaker(getString(R.string
								.database_not_exist_access_dict),
								R.color.warning);
					}
					break;
				case R.id.word_back:
					// Flipping back needs no dictionary; the front text is refreshed because
					// another may have changed while the card was turned.
					viewHolder.translationText.setText(!AppUtils
							.isBlank(wordBook.another) ? wordBook.another
							: wordBook.text);
					wordBook.direction = 0;
					AppHelper.flipViews(viewHolder.backLayout,
							viewHolder.frontLayout, viewHolder.phoneticText,
							200L, 2);
					break;
				case R.id.detail_button:
					if (wordBook != null) {
						currentWord = wordBook;
						// The lookup key is another when set, else text; an empty key skips the
						// lookup.
						String wordToQuery = "";
						if (!AppUtils.isBlank(wordBook.text)) {
							wordToQuery = wordBook.text;
						}
						if (!AppUtils.isBlank(wordBook.another)) {
							wordToQuery = wordBook.another;
						}
						// Only a word never looked up is read; found or not, its fields are filled
						// so the detail screen gets strings rather than nulls.
						if (AppUtils.isBlank(currentWord.word)) {
							if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
								if (!AppUtils.isBlank(wordToQuery)) {
									db = SQLiteDatabase.openOrCreateDatabase(
											PreloadedDatabase.dataDir + "/"
													+ PreloadedDatabase.fileName,
											null);

									if (db != null) {
										ExternalWords word = queryWord(wordToQuery);
										if (word != null) {
											currentWord.word = wordBook.text;
											currentWord.ps = word.ps;
											currentWord.ex_cn = word.ex_cn;
											currentWord.ps_kk = word.ps_kk;
											currentWord.another = (!AppUtils
													.isBlank(wordBook.another)) ? wordBook.another
													: "";
										} else {
											currentWord.word = wordBook.text;
											currentWord.ps = "";
											currentWord.ex_cn = "";
											currentWord.ps_kk = "";
											currentWord.another = (!AppUtils
													.isBlank(wordBook.another)) ? wordBook.another
													: "";
										}
										db.close();
									}
								}
							}
						}

						if (!AppUtils.isBlank(PreloadedDatabase.fileName)) {
							if (currentWord != null) {
								// The detail screen gets the word with the list type and position;
								// without a dictionary only a warning is shown.
								Intent intent = new Intent(context,
										WordDetailActivity.class);

								intent.putExtra("detail", currentWord);

								intent.putExtra("type", currentType);
								intent.putExtra("position", position);

								startActivity(intent);
							}
						} else {
							showSneaker(
									getString(R.string.database_not_exist_access_dict),
									R.color.warning);
						}
					}
					break;
				case R.id.edit_button:
					// Closes the swipe menu, loads the input with another or text and shows the
					// popup at the bottom with the keyboard.
					viewHolder.swipeLayout.quickClose();

					popupMode = "edit";

					if (!AppUtils.isBlank(wordBook.another)) {
						editText = wordBook.another;
					} else {
						editText = wordBook.text;
					}
					originalWord = wordBook.text;

					// On first use createAddPopup builds the popup and fills it itself.
					if (addWordPopup == null) {
						createAddPopup();
					} else {
						fillAddPopup();
					}
					if (addWordPopup != null && !addWordPopup.isShowing()) {
						addWordPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
						CommonUtils.toggleKeyboard(context);
						wordInput.requestFocus();
					}

					// Set after the popup is filled, so confirm reaches this row's listener rather
					// than the fragment's add handler; switching back to add mode points the
					// button at the fragment again.
					clickListener = new WordItemClickListener(viewHolder,
							wordBook, position, contentView);

					confirmButton.setOnClickListener(clickListener);
					break;
				case R.id.confirm_button:
					// Blank input only warns. Otherwise the row keyed by text gets the new
					// another, upload 0 and the current time in Unix seconds, the in-memory word
					// is updated, and the meaning is rebound with mode 1 because the lookup key
					// changed.
					String inputValue = wordInput.getText().toString().trim();
					if (!AppUtils.isBlank(inputValue)) {
						int updateTime = (int) (System.currentTimeMillis() / 1000);

						wordValues = new HashMap<String, Object>();
						wordValues.put("text", wordBook.text);
						wordValues.put("another", inputValue);
						wordValues.put("upload", 0);
						wordValues.put("update_time", updateTime);
						dbHelper.updateRow(wordValues, "text");

						wordBook.another = inputValue;

						CommonUtils.dismissPopup(addWordPopup);
						bindMeaning(wordBook, viewHolder.exampleText, 1);

						// Lists are rebuilt from the table while keeping the shown type.
						loadWords(1);
					} else {
						showSneaker(getString(R.string.add_word_hit),
								R.color.warning);
					}
					break;
				default:
					break;
				}
			}

			public WordItemClickListener(WordViewHolder viewHolder,
					WordBook wordBook, int position, View contentView) {
				this.wordBook = wordBook;
				this.viewHolder = viewHolder;
				this.position = position;
				this.contentView = contentView;
			}

		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only date headers stay pinned at the top while scrolling.
			return viewType == 1;
		}
	}

	/**
	 * Serves whichever list filterTab selects: languages (tab 0) or the three word types (tab 1).
	 * The entry matching the current language or type is drawn in the primary color, the others in
	 * the plain text color.
	 */
	private class FilterAdapter extends BaseAdapter implements View.OnClickListener {

		protected class FilterViewHolder {
			private TextView nameText;

			public FilterViewHolder(View view) {
				nameText = (TextView) view.findViewById(R.id.name_text);
			}
		}

		private LayoutInflater inflater;

		private Context context;

		public FilterAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// A null language or type list gives an empty popup.
			if (filterTab == 0) {
				return languages == null ? 0 : languages.size();
			} else {
				return wordTypes == null ? 0 : wordTypes.size();
			}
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
			FilterViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.wordbook_fragment_filter_popup_item, parent,
						false);
				viewHolder = new FilterViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FilterViewHolder) convertView.getTag();
			}

			viewHolder.nameText.getPaint().setFakeBoldText(true);

			if (filterTab == 0) {
				Languages lang = languages.get(position);
				viewHolder.nameText.setText(lang.name);
				viewHolder.nameText.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				if (!lang.lang_id.equals(WordBookFragment.this.lang)) {
					viewHolder.nameText.setTextColor(ContextCompat.getColor(
							context, R.color.freeplan_text));
				} else {
					viewHolder.nameText.setTextColor(ContextCompat.getColor(
							context, R.color.colorPrimaryDark));
				}
			} else {
				viewHolder.nameText.setGravity(Gravity.CENTER);
				WordType type = wordTypes.get(position);
				viewHolder.nameText.setText(type.type_name);
				if (type.type != currentType) {
					viewHolder.nameText.setTextColor(ContextCompat.getColor(
							context, R.color.freeplan_text));
				} else {
					viewHolder.nameText.setTextColor(ContextCompat.getColor(
							context, R.color.colorPrimaryDark));
				}
			}

			// The position goes in the tag so onClick knows which entry was tapped.
			viewHolder.nameText.setOnClickListener(this);
			viewHolder.nameText.setTag(position);

			return convertView;
		}

		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();

			// A language choice switches lang, reruns checkUpdate for that language's dictionary
			// and reloads the lists without resetting the type; a type choice only changes the
			// shown list.
			if (filterTab == 0) {
				Languages lang = languages.get(position);
				WordBookFragment.this.lang = lang.lang_id;
				langName = lang.name;
				checkUpdate();
				loadWords(1);
				langTitle.setText(langName);
			} else {
				WordType type = wordTypes.get(position);
				currentType = type.type;
				typeTitle.setText(type.type_name);
			}
			// Recorded before dismissing so onDismiss rotates back the arrow of this tab.
			lastFilterTab = filterTab;
			CommonUtils.dismissPopup(filterPopup);

			wordAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTabSelect(int position) {
		// Negative positions are ignored; others are used directly as a list index, so they must
		// be 0 to 2.
		if (position > -1) {
			currentType = position;
			wordAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onTabReselect(int position) {

	}

	@Override
	public void onSessionRestart(Context context, Intent intent) {
		WordBook wb;
		switch (intent.getAction()) {
		case "com.ralvelin.lanroza.ADD_WORD":
			// The new word goes on top of list type, defaulting to the shown one. If the first
			// item's title equals the word's day, that header is removed and added again above the
			// word: [header D, w1] plus a word dated D gives [header D, new, w1]; otherwise
			// [header E, w1] becomes [header D, new, header E, w1].
			int type = intent.getIntExtra("type", currentType);
			if (wordGroups != null && wordGroups.get(type) != null) {
				wb = (WordBook) intent.getParcelableExtra("content");
				WordItem wordItem2;
				WordItem wordItem;
				if (wordGroups.get(type).size() > 0
						&& wordGroups.get(type).get(0).tit
								.equals(AppUtils.formatTimeOnly(wb.update_time))) {
					wordGroups.get(type).remove(0);

					wordItem2 = new WordItem();
					wordItem2.type = 0;
					wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
					wordItem2.wordbook = wb;
					wordGroups.get(type).add(0, wordItem2);

					wordItem = new WordItem();
				} else {
					wordItem2 = new WordItem();
					wordItem2.type = 0;
					wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
					wordItem2.wordbook = wb;
					wordGroups.get(type).add(0, wordItem2);

					wordItem = new WordItem();
				}

				wordItem.type = 1;
				wordItem.tit = AppUtils.formatTimeOnly(wb.update_time);

				wordGroups.get(type).add(0, wordItem);
			}

			break;
		case "com.ralvelin.lanroza.UPDATE_WORD_TYPE":
			// Moves a word from the shown list to list newType: it is put on top of newType with
			// the same header merging as ADD_WORD, then the first word in the shown list with the
			// same text, ignoring case, is removed. The same type as the shown list changes
			// nothing.
			if (wordGroups.get(currentType) != null) {
				int newType = intent.getIntExtra("type", currentType);

				wb = (WordBook) intent.getParcelableExtra("content");

				if (newType != currentType) {
					WordItem wordItem2;
					WordItem wordItem;
					if (wordGroups.get(newType).size() > 0
							&& wordGroups.get(newType).get(0).tit
									.equals(AppUtils
											.formatTimeOnly(wb.update_time))) {

						wordGroups.get(newType).remove(0);

						wordItem2 = new WordItem();
						wordItem2.type = 0;
						wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
						wordItem2.wordbook = wb;
						wordGroups.get(newType).add(0, wordItem2);

						wordItem = new WordItem();
					} else {
						wordItem2 = new WordItem();
						wordItem2.type = 0;
						wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
						wordItem2.wordbook = wb;
						wordGroups.get(newType).add(0, wordItem2);

						wordItem = new WordItem();
					}

					wordItem.type = 1;
					wordItem.tit = AppUtils.formatTimeOnly(wb.update_time);

					wordGroups.get(newType).add(0, wordItem);

					for (int i = 0; i < wordGroups.get(currentType).size(); i++) {
						WordItem tmp = wordGroups.get(currentType).get(i);
						if (tmp.type == 0) {
							WordBook tmpWord = tmp.wordbook;
							if (tmpWord.text.equalsIgnoreCase(wb.text)) {
								wordGroups.get(currentType).remove(i);
								break;
							}
						}
					}

					// Drop date headers that no longer have any words
					for (int i = 0; i < wordGroups.get(currentType).size(); i++) {
						WordItem currentItem = wordGroups.get(currentType).get(i);
						// A header is dropped when it is last or directly followed by another
						// header: [H1, H2, w] becomes [H2, w], and [w, H1] becomes [w].
						if (i == wordGroups.get(currentType).size() - 1) {
							if (currentItem.type == 1) {
								wordGroups.get(currentType).remove(i);
							}
						} else {
							WordItem nextItem = wordGroups.get(currentType).get(i + 1);
							if (currentItem.type == 1 && nextItem.type == 1) {
								wordGroups.get(currentType).remove(i);
							}
						}
					}
				}
			}

			break;
		// No list change, but break still reaches the adapter refresh below.
		case "com.ralvelin.lanroza.WORD_FLOP":
			break;
		case "com.ralvelin.lanroza.FRAGMENT_REFRESH":
			// Tab 1 (this word book) tapped again: the lists are read again.
			if (intent.getIntExtra("type", -1) == 1) {
				loadWords(1);
			}
			break;
		case "com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL":
			// Copies another and the dictionary fields onto the matching word. With from 1 the
			// list comes from the word's own type, 0 when that is null; otherwise the extra type
			// also becomes the shown list.
			wb = (WordBook) intent.getParcelableExtra("data");

			int listType = 0;

			int from = intent.getIntExtra("from", 0);

			if (from == 1) {
				if (wb.type == null) {
					listType = 0;
				} else {
					listType = Integer.parseInt(wb.type);
				}
			} else {
				currentType = intent.getIntExtra("type", 0);
				listType = currentType;
			}

			for (int i = 0; i < wordGroups.get(listType).size(); i++) {
				WordItem tmp = wordGroups.get(listType).get(i);
				if (tmp.type == 0) {
					WordBook tmpWord = tmp.wordbook;
					// Only the first match, ignoring case, is updated.
					if (tmpWord.text.equalsIgnoreCase(wb.text)) {
						tmpWord.another = wb.another;
						tmpWord.ps = wb.ps;
						tmpWord.ex_cn = wb.ex_cn;
						tmpWord.ps_kk = wb.ps_kk;
						break;
					}
				}
			}
			break;
		default:
			return;
		}

		wordAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {

		Animation animation;
		switch (view.getId()) {
		case R.id.lang_arrow:
		case R.id.lang_title:

			// If the popup is open, the tab it showed is remembered, so when this tap dismisses
			// it, onDismiss rotates back the arrow that was opened and not the one for the new
			// tab.
			if (filterPopup != null && filterPopup.isShowing()) {
				lastFilterTab = filterTab;
			}

			filterTab = 0;

			// The popup is built when missing; onDismiss clears it, so each opening builds a new
			// one whose adapter reads the current filterTab.
			if (filterPopup == null) {
				createFilterPopup();
			}

			if (filterPopup != null && !filterPopup.isShowing()) {
				filterPopup.showAsDropDown(filterBar, 0, 0);

				// The arrow turns 180 degrees about its center over 500 ms, and fillAfter holds it
				// there until the dismiss animation turns it back.
				animation = new RotateAnimation(0.0f, -180.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(500);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setFillAfter(true);

				langArrow.startAnimation(animation);
			} else {
				CommonUtils.dismissPopup(filterPopup);
			}
			break;
		case R.id.type_arrow:
		case R.id.type_title:

			if (filterPopup != null && filterPopup.isShowing()) {
				lastFilterTab = filterTab;
			}

			filterTab = 1;

			// Built once from typeNames with types 0, 1 and 2, matching the list indexes.
			if (wordTypes == null) {
				wordTypes = new ArrayList<WordType>();

				WordType w1 = new WordType();
				w1.type = 0;
				w1.type_name = typeNames[0];
				wordTypes.add(w1);

				w1 = new WordType();
				w1.type = 1;
				w1.type_name = typeNames[1];
				wordTypes.add(w1);

				w1 = new WordType();
				w1.type = 2;
				w1.type_name = typeNames[2];
				wordTypes.add(w1);
			}

			if (filterPopup == null) {
				createFilterPopup();
			}

			if (filterPopup != null && !filterPopup.isShowing()) {
				filterPopup.showAsDropDown(filterBar, 0, 0);

				animation = new RotateAnimation(0.0f, -180.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(500);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setFillAfter(true);

				typeArrow.startAnimation(animation);
			} else {
				CommonUtils.dismissPopup(filterPopup);
			}

			break;
		case R.id.search_box:
			// The search screen gets the current language id.
			Intent intent = new Intent(getActivity(), SearchWordActivity.class);
			intent.putExtra("lang", lang);
			startActivity(intent);
			break;
		case R.id.update_button:
			// On Android 6 or later without write storage permission, write and read are requested
			// with code 2 and the update waits for onRequestPermissionsResult.
			if (CommonUtils.isMarshmallowOrLater()
					&& CommonUtils.lacksPermission(
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							getActivity())) {
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE }, 2);
				return;
			}
			startUpdate(view);
			break;
		case R.id.add_button:
			// In add mode fillAddPopup points the confirm button at this fragment, which handles
			// it in the confirm case below.
			popupMode = "add";
			if (addWordPopup == null) {
				createAddPopup();
			} else {
				fillAddPopup();
			}
			if (addWordPopup != null && !addWordPopup.isShowing()) {
				addWordPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				CommonUtils.toggleKeyboard(getActivity());
				wordInput.requestFocus();
			}
			break;
		case R.id.confirm_button:
			// COLLATE NOCASE makes the duplicate check ignore case, so "Apple" is refused when
			// "apple" exists. A new word is stored in the current language with upload 0 and the
			// time in Unix seconds, then put on top of list 0 with type "0".
			String inputValue = wordInput.getText().toString().trim();
			if (!AppUtils.isBlank(inputValue)) {
				wordValues = new HashMap<String, Object>();
				wordValues.put("text", inputValue);
				List<Map<String, Object>> selectedRows = dbHelper
						.selectWithSuffix(wordValues, "text", " COLLATE NOCASE");
				if (selectedRows == null || selectedRows.size() <= 0) {
					int updateTime = (int) (System.currentTimeMillis() / 1000);

					wordValues = new HashMap<String, Object>();
					wordValues.put("text", inputValue);
					wordValues.put("upload", 0);
					wordValues.put("update_time", updateTime);
					wordValues.put("lang", lang);
					dbHelper.insertRow(wordValues);

					WordBook wb = new WordBook();
					wb.text = inputValue;
					wb.lang = lang;
					wb.type = "0";
					wb.update_time = String.valueOf(updateTime);
					wb.upload = "0";
					wb.another = "";

					WordItem wordItem2;
					WordItem wordItem;
					// Same header merging as ADD_WORD: when the top header already has today's
					// label, the word goes under it instead of under a second header.
					if (wordGroups.get(0) != null
							&& wordGroups.get(0).size() > 0
							&& wordGroups
									.get(0)
									.get(0)
									.tit
									.equals(AppUtils
											.formatTimeOnly(wb.update_time))) {
						wordGroups.get(0).remove(0);

						wordItem2 = new WordItem();
						wordItem2.type = 0;
						wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
						wordItem2.wordbook = wb;
						wordGroups.get(0).add(0, wordItem2);

						wordItem = new WordItem();
					} else {
						wordItem2 = new WordItem();
						wordItem2.type = 0;
						wordItem2.tit = AppUtils.formatTimeOnly(wb.update_time);
						wordItem2.wordbook = wb;
						wordGroups.get(0).add(0, wordItem2);

						wordItem = new WordItem();
					}

					wordItem.type = 1;
					wordItem.tit = AppUtils.formatTimeOnly(wb.update_time);
					wordGroups.get(0).add(0, wordItem);

					CommonUtils.dismissPopup(addWordPopup);

					wordAdapter.notifyDataSetChanged();
				} else {
					showSneaker(inputValue + getString(R.string.word_exist),
							R.color.warning);
				}
			} else {
				showSneaker(getString(R.string.add_word_hit), R.color.warning);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 2, from the update button. A first result of 0, PERMISSION_GRANTED for write
		// storage, starts the update with updateButton so its tag still decides between full and
		// incremental.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				startUpdate(updateButton);
			} else {
				AppUtils.showToast(getActivity(), "请在应用管理中打开APP访问存储权限！", 0);
			}
		}
	}

	/**
	 * Builds the bottom popup once: focusable, needing the input method and resizing for it, so
	 * the keyboard can type into it; the close button only dismisses it.
	 */
	private void createAddPopup() {
		View contentView = getLayoutInflater().inflate(
				R.layout.wordbook_fragment_add_popup, null, false);
		addWordPopup = new PopupWindow(contentView);
		addWordPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		addWordPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		addWordPopup.setFocusable(true);
		addWordPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		addWordPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		wordInput = (EditText) contentView.findViewById(R.id.word_input);
		confirmButton = (Button) contentView.findViewById(R.id.confirm_button);

		contentView.findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonUtils.dismissPopup(addWordPopup);
					}
				});

		fillAddPopup();
	}

	private void fillAddPopup() {
		// Add mode clears the text and routes confirm to the fragment; edit mode shows the stored
		// text in the hint and leaves the confirm listener to the caller, which sets it right
		// after.
		if (popupMode == "add") {
			editText = "";
			wordInput.setHint(R.string.auto_translation);
			confirmButton.setOnClickListener(this);
		} else {
			wordInput.setHint("原词为" + originalWord);
		}

		if (AppUtils.isBlank(editText)) {
			wordInput.setText("");
		} else {
			wordInput.setText(editText);
			// The cursor goes to the end of the preset text, index 5 for a five-letter word.
			wordInput.setSelection(editText.length());
		}
	}

	/**
	 * Built fresh on each opening because onDismiss clears filterPopup; the list gets 12 dp side
	 * padding.
	 */
	private void createFilterPopup() {
		View contentView = getLayoutInflater().inflate(
				R.layout.wordbook_fragment_filter_popup, null, false);
		filterPopup = new PopupWindow(contentView);
		filterPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Turns the open arrow back from -180 to 0 degrees over 500 ms.
				Animation animation = new RotateAnimation(-180.0f, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(500);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setFillAfter(true);

				// With the same tab before and now the current tab's arrow turns back; after a tab
				// switch it is the arrow of the tab that was open.
				if (lastFilterTab == filterTab) {
					if (filterTab == 0) {
						langArrow.startAnimation(animation);
					} else {
						typeArrow.startAnimation(animation);
					}
				} else {
					if (lastFilterTab == 0) {
						langArrow.startAnimation(animation);
					} else {
						typeArrow.startAnimation(animation);
					}
				}

				filterPopup = null;
			}
		});

		popupList = (ListView) contentView.findViewById(R.id.popup_list);

		popupList.setPadding(AppUtils.dpToPx(getActivity(), 12f), 0,
				AppUtils.dpToPx(getActivity(), 12f), 0);

		popupAdapter = new FilterAdapter(getActivity());

		popupList.setAdapter(popupAdapter);

		contentView.findViewById(R.id.filter_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (filterPopup != null && filterPopup.isShowing()) {
							lastFilterTab = filterTab;
						}
						CommonUtils.dismissPopup(filterPopup);
					}
				});
	}

	// Asks the server whether the dictionary of the current language is
	// missing or has newer words than the local copy.
	private void checkUpdate() {
		// Preferences are kept per language, named from the prefix and the language id.
		prefs = getActivity().getSharedPreferences(
				AppConfig2.prefsPrefix + "_" + lang, Context.MODE_PRIVATE);
		PreloadedDatabase.fileName = lang + ".db3";
		// fileName is set before this existence check and blanked below when the file is missing.
		if (new File(PreloadedDatabase.dataDir + "/"
				+ PreloadedDatabase.fileName).exists()) {
			// With the file present the state is "2" and the newest last_time is read; MAX returns
			// one row, so the loop reads one value.
			dbState = "2";
			db = SQLiteDatabase.openOrCreateDatabase(PreloadedDatabase.dataDir
					+ "/" + PreloadedDatabase.fileName, null);
			if (db != null) {
				Cursor cursor = db.rawQuery(
						"SELECT MAX(last_time) AS last_time FROM Word", null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							lastTime = cursor.getInt(cursor
									.getColumnIndex("last_time"));
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				db.close();
			}
		} else {
			dbState = "0";
			PreloadedDatabase.fileName = "";
		}

		FormBody.Builder builder = new FormBody.Builder();

		builder.add("user_id", AppConfig2.userId);

		builder.add("access_token", AppConfig2.accessToken);

		builder.add("lang", lang);

		builder.add("v", dbState);

		builder.add("last_time", String.valueOf(lastTime));

		requestBody = builder.build();

		Request.Builder builder2 = new Request.Builder();
		builder2.url(TextHelper.wrap("dict_check"));
		builder2.post(requestBody);

		request = builder2.build();

		Call pendingCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

		RequestCallback callback = new RequestCallback<String>(
				new ResultListener<String>() {

					@Override
					public void onReqFailed(String errorMsg) {
						// A failed check hides the update bar.
						pendingMessage = new Message();
						pendingMessage.what = 2;
						messageHandler.sendMessage(pendingMessage);
					}

					@Override
					public void onReqSuccess(String result) {
						if (!AppUtils.isBlank(result)) {
							try {
								// With a dictionary on disk the reply holds update_number: a
								// positive count offers an incremental update (5), anything else
								// hides the bar (2).
								if (!AppUtils.isBlank(dbState)
										&& dbState.equals("2")) {
									Type type = new TypeToken<JSONResult<Map<String, String>>>() {
									}.getType();

									JSONResult<Map<String, String>> jsonResult = new Gson()
											.fromJson(result, type);

									if (jsonResult != null
											&& jsonResult.code == 0
											&& jsonResult.data != null) {
										String updateNumber = jsonResult.data
												.get("update_number");
										pendingMessage = new Message();
										if (!AppUtils.isBlank(updateNumber)
												&& Integer.parseInt(updateNumber) > 0) {
											pendingMessage.what = 5;
										} else {
											pendingMessage.what = 2;
										}
										messageHandler.sendMessage(pendingMessage);
									}
								} else {
									// Without a dictionary the reply is an UpdateWord: a version
									// above currentStartNumber with a file URL offers a full
									// download (1) carrying the data, anything else hides the bar.
									Type type = new TypeToken<JSONResult<UpdateWord>>() {
									}.getType();

									JSONResult<UpdateWord> jsonResult = new Gson()
											.fromJson(result, type);

									// A null reply or an error code sends no message, so the bar
									// keeps its last state.
									if (jsonResult == null
											|| jsonResult.code != 0) {
										return;
									}

									UpdateWord data = jsonResult.data;
									pendingMessage = new Message();
									if (!AppUtils.isBlank(data.ver_code)
											&& Integer.parseInt(data.ver_code) > currentStartNumber
											&& !AppUtils.isBlank(data.file)) {
										pendingMessage.what = 1;
										Bundle bundle = new Bundle();
										bundle.putParcelable("data", data);
										pendingMessage.setData(bundle);
									} else {
										pendingMessage.what = 2;
									}
									messageHandler.sendMessage(pendingMessage);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
							}
						}
					}
				});

		pendingCall.enqueue(callback);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change dismisses the add popup.
		CommonUtils.dismissPopup(addWordPopup);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		CommonUtils.getListScrollOffset(listView);

		View firstView = listView.getChildAt(0);

		if (firstView != null && firstVisibleItem > 0) {
			firstView.getHeight();
			AppUtils.spToPx(getActivity(), 129f);
		}

		Context context = getActivity();
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		int systemBarHeight = AppUtils.pxToDp(context,
				resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0);

		AppUtils.dpToPx(getActivity(), (float) systemBarHeight);
	}

	/**
	 * Hides the button and shows progress, then chooses by the view's tag: an UpdateWord downloads
	 * the whole dictionary file, no tag asks dict_upgrade for newer words and merges them into the
	 * existing file.
	 */
	private void startUpdate(View view) {
		updateButton.setVisibility(View.GONE);
		updateProgress.setVisibility(View.VISIBLE);
		updateStatusText.setVisibility(View.VISIBLE);

		if (view.getTag() != null) {
			final UpdateWord ud = (UpdateWord) view.getTag();
			String urlFile = ud.file;

			// The saved name is the URL's last path segment, so a URL ending in /files/v5.db3
			// saves v5.db3.
			final String fileName = urlFile
					.substring(urlFile.lastIndexOf("/") + 1);

			final File newFile = new File(PreloadedDatabase.dataDir, fileName);

			FileDownloader.getInstance().download(ud.file,
					PreloadedDatabase.dataDir + "/", "", "",
					new FileDownloader.DownloadListener() {
						@Override
						public void onError() {
							// A failed download posts code 1 with the same data, so the button
							// offers the download again.
							pendingMessage = new Message();
							pendingMessage.what = 1;
							Bundle bundle = new Bundle();
							bundle.putParcelable("data", ud);
							pendingMessage.setData(bundle);
							messageHandler.sendMessage(pendingMessage);
						}

						@Override
						public void onProgress(int progress) {
							updateProgress.setProgress(progress);
							pendingMessage = new Message();
							pendingMessage.what = 3;
							Bundle bundle = new Bundle();
							bundle.putInt("progress", progress);
							bundle.putInt("max", updateProgress.getMax());
							pendingMessage.setData(bundle);
							messageHandler.sendMessage(pendingMessage);
						}

						@SuppressLint("WrongConstant")
						@Override
						public void onComplete(String filePath) {
							// The downloaded version number is stored under the local version key
							// of this language's preferences.
							prefs = getActivity()
									.getSharedPreferences(
											AppConfig2.prefsPrefix + "_"
													+ lang, Context.MODE_APPEND);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putInt(AppConfig2.localVersionKey,
									Integer.parseInt(ud.ver_code));
							prefsEditor.apply();

							Bundle bundle = new Bundle();
							String old = newFile.toString();
							// The new path swaps the downloaded name for lang.db3, so dir/v5.db3
							// becomes dir/2.db3 for language 2; the handler's case 4 renames the
							// file.
							String newName = newFile.toString().replace(
									fileName, lang + ".db3");
							bundle.putString("old", old);
							bundle.putString("new", newName);
							pendingMessage = new Message();
							pendingMessage.what = 4;
							pendingMessage.setData(bundle);
							messageHandler.sendMessage(pendingMessage);
						}
					});

		} else {
			FormBody.Builder builder = new FormBody.Builder();

			builder.add("user_id", AppConfig2.userId);

			builder.add("access_token", AppConfig2.accessToken);

			builder.add("lang", lang);

			builder.add("last_time", String.valueOf(lastTime));

			requestBody = builder.build();

			Request.Builder builder2 = new Request.Builder();
			builder2.url(TextHelper.wrap("dict_upgrade"));
			builder2.post(requestBody);

			request = builder2.build();

			Call pendingCall = OKHttpClientFactory.getAsyncHttpClient().newCall(
					request);

			RequestCallback callback = new RequestCallback<String>(
					new ResultListener<String>() {

						@Override
						public void onReqFailed(String errorMsg) {
							// A failed request posts code 5, which shows the update button again.
							pendingMessage = new Message();
							pendingMessage.what = 5;
							messageHandler.sendMessage(pendingMessage);
						}

						@Override
						public void onReqSuccess(String result) {
							if (!AppUtils.isBlank(result)) {
								try {

									Type type = new TypeToken<JSONResult<List<ExternalWords>>>() {
									}.getType();

									JSONResult<List<ExternalWords>> jsonResult = new Gson()
											.fromJson(result, type);

									if (jsonResult != null
											&& jsonResult.code == 0
											&& jsonResult.data != null) {
										// Each returned word replaces any row with the same word
										// and keeps its last_time, so the next checkUpdate reads a
										// higher MAX(last_time) and asks only for newer words.
										List<ExternalWords> tmpWords = jsonResult.data;

										db = SQLiteDatabase
												.openOrCreateDatabase(
														PreloadedDatabase.dataDir
																+ "/"
																+ PreloadedDatabase.fileName,
														null);

										for (int i = 0; i < tmpWords.size(); i++) {
											ExternalWords ew = tmpWords.get(i);
											ContentValues cv;
											db.delete("Word", "word=?",
													new String[] { ew.word });

											cv = new ContentValues();
											cv.put("word", ew.word);
											cv.put("ps", ew.ps);
											cv.put("ps_kk", ew.ps_kk);
											cv.put("ex_cn", ew.ex_cn);
											cv.put("last_time", Integer.valueOf(ew.last_time));
											db.insert("Word", null, cv);
										}

										db.close();

										// The finish banner is shown only after the writes and
										// db.close.
										CommonUtils.showSneaker(getActivity(),
												getString(R.string.update_finish),
												R.color.colorPrimaryDark);

									}

								} catch (JsonParseException e) {
									e.printStackTrace();
								}
							}
						}
					});

			pendingCall.enqueue(callback);
		}
	}
}
