/*
 * Shows and submits a form of six personal and bank fields, a list of language recordings and a
 * strip of images, all drawn as rows of one ListView by DetailAdapter. onCreate reads an optional
 * CarrotUnion from the intent, and refreshUnionView copies it into inputValues, splits its attach
 * items into recordings (duration above zero, kept in photos) and images (kept in attachments),
 * and sets unionStatus, where 0 means editable and 1 to 3 lock the form. Edits arrive through row
 * text watchers, local broadcasts that replace a recording or drop an image, and
 * AppConfig2.pendingPaths read in onResume; each handler updates the shared lists and
 * deletedAttachIds before refreshing the adapter. Saving validates the form, posts
 * union_info_edit, uploads each entry that has no att_id once a union id is known, and
 * onSubmitCompleted re-enables saving and reloads union_info.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.TextHelper;
import com.ralvelin.lanroza.model.Attach;
import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Languages;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shadow.lib.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Acts as its own click listener for the back and save views, and as the ReceiverCallback of the
 * local broadcast receiver registered in onCreate.
 */
public class CarrotUnionActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback {
    /**
     * basicCount and extraCount enter DetailAdapter's row arithmetic: the list has basicCount + 6
     * + extraCount + photoCount rows, and basicCount + 4 is the row of the recordings title. With
     * both at 2 and no recordings that gives 10 rows, one per entry of itemTitles.
     */
    private int basicCount = 2;
    private int extraCount = 2;
    ImageButton backButton;
    private Button submitButton;
    /**
     * The del_button view of the shared title bar, restyled in onCreate and used here as the save
     * or submit control; its alpha and click listener are changed while a submission waits for its
     * reply.
     */
    TextView saveButton;
    private LinearLayout headerView;
    private LinearLayout footerView;
    private ListView listView;
    private TextView statusText;
    private ImageView statusIcon;
    /**
     * Union data passed in the intent under content, or null for a new application;
     * refreshUnionView reads it.
     */
    CarrotUnion unionInfo;
    /**
     * itemTitles and itemHints share one order: indexes 0 to 5 are the input rows, 6 the
     * recordings title, 7 the add-recording row, 8 the image section and 9 the add-photos row.
     * Rows after the recordings are looked up at position - photoCount.
     */
    private String[] itemTitles;
    private String[] itemHints;
    DetailAdapter detailAdapter;
    /**
     * request and formBody are overwritten by every request this class builds, so each holds only
     * the last one made.
     */
    private Request request;
    private RequestBody formBody;
    /**
     * Number of entries in photos. DetailAdapter sizes and positions its rows with this count, so
     * every add or remove on photos must change it too, as refreshUnionView and the long-press
     * delete do.
     */
    int photoCount = 0;
    /**
     * The six text values in row order: realname, idcard_no, cellphone, wechat_id, deposit_bank,
     * bank_account. The array index equals the adapter position of the row that edits it.
     */
    private String[] inputValues = new String[6];
    /**
     * Replaced by the list from union_languages each time the add-recording row is tapped.
     */
    List<Languages> languages = new ArrayList<>();
    /**
     * Recording entries, the attach items with a duration above zero; entry i is shown at row
     * basicCount + 5 + i.
     */
    List<Attach> photos = new ArrayList<>();
    Languages language;
    Attach pendingAttach;
    private Attach tempAttach;
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    /**
     * Image attachments shown in the horizontal strip of the section row. Entries with a blank
     * att_id are new and are uploaded on the next submission.
     */
    private List<Attach> attachments = new ArrayList<>();
    /**
     * Empty until a union exists; set from the intent data or from the union_id in the
     * union_info_edit reply, and sent with the edit request and every upload.
     */
    private String unionId = "";
    /**
     * uploadTotal counts the requests one submission needs, the edit request plus one per new
     * entry, and uploadDone is raised as requests are counted as finished. The submit path starts
     * them at 1 and 0.
     */
    int uploadTotal = 0;
    int uploadDone = 0;
    /**
     * 0 is the editable state; 1 (waiting), 2 (passed or online) and 3 (failed or offline) lock
     * the form. onClick treats any value above 0 as locked.
     */
    private int unionStatus = 0;
    /**
     * Comma-separated att_id values of server entries removed or replaced since the last
     * successful edit; removing 12 and then 34 gives 12,34. It is sent as attach_ids and cleared
     * when union_info_edit succeeds.
     */
    private String deletedAttachIds = "";
    /**
     * Set by typing, new images and replaced recordings; the back button asks for confirmation
     * only when this is set and unionStatus is 0.
     */
    boolean dirty = false;

    /**
     * Re-enables the save button, reports success and reloads the union info.
     */
    static void onSubmitCompleted(CarrotUnionActivity activity) {
        // Undo the dimming and the detached listener that the submit path applied, so the save
        // control responds again.
        activity.saveButton.setAlpha(1.0F);
        activity.saveButton.setOnClickListener(activity);
        CommonUtils.hideKeyboard(activity, activity.backButton);
        CommonUtils.showSneaker(activity, "提交成功！", R.color.theme_color);
        // Fetch the stored union again with only the session credentials; the reply is handed to
        // CarrotUnionLoadCallback built for this activity.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        FormBody infoBody = formBuilder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.post(infoBody);
        reqBuilder.url(TextHelper.wrap("union_info"));
        Request infoRequest = reqBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(infoRequest);
        RequestCallback<String> callback = new RequestCallback<>(new CarrotUnionLoadCallback(activity));
        call.enqueue(callback);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carrot_union);

        Intent intent = getIntent();

        // A null extra means no union yet, which refreshUnionView shows as a new, editable form
        // with the submit label.
        unionInfo = intent.getParcelableExtra("content");

        // Ten titles in the row order used by DetailAdapter; the last four are read at position -
        // photoCount once recordings are present.
        itemTitles = new String[]{
            getString(R.string.union_realname),
            getString(R.string.union_idcard_no),
            getString(R.string.union_cellphone),
            getString(R.string.union_wechat_id),
            getString(R.string.union_deposit_bank),
            getString(R.string.union_bank_account),
            getString(R.string.union_photos_title),
            getString(R.string.union_add_recording),
            getString(R.string.union_attachments_title),
            getString(R.string.union_add_photos)
        };
        // Only rows 0, 4 and 5 have a hint; blank entries leave the subtitle empty.
        itemHints = new String[]{
            getString(R.string.union_hint_realname),
            "",
            "",
            "",
            getString(R.string.union_hint_deposit_bank),
            getString(R.string.union_hint_bank_account),
            "",
            "",
            "",
            ""
        };

        // The receiver is registered here and unregistered in onDestroy; onSessionRestart handles
        // the two actions in this filter.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.DELETE_PHOTO");
        filter.addAction("com.ralvelin.lanroza.RECORD_CARROT_UNION");
        broadcastManager.registerReceiver(receiver, filter);

        // In the title bar the right button is hidden, and del_button becomes a text button sized
        // to its content with a 16 dp right margin.
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.right_button);
        submitButton.setVisibility(View.GONE);
        saveButton = (TextView) findViewById(R.id.del_button);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setBackgroundColor(ContextCompat.getColor(this, R.color.light_surface));
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.theme_color));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.setMargins(0, 0, AppUtils.dpToPx(this, 16.0F), 0);
        saveButton.setLayoutParams(layoutParams);
        saveButton.setTextSize(18.0F);
        saveButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.detail_list);
        // The header carries the status text and icon that refreshUnionView and the re-edit dialog
        // update.
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.header_carrot_union, null);
        statusIcon = (ImageView) headerView.findViewById(R.id.col_blacklist_numbertellseller_title_icon);
        statusText = (TextView) headerView.findViewById(R.id.col_blacklist_numbertellseller_title_msg);
        statusText.getPaint().setFakeBoldText(true);
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_carrot_union, null);
        footerView.setBackgroundColor(ContextCompat.getColor(this, R.color.light_surface));

        // Runs after the header views and saveButton are found, since it writes to statusText,
        // statusIcon and saveButton.
        refreshUnionView();
        detailAdapter = new DetailAdapter(this);
        // Header and footer are added before setAdapter, an order older Android versions require
        // for ListView. Positions inside DetailAdapter do not count the header.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(detailAdapter);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 is the one the add-photos row passes to requestPermissions for storage access.
        switch (requestCode) {
            case 2: {
                // A grant opens the picker at once; a denial or an empty result shows a toast
                // pointing to the app settings.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, SelectPhotoActivity.class));
                } else {
                    AppUtils.showToast(this, "请在应用管理中打开示例应用文件访问权限！", 0);
                }
                break;
            }
        }

    }

    /**
     * Rebuilds form state from unionInfo and sets the header and save label to match its status.
     */
    final void refreshUnionView() {
        if (unionInfo != null) {
            unionId = unionInfo.union_id;
            inputValues[0] = unionInfo.realname;
            inputValues[1] = unionInfo.idcard_no;
            inputValues[2] = unionInfo.cellphone;
            inputValues[3] = unionInfo.wechat_id;
            inputValues[4] = unionInfo.deposit_bank;
            inputValues[5] = unionInfo.bank_account;
            // Recordings and images are reset only when attach_items is present; a null list keeps
            // what photos and attachments already hold.
            if (unionInfo.attach_items != null) {
                photos.clear();
                photoCount = 0;
                attachments.clear();
                // Example: items with durations 12, 0 and 30 give two entries in photos,
                // photoCount 2 and one image in attachments.
                for (int i = 0; i < unionInfo.attach_items.size(); i++) {
                    Attach attach = unionInfo.attach_items.get(i);
                    if (attach.duration > 0) {
                        photos.add(attach);
                        photoCount++;
                    } else {
                        attachments.add(attach);
                    }
                }
            }
            saveButton.setText(R.string.union_save_changes);
            // Status strings map as WAITING to 1, PASSED or ONLINE to 2, FAILED or OFFLINE to 3;
            // any other string leaves unionStatus and the header text unchanged.
            if (unionInfo.union_status.equals("WAITING")) {
                unionStatus = 1;
                statusText.setText(R.string.union_status_waiting);
                statusText.setTextColor(ContextCompat.getColor(this, R.color.status_waiting));
                statusIcon.setVisibility(View.GONE);
            } else if (unionInfo.union_status.equals("PASSED") || unionInfo.union_status.equals("ONLINE")) {
                unionStatus = 2;
                statusText.setText(R.string.union_status_passed);
                statusText.setTextColor(ContextCompat.getColor(this, R.color.highlight_blue));
                statusIcon.setVisibility(View.VISIBLE);
            } else if (unionInfo.union_status.equals("FAILED") || unionInfo.union_status.equals("OFFLINE")) {
                unionStatus = 3;
                statusText.setText(R.string.union_status_failed);
                statusText.setTextColor(ContextCompat.getColor(this, R.color.warning_red));
                statusIcon.setVisibility(View.GONE);
            }
        } else {
            // No data: status 0 with the new-application header text and the submit label.
            statusIcon.setVisibility(View.GONE);
            saveButton.setText(R.string.union_submit);
            unionStatus = 0;
            statusText.setText(R.string.union_status_new);
            statusText.setTextColor(ContextCompat.getColor(this, R.color.highlight_blue));
        }
    }

    /**
     * Called only when storage permission is held or not needed; onRequestPermissionsResult opens
     * the same screen after a grant.
     */
    private void openPhotoPicker() {
        startActivity(new Intent(this, SelectPhotoActivity.class));
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        // Both actions carry the index of the changed entry in the position extra; an absent or
        // out-of-range index returns before the list is refreshed.
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case "com.ralvelin.lanroza.DELETE_PHOTO":
                // Removes one image. An image that came from the server has its att_id queued in
                // deletedAttachIds so the next edit request removes it there too; a local image
                // just leaves the list.
                int position = intent.getIntExtra("position", -1);
                if (position > -1) {
                    if (attachments != null && position < attachments.size()) {
                        Attach attach = attachments.get(position);
                        if (!AppUtils.isBlank(attach.att_id)) {
                            if (!AppUtils.isBlank(deletedAttachIds)) {
                                deletedAttachIds += ",";
                            }
                            deletedAttachIds += attach.att_id;
                        }
                        attachments.remove(position);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            case "com.ralvelin.lanroza.RECORD_CARROT_UNION":
                // Replaces one recording in place with the new rid, duration and file path from
                // the extras.
                position = intent.getIntExtra("position", -1);
                String rid = intent.getStringExtra("rid");
                int duration = intent.getIntExtra("time", 0);
                String path = intent.getStringExtra("attach");
                if (position > -1) {
                    if (photos != null && position < photos.size()) {
                        Attach attach = photos.get(position);
                        // The old server entry is queued for deletion and att_id is cleared, which
                        // makes the next submission upload the new file.
                        if (!AppUtils.isBlank(attach.att_id)) {
                            if (!AppUtils.isBlank(deletedAttachIds)) {
                                deletedAttachIds += ",";
                            }
                            deletedAttachIds += attach.att_id;
                        }
                        attach.rid = rid;
                        attach.duration = duration;
                        attach.attach = path;
                        attach.att_id = "";
                        dirty = true;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only after one of the two handled actions changed a list.
        detailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                CommonUtils.hideKeyboard(this, backButton);
                // Unsaved input on an editable form asks before leaving; locked forms and
                // untouched ones close at once.
                if (unionStatus == 0 && dirty) {
                    new AlertView.Builder().setContext(this)
                        .setStyle(AlertView.Style.Alert)
                        .setTitle(getString(R.string.confirm_title))
                        .setMessage(getString(R.string.union_discard_message))
                        .setDestructive(getString(R.string.union_discard), getString(R.string.union_keep_editing))
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                // Position 0 is taken as the destructive discard choice passed
                                // first to setDestructive.
                                if (position == 0) {
                                    finish();
                                }
                            }
                        }).build().show();
                } else {
                    finish();
                }
                break;
            case R.id.del_button:
                // Status 0 submits; a locked form offers to switch back to editing instead.
                if (unionStatus <= 0) {
                    String tip = "";
                    // Checks stop at the first problem, in row order, so only one tip shows: with
                    // realname filled and idcard_no blank, the tip names the ID card field.
                    if (AppUtils.isBlank(inputValues[0])) {
                        tip = "请填写" + getString(R.string.union_realname);
                    } else if (AppUtils.isBlank(inputValues[1])) {
                        tip = "请填写" + getString(R.string.union_idcard_no);
                    } else if (AppUtils.isBlank(inputValues[2])) {
                        tip = "请填写" + getString(R.string.union_cellphone);
                    } else if (AppUtils.isBlank(inputValues[3])) {
                        tip = "请填写" + getString(R.string.union_wechat_id);
                    } else if (AppUtils.isBlank(inputValues[4])) {
                        tip = "请填写" + getString(R.string.union_deposit_bank);
                    } else if (AppUtils.isBlank(inputValues[5])) {
                        tip = "请填写" + getString(R.string.union_bank_account);
                    } else if (photos == null || photos != null && photos.size() == 0) {
                        tip = getString(R.string.union_tip_no_recording);
                    } else if (attachments == null || attachments != null && attachments.size() < 2) {
                        tip = getString(R.string.union_tip_photos);
                    }
                    if (!AppUtils.isBlank(tip)) {
                        CommonUtils.showSneaker(this, tip, R.color.warning_red);
                        return;
                    }
                    // Dim and detach the save control so further taps do nothing until onReqFailed
                    // or onSubmitCompleted restores it.
                    saveButton.setAlpha(0.6F);
                    saveButton.setOnClickListener(null);
                    // The edit request itself is the first of uploadTotal; the total grows once
                    // the reply shows which entries are new.
                    uploadTotal = 1;
                    uploadDone = 0;
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.accessToken);
                    formBuilder.add("realname", inputValues[0]);
                    formBuilder.add("idcard_no", inputValues[1]);
                    formBuilder.add("cellphone", inputValues[2]);
                    formBuilder.add("wechat_id", inputValues[3]);
                    formBuilder.add("deposit_bank", inputValues[4]);
                    formBuilder.add("bank_account", inputValues[5]);
                    // unionId is empty for a new application; attach_ids carries the queued server
                    // entries to remove.
                    formBuilder.add("union_id", unionId);
                    formBuilder.add("attach_ids", deletedAttachIds);
                    formBody = formBuilder.build();
                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(TextHelper.wrap("union_info_edit"));
                    reqBuilder.post(formBody);
                    request = reqBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    // Listener for the edit request; on success it starts the uploads of new
                    // entries.
                    RequestCallback<String> callback = new RequestCallback<>(new CarrotUnionListener() {
                        @Override
                        public void onReqSuccess(String response) {
                            // A blank body skips all handling below.
                            if (!AppUtils.isBlank(response)) {
                                // The reply is read as a JSONResult whose data is a string map; a
                                // null result or a nonzero code takes the failure path.
                                JSONResult result = new Gson().fromJson(response, new CarrotUnionMapTypeToken(this).getType());
                                if (result != null && result.code == 0) {
                                    // The server has applied the queued deletions, so the list
                                    // starts empty for the next edit.
                                    deletedAttachIds = "";
                                    if (result.data != null) {
                                        unionId = ((Map<String, String>) result.data).get("union_id");
                                    }
                                    // This counts the edit request as done. When nothing needs
                                    // uploading, uploadDone == uploadTotal == 1 after the loops
                                    // below, which then call onSubmitCompleted.
                                    uploadDone += 1;
                                    // Uploads start only once a union id is known, since every
                                    // upload names the union.
                                    if (!AppUtils.isBlank(unionId)) {
                                        // First pass: count every new entry, one without an
                                        // att_id, in both lists before any upload is enqueued.
                                        // Example: one new recording and two new images make
                                        // uploadTotal 4 against uploadDone 1.
                                        if (photos != null && photos.size() > 0) {
                                            for (int i = 0; i < photos.size(); i++) {
                                                Attach record = photos.get(i);
                                                if (AppUtils.isBlank(record.att_id)) {
                                                    uploadTotal += 1;
                                                }
                                            }
                                        }
                                        if (attachments != null && attachments.size() > 0) {
                                            for (int i = 0; i < attachments.size(); i++) {
                                                Attach attach = attachments.get(i);
                                                if (AppUtils.isBlank(attach.att_id)) {
                                                    uploadTotal += 1;
                                                }
                                            }
                                        }
                                        // Second pass: one multipart request per new recording,
                                        // with its language, rid (empty when null), duration as
                                        // text and, when a path is set, the file under attach.
                                        if (photos != null && photos.size() > 0) {
                                            for (int i = 0; i < photos.size(); i++) {
                                                Attach record = photos.get(i);
                                                if (AppUtils.isBlank(record.att_id)) {
                                                    File attachFile = record.attach != null ? new File(record.attach) : null;
                                                    MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
                                                    multiPartBuilder.setType(MultipartBody.FORM);
                                                    multiPartBuilder.addFormDataPart("user_id", AppConfig2.userId);
                                                    multiPartBuilder.addFormDataPart("access_token", AppConfig2.accessToken);
                                                    multiPartBuilder.addFormDataPart("lang_id", record.lang_id);
                                                    multiPartBuilder.addFormDataPart("rid", record.rid != null ? record.rid : "");
                                                    multiPartBuilder.addFormDataPart("union_id", unionId);
                                                    multiPartBuilder.addFormDataPart("duration", record.duration + "");
                                                    // Every file part uses AppConfig2.mediaType; an
                                                    // entry with a null path is sent without a file
                                                    // part.
                                                    if (attachFile != null) {
                                                        multiPartBuilder.addFormDataPart("attach", attachFile.getName(), RequestBody.create(AppConfig2.mediaType, attachFile));
                                                    }
                                                    formBody = multiPartBuilder.build();
                                                    Request.Builder reqBuilder = new Request.Builder();
                                                    reqBuilder.url(TextHelper.wrap("union_attach_upload"));
                                                    reqBuilder.post(formBody);
                                                    request = reqBuilder.build();
                                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                                    // Each recording upload's reply goes to a
                                                    // CarrotUnionCountCallback built on this listener.
                                                    RequestCallback<String> callback = new RequestCallback<>(new CarrotUnionCountCallback(this)
                                                    );
                                                    call.enqueue(callback);
                                                }
                                            }
                                        }
                                        // Images send only the credentials, union_id and the file;
                                        // their replies go to CarrotUnionCallback.
                                        if (attachments != null && attachments.size() > 0) {
                                            for (int j = 0; j < attachments.size(); j++) {
                                                Attach attach = attachments.get(j);
                                                if (AppUtils.isBlank(attach.att_id)) {
                                                    File attachFile = attach.attach != null ? new File(attach.attach) : null;
                                                    MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
                                                    multiPartBuilder.setType(MultipartBody.FORM);
                                                    multiPartBuilder.addFormDataPart("user_id", AppConfig2.userId);
                                                    multiPartBuilder.addFormDataPart("access_token", AppConfig2.accessToken);
                                                    multiPartBuilder.addFormDataPart("union_id", unionId);
                                                    if (attachFile != null) {
                                                        multiPartBuilder.addFormDataPart("attach", attachFile.getName(), RequestBody.create(AppConfig2.mediaType, attachFile));
                                                    }
                                                    formBody = multiPartBuilder.build();
                                                    Request.Builder reqBuilder = new Request.Builder();
                                                    reqBuilder.url(TextHelper.wrap("union_attach_upload"));
                                                    reqBuilder.post(formBody);
                                                    request = reqBuilder.build();
                                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                                    RequestCallback<String> callback = new RequestCallback<>(
                                                        new CarrotUnionCallback(this)
                                                    );
                                                    call.enqueue(callback);
                                                }
                                            }
                                        }
                                        // Entries that already have an att_id are not sent again:
                                        // with nothing to upload the save completes here, once.
                                        if (uploadDone == uploadTotal) {
                                            onSubmitCompleted(CarrotUnionActivity.this);
                                        }
                                    }
                                } else {
                                    // A parsed reply with an error code is handled like a failed
                                    // request.
                                    onReqFailed(response);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // Restore the save control dimmed at submit time and report the
                            // failure.
                            saveButton.setAlpha(1.0F);
                            saveButton.setOnClickListener(CarrotUnionActivity.this);
                            CommonUtils.showSneaker(CarrotUnionActivity.this, "提交失败！", R.color.warning_red);
                        }
                    });
                    call.enqueue(callback);
                } else {
                    // Locked form: the dialog offers re-editing, which changes local state only;
                    // nothing is sent until the next save.
                    new AlertView.Builder().setContext(this)
                        .setStyle(AlertView.Style.Alert)
                        .setTitle(getString(R.string.union_reedit_title))
                        .setMessage(getString(R.string.union_reedit_message))
                        .setCancelText(getString(R.string.action_cancel))
                        .setDestructive(getString(R.string.union_reedit))
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    // Back to status 0: the header returns to the new-application
                                    // look, save shows the resubmit label, and rebinding makes the
                                    // rows editable again.
                                    unionStatus = 0;
                                    statusIcon.setVisibility(View.GONE);
                                    saveButton.setText(R.string.union_resubmit);
                                    statusText.setText(R.string.union_status_new);
                                    statusText.setTextColor(ContextCompat.getColor(CarrotUnionActivity.this, R.color.highlight_blue));
                                    detailAdapter.notifyDataSetChanged();
                                }
                            }
                        }).build().show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so no broadcast reaches a destroyed activity.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppConfig2.pendingPaths is a shared list read each time this screen comes back to the
        // front. Each path becomes a new image with only its path set, so the next submission
        // uploads it.
        if (AppConfig2.pendingPaths != null && AppConfig2.pendingPaths.size() > 0) {
            dirty = true;
            for (int i = 0; i < AppConfig2.pendingPaths.size(); i++) {
                tempAttach = new Attach();
                tempAttach.attach = AppConfig2.pendingPaths.get(i);
                attachments.add(tempAttach);
            }
            detailAdapter.notifyDataSetChanged();
            // Clearing the shared list keeps the same paths from being added again on a later
            // resume.
            AppConfig2.pendingPaths.clear();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Without a network when focus is gained, the form goes to status 3, so rows bind
        // read-only and a save tap opens the re-edit dialog; the save label is blanked.
        if (hasFocus && !CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showSneaker(this, getString(R.string.no_network), R.color.warning_red);
            unionStatus = 3;
            saveButton.setText("");
        }

    }

    /** The reply listener of the union_info_edit submission. */
    abstract class CarrotUnionListener implements ResultListener<String> {
        /**
         * Outer activity kept as a field for the subclasses of this listener.
         */
        final CarrotUnionActivity activity = CarrotUnionActivity.this;
    }

    /**
     * Serves every form row from position arithmetic alone. With n recordings, positions 0 to 5
     * are inputs, 6 the recordings title, 7 to 6 + n the recordings, 7 + n the add-recording row,
     * 8 + n the image section and 9 + n the add-photos row.
     */
    class DetailAdapter extends BaseAdapter {
        Context context;
        final CarrotUnionActivity activity = CarrotUnionActivity.this;
        private SpannableBuilder spanBuilder;
        private LayoutInflater inflater;
        private InputWatcher textWatcher;
        private AttachLongClickListener longClickHolder;
        private RowClickListener rowClickListener;
        /**
         * While this stays -1, no input row requests focus on bind.
         */
        private int focusedPosition = -1;
        /**
         * Language names for the picker dialog, in the same order as languages.
         */
        private String[] dialogItems;

        /**
         * Bound to one input row; copies every edit into inputValues at that row's index and marks
         * the form dirty.
         */
        class InputWatcher implements TextWatcher {
            private int position;

            public InputWatcher(int position) {
                this.position = position;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                if (edt != null) {
                    inputValues[position] = edt.toString();
                    dirty = true;
                }
            }
        }

        public DetailAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // With the default counts, 10 rows plus one per recording.
            return basicCount + 6 + extraCount + photoCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from position only, so there is no item object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three kinds: 0 input rows, 1 title and action rows, 2 the image section. This count
            // must match the values getItemViewType returns so recycled views are reused only for
            // their own kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Trace with photoCount 0: positions 0 to 5 give 0, 6 and 7 give 1, 8 gives 2, and 9,
            // the last, gives 1. Each recording added moves the section and the last row one place
            // down.
            if ((position <= 5 || position > basicCount + photoCount + 5) && position != getCount() - 1) {
                if (position > basicCount + photoCount + 5 && position < getCount() - 1) {
                    return 2;
                }
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            BasicHolder basicHolder;
            ItemHolder itemHolder;
            SectionHolder sectionHolder;

            // All three kinds inflate the same layout; the holder stored in the tag decides which
            // parts show. A recycled view carries the holder of its own kind, because ListView
            // hands back views of the requested type.
            if (convertView == null) {
                basicHolder = null;
                itemHolder = null;
                sectionHolder = null;
                switch (itemType) {
                    case 0:
                        convertView = inflater.inflate(R.layout.item_carrot_union, parent, false);
                        basicHolder = new BasicHolder(convertView);
                        convertView.setTag(basicHolder);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.item_carrot_union, parent, false);
                        itemHolder = new ItemHolder(convertView);
                        convertView.setTag(itemHolder);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.item_carrot_union, parent, false);
                        sectionHolder = new SectionHolder(convertView);
                        convertView.setTag(sectionHolder);
                        break;
                }
            } else {
                basicHolder = null;
                itemHolder = null;
                sectionHolder = null;
                switch (itemType) {
                    case 0:
                        basicHolder = (BasicHolder) convertView.getTag();
                        break;
                    case 1:
                        itemHolder = (ItemHolder) convertView.getTag();
                        break;
                    case 2:
                        sectionHolder = (SectionHolder) convertView.getTag();
                        break;
                }
            }

            switch (itemType) {
                case 0:
                    // Input rows index itemTitles, itemHints and inputValues directly by position.
                    basicHolder.titleView.setText(itemTitles[position]);
                    if (unionStatus == 0) {
                        basicHolder.subtitleView.setText(itemHints[position]);
                        basicHolder.inputView.setEnabled(true);
                        basicHolder.inputView.clearFocus();
                        // Rows 2 (cellphone) and 5 (bank account) get a number keyboard.
                        if (position == 2 || position == 5) {
                            basicHolder.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            basicHolder.inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        // drop the watcher left on a recycled row before binding this one
                        if (basicHolder.inputView.getTag() instanceof InputWatcher) {
                            basicHolder.inputView.removeTextChangedListener((InputWatcher) basicHolder.inputView.getTag());
                        }
                        // The stored text is set before the new watcher is attached, so restoring
                        // it does not write back into inputValues or mark the form dirty.
                        if (inputValues[position] != null) {
                            basicHolder.inputView.setText(inputValues[position]);
                            // The cursor is placed after the restored text.
                            basicHolder.inputView.setSelection(inputValues[position].length());
                        } else {
                            basicHolder.inputView.setText("");
                        }
                        if (focusedPosition != -1 && focusedPosition == position) {
                            basicHolder.inputView.requestFocus();
                        }
                        // The watcher is kept in the input's tag so the next bind of this recycled
                        // row can remove it.
                        textWatcher = new InputWatcher(position);
                        basicHolder.inputView.addTextChangedListener(textWatcher);
                        basicHolder.inputView.setTag(textWatcher);
                    } else {
                        // Locked rows show the value without a hint and cannot be edited; no
                        // watcher is attached here.
                        basicHolder.subtitleView.setText("");
                        basicHolder.inputView.setEnabled(false);
                        if (inputValues[position] != null) {
                            basicHolder.inputView.setText(inputValues[position]);
                        }
                    }
                    break;
                case 1:
                    // A fresh listener per bind carries this row's position.
                    rowClickListener = new RowClickListener(position);
                    // Recordings title row: bold text with no click handling; on a locked form a
                    // fixed piece of text is removed from the title.
                    if (position == basicCount + 4) {
                        if (unionStatus == 0) {
                            itemHolder.titleView.setText(itemTitles[position]);
                        } else {
                            itemHolder.titleView.setText(itemTitles[position].replace("（长按可删除）", ""));
                        }
                        itemHolder.titleView.getPaint().setFakeBoldText(true);
                        itemHolder.subtitleView.setText(itemHints[position]);
                        itemHolder.titleView.setOnClickListener(null);
                        itemHolder.subtitleView.setOnClickListener(null);
                    } else if (position == basicCount + photoCount + 4 + 1 || position == getCount() - 1) {
                        spanBuilder = new SpannableBuilder();
                        if (unionStatus == 0) {
                            spanBuilder.append(itemTitles[position - photoCount],
                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_color)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                            itemHolder.titleView.setText(spanBuilder);
                            itemHolder.titleView.setOnClickListener(rowClickListener);
                        } else {
                            spanBuilder.append(itemTitles[position - photoCount],
                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_disabled)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                            itemHolder.titleView.setText(spanBuilder);
                            itemHolder.titleView.setOnClickListener(null);
                        }

                        itemHolder.subtitleView.setText(itemHints[position - photoCount]);
                        itemHolder.subtitleView.setOnClickListener(null);
                    } else {
                        // Recording row: position - 7 is the index into photos, which equals
                        // basicCount + 5 only while basicCount is 2.
                        itemHolder.titleView.setOnClickListener(null);
                        int temp = position - 7;
                        if (temp > -1 && temp < photos.size()) {
                            Attach attach = photos.get(temp);
                            spanBuilder = new SpannableBuilder();
                            spanBuilder.append(attach.lang_name,
                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.highlight_blue)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                            itemHolder.titleView.setText(spanBuilder);

                            spanBuilder = new SpannableBuilder();
                            // A recording counts as done when it has a path and a positive
                            // duration. Done rows open the recorder and allow long-press delete
                            // only while editable; rows still to record keep both listeners.
                            if (attach.attach != null && attach.duration > 0) {
                                if (unionStatus == 0) {
                                    spanBuilder.append(getString(R.string.union_recorded),
                                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_color)),
                                        new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                                    itemHolder.subtitleView.setText(spanBuilder);
                                    itemHolder.subtitleView.setOnClickListener(rowClickListener);
                                    longClickHolder = new AttachLongClickListener(position);
                                    itemHolder.titleView.setOnLongClickListener(longClickHolder);
                                    itemHolder.subtitleView.setOnLongClickListener(longClickHolder);
                                } else {
                                    spanBuilder.append(getString(R.string.union_recorded),
                                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_disabled)),
                                        new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                                    itemHolder.subtitleView.setText(spanBuilder);
                                    itemHolder.subtitleView.setOnClickListener(null);
                                    itemHolder.titleView.setOnLongClickListener(null);
                                    itemHolder.subtitleView.setOnLongClickListener(null);
                                }
                            } else {
                                spanBuilder.append(getString(R.string.union_not_recorded),
                                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_color)),
                                    new AbsoluteSizeSpan(AppUtils.spToPx(context, 16.0F)));
                                itemHolder.subtitleView.setText(spanBuilder);
                                itemHolder.subtitleView.setOnClickListener(rowClickListener);
                                longClickHolder = new AttachLongClickListener(position);
                                itemHolder.titleView.setOnLongClickListener(longClickHolder);
                                itemHolder.subtitleView.setOnLongClickListener(longClickHolder);
                            }
                        }
                    }
                    // The divider is shown only on the add-recording row.
                    if (position == basicCount + photoCount + 4 + 1) {
                        itemHolder.divider.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.divider.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Image section: title and hint come from index position - photoCount, which
                    // is 8 for any number of recordings.
                    sectionHolder.titleView.setText(itemTitles[position - photoCount]);
                    sectionHolder.titleView.getPaint().setFakeBoldText(true);
                    sectionHolder.subtitleView.setText(itemHints[position - photoCount]);
                    // A new horizontal PhotoAdapter is set on each bind, so the strip reflects
                    // attachments as they are now; an empty list hides it.
                    if (attachments != null && attachments.size() > 0) {
                        sectionHolder.photoList.setVisibility(View.VISIBLE);
                        sectionHolder.photoList.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.HORIZONTAL, false));
                        sectionHolder.photoList.setAdapter(new PhotoAdapter(context));
                    } else {
                        sectionHolder.photoList.setVisibility(View.GONE);
                    }
                    break;
            }

            return convertView;
        }

        /**
         * Holder for title and action rows: the input and the photo strip are hidden once, at
         * creation.
         */
        private class ItemHolder {
            private TextView titleView;
            private TextView subtitleView;
            private EditText inputView;
            private RecyclerView photoList;
            private View divider;

            public ItemHolder(View row) {
                titleView = (TextView) row.findViewById(R.id.title);
                subtitleView = (TextView) row.findViewById(R.id.subtitle);
                inputView = (EditText) row.findViewById(R.id.edit1);
                photoList = (RecyclerView) row.findViewById(R.id.photo_list);
                divider = row.findViewById(R.id.divider_top);
                photoList.setVisibility(View.GONE);
                inputView.setVisibility(View.GONE);
            }
        }

        /**
         * Holder for the image section: keeps the photo strip, whose visibility getView sets on
         * each bind, and hides the input.
         */
        private class SectionHolder {
            private TextView titleView;
            private TextView subtitleView;
            private EditText inputView;
            private RecyclerView photoList;

            public SectionHolder(View row) {
                titleView = (TextView) row.findViewById(R.id.title);
                subtitleView = (TextView) row.findViewById(R.id.subtitle);
                inputView = (EditText) row.findViewById(R.id.edit1);
                photoList = (RecyclerView) row.findViewById(R.id.photo_list);
                inputView.setVisibility(View.GONE);
            }
        }

        /**
         * Holder for input rows: keeps the input and hides the photo strip.
         */
        protected class BasicHolder {
            private TextView titleView;
            private TextView subtitleView;
            private EditText inputView;
            private RecyclerView photoList;

            public BasicHolder(View row) {
                titleView = (TextView) row.findViewById(R.id.title);
                subtitleView = (TextView) row.findViewById(R.id.subtitle);
                inputView = (EditText) row.findViewById(R.id.edit1);
                photoList = (RecyclerView) row.findViewById(R.id.photo_list);
                photoList.setVisibility(View.GONE);
            }
        }

        /**
         * Handles taps on action row titles and on recording subtitles; the action depends on the
         * tapped view id and the position given at bind time.
         */
        class RowClickListener implements View.OnClickListener {
            private int position = -1;
            final DetailAdapter adapter = DetailAdapter.this;

            /** The reply listener of union_languages, which opens the language picker. */
            abstract class LanguagesCallback implements ResultListener<String> {
                /**
                 * Named reference to the enclosing RowClickListener, reachable from the anonymous
                 * subclass below.
                 */
                final RowClickListener group = RowClickListener.this;
            }

            public RowClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.title:
                        // Add-recording row: fetch the language list, then show it as a picker.
                        if (position == basicCount + photoCount + 4 + 1) {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("user_id", AppConfig2.userId);
                            formBuilder.add("access_token", AppConfig2.accessToken);
                            formBody = formBuilder.build();
                            Request.Builder reqBuilder = new Request.Builder();
                            reqBuilder.url(TextHelper.wrap("union_languages"));
                            reqBuilder.post(formBody);
                            request = reqBuilder.build();
                            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                            RequestCallback<String> callback = new RequestCallback<>(new LanguagesCallback() {
                                @Override
                                public void onReqSuccess(String response) {
                                    if (!AppUtils.isBlank(response)) {
                                        try {
                                            // The type token decides how data is parsed, here as a
                                            // list of Languages.
                                            Type type = new LanguagesListTypeToken(this).getType();
                                            Gson gson = new Gson();
                                            JSONResult result = gson.fromJson(response, type);
                                            if (result != null && result.code == 0) {
                                                if (result.data != null) {
                                                    // languages and dialogItems are rebuilt on every
                                                    // reply, with dialogItems[i] the name of
                                                    // languages.get(i), so an index chosen in the dialog
                                                    // lines up with the languages list.
                                                    languages = (List<Languages>) result.data;
                                                    dialogItems = new String[languages.size()];
                                                    for (int i = 0; i < languages.size(); i++) {
                                                        dialogItems[i] = languages.get(i).name;
                                                    }
                                                    // The picker is shown through this activity's
                                                    // support fragment manager; cancel closes it with no
                                                    // further action.
                                                    new CircleDialog.Builder()
                                                        .setTitle(getString(R.string.union_add_recording)).configTitle(new CarrotUnionTitleConfig(this))
                                                        .setSubTitle("").configSubTitle(new CarrotUnionSubTitleConfig(this))
                                                        .setItems(dialogItems, new LanguageItemClickListener(this))
                                                        .configItems(new CarrotUnionItemsConfig(this))
                                                        .setNegative(getString(R.string.cancel), null).configNegative(new CarrotUnionConfigButton(this))
                                                        .show(getSupportFragmentManager());
                                                }
                                            }
                                        } catch (JsonParseException e) {
                                            // A reply that fails to parse is logged and no dialog
                                            // appears; a failed request likewise shows nothing.
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                }
                            });
                            call.enqueue(callback);
                        } else if (position == getCount() - 1) {
                            // Add-photos row: when CommonUtils reports a Marshmallow-or-later
                            // device lacking storage permission, it is requested with code 2;
                            // otherwise the picker opens at once.
                            if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, CarrotUnionActivity.this)) {
                                ActivityCompat.requestPermissions(CarrotUnionActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            } else {
                                openPhotoPicker();
                            }
                        }
                        break;
                    case R.id.subtitle:
                        // Recording row subtitle: position - 7 gives the index into photos, sent
                        // with the entry itself to the recorder under position, the same extra
                        // name the RECORD_CARROT_UNION handler reads.
                        int pos = position - 7;
                        Intent intent = new Intent(context, RecordCarrotUnionActivity.class);
                        intent.putExtra("content", (Parcelable) photos.get(pos));
                        intent.putExtra("position", pos);
                        startActivity(intent);
                        break;
                }
            }
        }

        /**
         * Long-press delete for one recording; the constructor turns the row position into a
         * photos index with the same - 7 offset.
         */
        private class AttachLongClickListener implements View.OnLongClickListener {
            private int position;

            public AttachLongClickListener(int position) {
                this.position = position - 7;
            }

            @Override
            public boolean onLongClick(View view) {
                String[] items = new String[]{
                    getString(R.string.delete)
                };
                // Dialog styling: a grey 14 sp title, a subtitle of height 1 in the line3 color, a
                // red 18 sp delete item and a theme-colored 18 sp cancel button.
                new CircleDialog.Builder()
                    .setTitle(getString(R.string.union_delete_title)).configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textColor = getResources().getColor(R.color.text_grey);
                        params.textSize = AppUtils.spToPx(context, 14.0F);
                    }
                }).setSubTitle("").configSubTitle(new ConfigSubTitle() {
                    @Override
                    public void onConfig(SubTitleParams params) {
                        params.height = 1;
                        params.backgroundColor = getResources().getColor(R.color.line3);
                    }
                }).setItems(items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Id 0 is the only item, delete.
                        if ((int) id == 0) {
                            // The index is checked again because the list may have changed since
                            // the row was bound.
                            if (AttachLongClickListener.this.position > -1 && photos != null
                                    && AttachLongClickListener.this.position < photos.size()) {
                                // Removal keeps photoCount equal to photos.size(), which the row
                                // arithmetic depends on, and queues a server entry's att_id for
                                // deletion on the next edit.
                                Attach removed = photos.remove(AttachLongClickListener.this.position);
                                if (removed != null && !AppUtils.isBlank(removed.att_id)) {
                                    if (!AppUtils.isBlank(deletedAttachIds)) {
                                        deletedAttachIds += ",";
                                    }
                                    deletedAttachIds += removed.att_id;
                                }
                                photoCount--;
                                detailAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).configItems(new ConfigItems() {
                    @Override
                    public void onConfig(ItemsParams params) {
                        params.textColor = getResources().getColor(R.color.text_error);
                        params.textSize = AppUtils.spToPx(context, 18.0F);
                    }
                }).setNegative(getString(R.string.cancel), null).configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = getResources().getColor(R.color.theme_color);
                        params.textSize = AppUtils.spToPx(context, 18.0F);
                    }
                }).show(getSupportFragmentManager());
                // Returning true consumes the long press, so the view's click listener does not
                // run after it.
                return true;
            }
        }

    }

    /**
     * Feeds the horizontal image strip straight from attachments; a new instance is made on every
     * bind of the section row.
     */
    class PhotoAdapter extends RecyclerView.Adapter {
        private Context context;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty strip.
            return attachments != null ? attachments.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_carrot_union_attachment, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            Attach attach = attachments.get(position);
            // Each cell is fixed at 108 by 98 dp with a 98 dp square image, leaving 10 dp of the
            // cell width beside the image.
            ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
            layoutParams.width = AppUtils.dpToPx(context, 108.0F);
            layoutParams.height = AppUtils.dpToPx(context, 98.0F);
            holder.container.setLayoutParams(layoutParams);
            layoutParams = holder.image.getLayoutParams();
            layoutParams.width = AppUtils.dpToPx(context, 98.0F);
            layoutParams.height = AppUtils.dpToPx(context, 98.0F);
            holder.image.setLayoutParams(layoutParams);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A new listener per bind carries the index into attachments.
            clickListener = new PhotoClickListener(attach, position);
            holder.image.setOnClickListener(clickListener);
            // Values starting with "http" are full URLs, and a thumbnail is preferred when one
            // exists. Anything else is a local file, shown through AppConfig2.photoBaseUrl.
            if (attach.attach.startsWith("http")) {
                if (!AppUtils.isBlank(attach.att_thumb)) {
                    ImageLoader.getInstance().displayImage(attach.att_thumb, holder.image);
                } else {
                    ImageLoader.getInstance().displayImage(attach.attach, holder.image);
                }
            } else {
                ImageLoader.getInstance().displayImage(AppConfig2.photoBaseUrl + attach.attach, holder.image);
            }
        }

        /**
         * Opens the whole image list in OriginalPhotoActivity at the tapped index.
         */
        private class PhotoClickListener implements View.OnClickListener {
            private int position;

            public PhotoClickListener(Attach attach, int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.image:
                        Intent intent = new Intent(CarrotUnionActivity.this, OriginalPhotoActivity.class);
                        // The list is passed as a parcelable list under content; flags is 1 while
                        // the form is editable and 0 when it is locked.
                        intent.putParcelableArrayListExtra("content", (ArrayList) attachments);
                        intent.putExtra("position", position);
                        intent.putExtra("flags", unionStatus == 0 ? 1 : 0);
                        startActivity(intent);
                        break;
                }
            }
        }

    }

    /**
     * Image cell holder: the image gets square corners and the label is hidden.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private RoundedImageView image;
        private TextView label;

        public PhotoViewHolder(View view) {
            super(view);
            image = (RoundedImageView) view.findViewById(R.id.image);
            image.setCornerRadius(0f);
            container = (ViewGroup) view.findViewById(R.id.container);
            label = (TextView) view.findViewById(R.id.label);
            label.setVisibility(View.GONE);
        }
    }

}
