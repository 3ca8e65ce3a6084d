/*
 * Manages the signed-in user's photo grid, covering listing, uploading and deleting, all against
 * one shared photos list. onCreate registers for DELETE_USER_PHOTO broadcasts and posts the list
 * request, whose reply goes to UserPhotoLoadCallback. The add button checks the 12-photo limit and
 * storage permission, then opens SelectPhotoActivity with the number of free slots. onResume sends
 * the picker's paths as one numbered batch, and its callbacks share counters that drive and close
 * a progress popup. Deletion posts the photo id and removes that photo object on success.
 * onDestroy closes the popup and unregisters the receiver from onCreate.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserPhoto;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Shows the user's photos in a grid of at most 12. Paths left in AppConfig2.pendingPaths are
 * uploaded on resume, and a photo is deleted when a local broadcast asks for it.
 */
public class UserPhotoActivity extends AppCompatActivity
        implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {

    private ImageButton backButton;
    private Button actionButton;
    private TextView titleView;
    private TextView hintView;
    private View emptyView;

    private RequestBody formBody;
    private Request request;
    /**
     * The grid view; headerAdapter and photoAdapter are null until something assigns them.
     */
    RecyclerView recyclerView;
    HeaderAndFooterRecyclerViewAdapter headerAdapter;
    PhotoAdapter photoAdapter;
    /**
     * Shared by PhotoAdapter for drawing, by uploads that append, by deletion that removes and by
     * the full-size viewer launch.
     */
    List<UserPhoto> photos = new ArrayList<>();
    private WytBroadcastReceiver photoReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replies of the current batch, successful or not; uploadAnswered closes the popup when it
     * reaches the batch size.
     */
    private int answeredCount;
    /**
     * Successful uploads of the current batch; it sets the percentage shown.
     */
    private int uploadedCount = 0;
    /**
     * Number of the latest batch. Each upload callback keeps its own batch number and compares it
     * with this one to drop updates from older batches.
     */
    private int uploadBatch = 0;
    /**
     * Built on the first resume that has pending paths and reused after that.
     */
    private PopupWindow progressPopup;
    private TextView progressText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview_simple_layout);

        // The receiver takes this activity as its listener, so matching broadcasts land in
        // onSessionRestart.
        this.photoReceiver = new WytBroadcastReceiver(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.DELETE_USER_PHOTO");
        // The filter lets only the delete action through; the receiver stays registered until
        // onDestroy.
        this.localBroadcastManager.registerReceiver(this.photoReceiver, intentFilter);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.action);
        // The action button becomes the add-photo button.
        actionButton.setText(R.string.ic_add);
        actionButton.setOnClickListener(this);
        actionButton.setTextColor(ContextCompat.getColor(this, R.color.award_orange));

        titleView = (TextView) findViewById(R.id.page_title);
        titleView.setTextSize(23);
        titleView.getPaint().setFakeBoldText(true);

        hintView = (TextView) findViewById(R.id.page_hint);
        hintView.setVisibility(View.VISIBLE);

        titleView.setText(R.string.user_photo);
        hintView.setText(R.string.user_photo_hint);

        this.emptyView = findViewById(R.id.empty_view);
        // The empty view starts hidden.
        this.emptyView.setVisibility(View.GONE);

        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Fetches the photo list with all set to "0". The response is handled by
        // UserPhotoLoadCallback.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken)
                .add("all", "0");
        this.formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        this.request = requestBuilder.url(TextHelper.wrap("user_photo_list"))
                .post(this.formBody).build();

        // The list request runs asynchronously; the grid is not filled within onCreate.
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
        RequestCallback requestCallback = new RequestCallback<>(new UserPhotoLoadCallback(this));
        call.enqueue(requestCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 is the one onClick passes when it asks for storage permission.
        switch (requestCode) {
            case 2:
                // An empty grantResults array, as from a cancelled request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    UserPhotoActivity.this.startPhotoSelection();
                else {
                    // On denial a short toast asks the user to grant file access in the app
                    // settings.
                    AppUtils.showToast(UserPhotoActivity.this,
                            "请在应用管理中打开外语兔文件访问权限！",
                            Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paths the picker left are taken off the shared list and uploaded, so a later resume
        // (or another screen reading the list) never sends them again.
        if (AppConfig2.pendingPaths != null && AppConfig2.pendingPaths.size() > 0) {
            List<String> paths = new ArrayList<>(AppConfig2.pendingPaths);
            AppConfig2.pendingPaths.clear();
            int total = paths.size();

            // The popup and its text view are created once and reused by later batches.
            if (this.progressPopup == null) {
                View progressPopupView = getLayoutInflater().inflate(
                        R.layout.popup_progress, null);
                this.progressPopup = new PopupWindow(progressPopupView);
                this.progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                this.progressPopup.setHeight(AppUtils.dpToPx(this, 60.0F));
                this.progressText = (TextView) progressPopupView
                        .findViewById(R.id.message);
            }
            // The text starts at 10% before any reply has come back.
            this.progressText.setText("相片正在上传10%...");

            // Anchored at the top of the window through the back button; it is not shown twice
            // when an earlier batch left it open.
            if (this.progressPopup != null && !this.progressPopup.isShowing()) {
                this.progressPopup.showAtLocation(this.backButton, Gravity.TOP, 0, 0);
            }

            // The counters reset for each batch. Every upload callback of the batch shares them,
            // and callbacks of an earlier batch leave them alone.
            this.uploadedCount = 0;
            this.answeredCount = 0;
            // Pre-increment, so the first batch is numbered 1.
            final int batchNo = ++this.uploadBatch;

            // With a single file the text starts at 20%, since the next step is 100%.
            if (total == 1) {
                this.progressText.setText("相片正在上传中20%...");
            }

            for (int i = 0; i < total; ++i) {
                // Each path gets its own request, and all of them are sent without waiting for one
                // another.
                File photoFile = new File(paths.get(i));

                // Each request carries user_id, access_token and the file under "photo", sent with
                // its own file name and AppConfig2.mediaType.
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", AppConfig2.userId)
                        .addFormDataPart("access_token", AppConfig2.accessToken)
                        .addFormDataPart("photo", photoFile.getName(),
                                RequestBody.create(AppConfig2.mediaType, photoFile));
                // formBody and request are overwritten on each pass; each Call keeps the request
                // it was built from.
                this.formBody = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                this.request = requestBuilder.url(TextHelper.wrap("user_photo_upload"))
                        .post(this.formBody).build();

                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
                // Final copy of the batch size for the callbacks.
                final int totalFile = total;
                RequestCallback requestCallback = new RequestCallback<>(
                        new ResultListener() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String receivedData = (String) result;
                                if (!AppUtils.isBlank(receivedData)) {
                                    try {
                                        // Gson parses into the type from UserPhotoTypeToken, and
                                        // data is then cast to a single UserPhoto.
                                        Type resultType = new UserPhotoTypeToken(this)
                                                .getType();
                                        Gson gson = new Gson();

                                        JSONResult jsonResult = gson
                                                .fromJson(receivedData, resultType);
                                        if (jsonResult != null && jsonResult.code == 0) {
                                            if (jsonResult.data != null) {
                                                UserPhoto displayPhoto = (UserPhoto) jsonResult.data;
                                                // The returned photo gets the current user id as uid
                                                // before it joins the list.
                                                displayPhoto.uid = AppConfig2.userId;
                                                // Photos from an older batch are still added; only
                                                // the counters and the text are guarded by the batch
                                                // check.
                                                UserPhotoActivity.this.photos.add(displayPhoto);

                                                if (batchNo == uploadBatch) {
                                                    uploadedCount++;
                                                    // A whole percentage, e.g. 2 of 3 gives "66%".
                                                    progressText.setText("相片正在上传中" + uploadedCount * 100 / totalFile + "%...");
                                                }
                                                // The grid exists once the list reply has come.
                                                if (headerAdapter != null) {
                                                    headerAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A reply counts as answered even when it is blank, rejected or
                                // malformed. Example: 3 files with one failure make answeredCount
                                // 3 and close the popup while it reads 66%.
                                if (batchNo == uploadBatch) {
                                    uploadAnswered(totalFile);
                                }
                            }

                            @Override
                            public void onReqFailed(Object result) {
                                // A failed request counts as answered too, so the popup still
                                // closes.
                                if (batchNo == uploadBatch) {
                                    uploadAnswered(totalFile);
                                }
                            }
                        });
                call.enqueue(requestCallback);
            }
        }
    }

    /** The popup closes once every file of the batch is answered, whether it was stored or not. */
    private void uploadAnswered(int total) {
        // Example: with total 3 the third reply makes answeredCount 3 and dismisses the popup.
        // onResume resets the count for each batch.
        if (++answeredCount == total) {
            CommonUtils.dismissPopup(progressPopup);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.action:
                // At 12 photos a warning sneaker shows instead of the picker.
                if (photos != null && photos.size() >= 12) {
                    CommonUtils.showSneaker(UserPhotoActivity.this,
                            getString(R.string.user_photo_hint_1), R.color.sneaker_warning);
                } else {
                    // The runtime permission check runs only on Marshmallow or later; older
                    // systems go straight to the picker.
                    if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission
                            (Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        // The result comes back to onRequestPermissionsResult under request code
                        // 2.
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                    } else {
                        UserPhotoActivity.this.startPhotoSelection();
                    }
                }
                break;
        }
    }

    private void startPhotoSelection() {
        int leftPhotoSize = 0;
        if (photos != null) {
            // Free slots are 12 minus the count, clamped at 0: 9 photos give 3, and 12 or more
            // give 0.
            leftPhotoSize = (photos.size() <= 12) ? 12 - photos.size() : 0;
        } else {
            leftPhotoSize = 12;
        }

        Intent intent = new Intent(this, SelectPhotoActivity.class);
        // The picker gets type 2 and the number of photos it may return.
        intent.putExtra("type", 2);
        intent.putExtra("num", leftPhotoSize);
        startActivity(intent);

    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        // Only the delete action is registered, so it is the only case handled.
        String action = intent.getAction();
        switch (action) {
            case "com.ralvelin.lanroza.DELETE_USER_PHOTO":
                // A missing position extra reads as -1 and is ignored.
                final int position = intent.getIntExtra("position", -1);
                if (position > -1) {
                    // The photo object is captured now, so the reply removes this photo even if
                    // the list changed in between.
                    final UserPhoto deletedPhoto = photos.get(position);
                    // 删除相片
                    FormBody.Builder formBuilder = new FormBody.Builder()
                            .add("user_id", AppConfig2.userId)
                            .add("access_token", AppConfig2.accessToken)
                            .add("photo_id", deletedPhoto.photo_id);
                    this.formBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    this.request = requestBuilder.url(TextHelper.wrap("user_photo_delete"))
                            .post(this.formBody).build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
                    RequestCallback requestCallback = new RequestCallback<>(
                            new ResultListener() {
                                @Override
                                public void onReqSuccess(Object result) {
                                    String receivedData = (String) result;
                                    if (!AppUtils.isBlank(receivedData)) {
                                        JSONResult jsonResult = JSONCommonResult.fromJsonString(receivedData);
                                        if (jsonResult != null && jsonResult.code == 0) {
                                            // Removal by object rather than by index, for the same
                                            // reason.
                                            UserPhotoActivity.this.photos.remove(deletedPhoto);
                                            // On failure or a non-zero code the list and grid stay
                                            // unchanged.
                                            photoAdapter.notifyDataSetChanged();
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
        }
    }

    protected class PhotoViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout itemLayout;
        private ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            this.imageView = (ImageView) itemView.findViewById(R.id.image_view);
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;
        private int itemWidth;
        private int itemHeight;

        public PhotoAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Two square columns share the screen width less 16 px; for example a 1080 px screen
            // gives (1080 - 16) / 2 = 532 px cells.
            this.itemWidth = (AppUtils.getScreenWidth(context) - 4 * 4) / 2;
            this.itemHeight = this.itemWidth;
        }

        @Override
        public int getItemCount() {
            return (UserPhotoActivity.this.photos == null) ?
                    0 : UserPhotoActivity.this.photos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            UserPhoto photo = UserPhotoActivity.this.photos.get(position);

            ViewGroup.LayoutParams params =
                    photoViewHolder.itemLayout.getLayoutParams();
            params.width = this.itemWidth;
            params.height = this.itemHeight;
            photoViewHolder.itemLayout.setLayoutParams(params);
            // The position goes into the tag so onClick knows which photo to open.
            photoViewHolder.itemLayout.setTag(position);
            photoViewHolder.itemLayout.setOnClickListener(this);

            // The tag holds the thumb URL last given to this ImageView; a rebind with the same URL
            // skips reloading, while a blank thumb is always passed to the loader.
            if (AppUtils.isBlank(photo.thumb)
                    || !photo.thumb.equals(photoViewHolder.imageView.getTag())) {
                ImageLoader.getInstance().displayImage(photo.thumb,
                        photoViewHolder.imageView);
                photoViewHolder.imageView.setTag(photo.thumb);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserPhotoActivity.PhotoViewHolder(inflater.inflate(
                    R.layout.recyclerview_user_photo_item, parent, false));
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.item_layout:
                    // The position comes from the tag set in onBindViewHolder.
                    int position = (int) view.getTag();
                    Intent intent = new Intent(this.context, OriginalPhotoActivity.class);
                    intent.putExtra("type", 3);
                    // The viewer gets type 3, the whole photo list cast to ArrayList and the
                    // tapped position.
                    intent.putParcelableArrayListExtra("content",
                            (ArrayList) UserPhotoActivity.this.photos);
                    intent.putExtra("position", position);
                    UserPhotoActivity.this.startActivity(intent);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress popup if a batch is still showing it.
        CommonUtils.dismissPopup(progressPopup);

        // Unregisters the receiver registered in onCreate.
        if (this.photoReceiver != null && this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.photoReceiver);
        }
    }
}
