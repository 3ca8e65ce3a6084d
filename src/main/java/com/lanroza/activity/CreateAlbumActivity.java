/*
 * Creates an album or edits an existing one, depending on whether the content extra holds a
 * CardAlbum. In edit mode onCreate fills the title, cover and tag from it. The cover comes back
 * through the shared AppConfig2.pendingPaths list, which onCreate empties and onResume reads. The
 * tag comes back through onActivityResult under REQUEST_TAGS. saveAlbum builds a multipart form,
 * and the saving flag keeps a second tap from sending it again while a request is outstanding.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Creates an album, or edits the one passed as the "content" extra: a title, a cover photo picked
 * with SelectPhotoActivity and one tag picked in AlbumTagsActivity. card_album_save stores it;
 * then ADD_ALBUM (create) or EDIT_ALBUM (edit) is broadcast locally and the screen closes.
 */
public class CreateAlbumActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the tag picker's reply.
     */
    private static final int REQUEST_TAGS = 1;

    private ImageButton backButton;
    private TextView titleView;
    private Button saveButton;
    private ImageView coverView;
    private TextView coverHint;
    private EditText nameEdit;
    private TextView nameHint;
    private RelativeLayout tagsLayout;
    private TextView tagsView;

    /**
     * Null when creating. When editing, the album as the caller passed it.
     */
    private CardAlbum album;
    /**
     * A local photo picked for the cover; blank keeps the album's current cover.
     */
    private String coverPath = "";
    /**
     * Sent exactly as held, so a new album saved without a tag sends an empty tags field.
     */
    private String tags = "";
    /**
     * Set just before the request is queued and cleared in both callbacks, so taps in between do
     * nothing.
     */
    private boolean saving = false;
    private RequestBody requestBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_album);
        // Null when the extra is absent, which puts the screen in create mode.
        album = getIntent().getParcelableExtra("content");

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        saveButton = (Button) findViewById(R.id.right_btn);
        saveButton.setText(R.string.button_complete);
        saveButton.setOnClickListener(this);
        coverView = (ImageView) findViewById(R.id.album_cover_iv);
        coverView.setOnClickListener(this);
        coverHint = (TextView) findViewById(R.id.add_cover_tv);
        nameEdit = (EditText) findViewById(R.id.album_name_et);
        nameHint = (TextView) findViewById(R.id.album_desc_hint);
        nameHint.setText(R.string.album_info_short);
        tagsLayout = (RelativeLayout) findViewById(R.id.add_tags_RL);
        tagsLayout.setOnClickListener(this);
        tagsView = (TextView) findViewById(R.id.add_tags_tv);

        if (album != null) {
            titleView.setText(R.string.edit_album);
            nameEdit.setText(album.title);
            // Puts the cursor after the existing title so typing continues it.
            nameEdit.setSelection(nameEdit.getText().length());
            if (!AppUtils.isBlank(album.cover)) {
                ImageLoader.getInstance().displayImage(album.cover, coverView);
                // The add-cover hint is hidden only once a cover image is shown.
                coverHint.setVisibility(View.GONE);
            }
            if (!AppUtils.isBlank(album.tags)) {
                // Copying the album's tag means a save without reopening the picker keeps it.
                tags = album.tags;
                tagsView.setText(tags);
            }
        } else {
            titleView.setText(R.string.create_album);
        }
        // A path left over from another screen's pick is not this album's cover.
        AppConfig2.pendingPaths.clear();
    }

    /**
     * The photo picker leaves its choice in AppConfig2.pendingPaths; the first path becomes the
     * cover and the list is emptied.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // SelectPhotoActivity is started with startActivity rather than for a result, so its
        // choice is picked up here when this screen returns to the front. Only the first path is
        // used, matching the single photo requested.
        if (AppConfig2.pendingPaths.size() > 0) {
            coverPath = AppConfig2.pendingPaths.get(0);
            AppConfig2.pendingPaths.clear();
            // The preview loads photoBaseUrl plus the path, while saveAlbum reads coverPath as a
            // plain file path.
            ImageLoader.getInstance().displayImage(AppConfig2.photoBaseUrl + coverPath, coverView);
            coverHint.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, a missing intent or a blank tags value leaves the previous tag in
        // place.
        if (requestCode == REQUEST_TAGS && resultCode == RESULT_OK && data != null) {
            String picked = data.getStringExtra("tags");
            if (!AppUtils.isBlank(picked)) {
                tags = picked;
                tagsView.setText(tags);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.album_cover_iv: {
                Intent intent = new Intent(this, SelectPhotoActivity.class);
                intent.putExtra("type", 2);
                // Asks the picker for a single photo.
                intent.putExtra("num", 1);
                startActivity(intent);
                break;
            }
            case R.id.add_tags_RL:
                startActivityForResult(new Intent(this, AlbumTagsActivity.class), REQUEST_TAGS);
                break;
            case R.id.right_btn:
                saveAlbum();
                break;
        }
    }

    /**
     * Sends the album to card_album_save as a multipart form: the title, the tag, album_id when
     * editing and the cover file when one was picked.
     */
    private void saveAlbum() {
        String title = nameEdit.getText().toString().trim();
        // An empty title is refused with a warning even while a save is running, before the saving
        // check.
        if (AppUtils.isBlank(title)) {
            CommonUtils.showSneaker(this, getString(R.string.must_input_album_title), R.color.warning);
            return;
        }
        if (saving) {
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", AppConfig2.userId);
        builder.addFormDataPart("access_token", AppConfig2.accessToken);
        builder.addFormDataPart("title", title);
        builder.addFormDataPart("tags", tags);
        // album_id is what marks the request as an edit of an existing album; without it the form
        // carries no album id.
        if (album != null) {
            builder.addFormDataPart("album_id", album.album_id);
        }
        // The cover part is added only when a photo was picked and the file still exists on disk;
        // otherwise no cover part is sent.
        if (!AppUtils.isBlank(coverPath)) {
            File file = new File(coverPath);
            if (file.exists()) {
                builder.addFormDataPart("cover", file.getName(), RequestBody.create(AppConfig2.mediaType, file));
            }
        }
        requestBody = builder.build();
        request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "card_album_save");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // The flag is raised before enqueue so it is already set if a tap arrives while the
        // request is in flight.
        saving = true;
        call.enqueue(new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                saving = false;
                String str = (String) result;
                // A blank body counts as failure, the same as a non-zero code.
                JSONResult<Object> jsonResult = AppUtils.isBlank(str) ? null : JSONCommonResult.fromJsonString(str);
                if (jsonResult != null && jsonResult.code == 0) {
                    // The action name follows the mode fixed in onCreate: ADD_ALBUM when album is
                    // null, EDIT_ALBUM otherwise.
                    Intent intent = new Intent(album == null ? "com.ralvelin.lanroza.ADD_ALBUM" : "com.ralvelin.lanroza.EDIT_ALBUM");
                    LocalBroadcastManager.getInstance(CreateAlbumActivity.this).sendBroadcast(intent);
                    finish();
                } else {
                    CommonUtils.showSneaker(CreateAlbumActivity.this, getString(R.string.save_album_failed), R.color.warning);
                }
            }

            @Override
            public void onReqFailed(Object result) {
                saving = false;
                CommonUtils.showSneaker(CreateAlbumActivity.this, getString(R.string.save_album_failed), R.color.warning);
            }
        }));
    }
}
