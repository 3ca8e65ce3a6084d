/*
 * Shows a full-screen, swipeable viewer for photos passed in the launching Intent and, in one
 * mode, lets the user turn a shown photo into a new avatar. onCreate reads the int "type" extra
 * and fills photoList with one OriginalPhoto (url plus flag) per page: from a single url for types
 * 1 and 2, from a UserPhoto list for type 3, or from an Attach list for any other value. The inner
 * PhotoPagerAdapter inflates one page per entry and binds it in instantiateItem, where tapping
 * closes the activity and pages with flag 1 get a delete button that broadcasts their position. On
 * type 3 pages with flag 1, share saves the image and starts a crop activity; onActivityResult
 * saves the cropped result to avatarPath, and uploadAvatar posts it, with resultListener handling
 * the reply.
 */
package com.lanroza.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.card.ForceRefreshPagerAdapter;
import com.ralvelin.lanroza.model.Attach;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.OriginalPhoto;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserPhoto;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.lanroza.utils.UriUtils;
import com.ralvelin.lanroza.views.MutipleTouchViewPager;
import com.ralvelin.lanroza.views.photoview.PhotoView;
import com.ralvelin.lanroza.views.photoview.PhotoViewAttacher;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.shadow.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;

public class OriginalPhotoActivity extends AppCompatActivity {

    /**
     * Read once when the class loads. It picks the share path: a FileProvider content Uri with
     * startCrop (request 2), or a parsed path Uri with cropImage (request 4).
     */
    private static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    private MutipleTouchViewPager viewPager = null;
    private PhotoPagerAdapter adapter;

    /**
     * currentAttach, userPhoto and originalPhoto are scratch fields that onCreate's loops
     * overwrite on each entry; after the loops they hold the last entry.
     */
    private Attach currentAttach;
    private UserPhoto userPhoto;
    private OriginalPhoto originalPhoto;
    private List<Attach> attachList;
    /**
     * One entry per pager page, so an entry's index equals its page position. flag 1 marks an
     * entry that may be deleted and, in type 3, shared.
     */
    private List<OriginalPhoto> photoList = new ArrayList<>();
    private List<UserPhoto> userPhotoList = new ArrayList<>();

    private LinearLayout closeLayout;
    private PhotoView photoView;
    private TextView deleteButton;
    private ImageView loadingIcon;
    private AnimationDrawable loadingAnimation;

    private TextView shareButton;
    private TextView pageCounter;

    /**
     * Page shown first. Types 1 and 2 force 0, and the list modes default to -1 when the extra is
     * absent; ViewPager clamps a negative item to the first page.
     */
    private int position;
    /**
     * Copied into every entry's flag in the Attach branch; forced to 0 for types 1 and 2, so their
     * single page never shows delete.
     */
    private int flags;
    private String url = "";
    /**
     * Besides choosing how photoList is built, type decides whether the close button and page
     * counter show (3 only), whether long-press saving is on (1 only), and which broadcast action
     * delete sends.
     */
    private int type;

    /**
     * Empty until onActivityResult stores a saved crop; uploadAvatar does nothing while it is
     * blank.
     */
    private String avatarPath = "";
    /**
     * Set by cropImage just before it launches the crop activity; case 4 of onActivityResult reads
     * the cropped image back from this Uri.
     */
    private Uri cropOutputUri;

    private String tempName = "";
    /**
     * Path of the copy that share writes before cropping; resultListener deletes this file after a
     * successful upload.
     */
    private String savedFilePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.original_photo_view_pager);

        // A missing extra gives 0, which falls into the Attach branch below.
        type = getIntent().getIntExtra("type", 0);
        // Single-url modes build one entry with flag 0, so no delete or share button appears.
        if (type == 1 || type == 2) {
            url = getIntent().getStringExtra("url");
            position = 0;
            flags = 0;

            originalPhoto = new OriginalPhoto();
            originalPhoto.url = url;
            originalPhoto.flag = flags;
            photoList.add(originalPhoto);

        }
        else if (type == 3) {
            // The "content" extra must be present, because the loop calls size() on the returned
            // list.
            userPhotoList = getIntent().getParcelableArrayListExtra("content");
            position = getIntent().getIntExtra("position", -1);

            for(int i = 0; i< userPhotoList.size(); i++){
                userPhoto = userPhotoList.get(i);
                originalPhoto = new OriginalPhoto();
                // flag 1 only when the photo's uid is non-blank and equals the signed-in user id.
                // For example, uid "42" with userId "42" gives flag 1, which shows delete and
                // share.
                if (!cn.zalnera.AppUtils.isBlank(userPhoto.uid) && userPhoto.uid.equals(cn.zalnera.AppConfig2.userId)) {
                    originalPhoto.flag = 1;
                }
                else {
                    originalPhoto.flag = 0;
                }
                if (userPhoto != null) {
                    // The full photo is preferred over the thumbnail. If both are blank the url is
                    // left unassigned, and instantiateItem then skips loading that page.
                    if (!cn.zalnera.AppUtils.isBlank(userPhoto.photo)) {
                        originalPhoto.url = userPhoto.photo;
                    }
                    else if (!cn.zalnera.AppUtils.isBlank(userPhoto.thumb)) {
                        originalPhoto.url = userPhoto.thumb;
                    }
                }
                photoList.add(originalPhoto);
            }
        }
        else {
            // As in type 3, the "content" extra must be present for the loop's size() call.
            attachList = getIntent().getParcelableArrayListExtra("content");
            position = getIntent().getIntExtra("position", -1);
            flags = getIntent().getIntExtra("flags", 0);

            for (int i = 0; i < attachList.size(); i++) {
                currentAttach = attachList.get(i);
                originalPhoto = new OriginalPhoto();
                originalPhoto.flag = flags;
                // An entry is added even when the attachment or its path is null, so page
                // positions stay aligned with attachList indexes, which delete broadcasts.
                if (currentAttach != null && currentAttach.attach != null) {
                    // Anything starting with "http" (https too) is used as is; a relative path is
                    // prefixed, e.g. "a/b.jpg" becomes photoBaseUrl + "a/b.jpg".
                    if (currentAttach.attach.startsWith("http")) {
                        originalPhoto.url = currentAttach.attach;
                    } else {
                        originalPhoto.url = cn.zalnera.AppConfig2.photoBaseUrl + currentAttach.attach;
                    }
                }

                photoList.add(originalPhoto);
            }
        }


        viewPager = findViewById(R.id.original_photo_gallery);
        // Created only after photoList is complete, because the adapter's constructor inflates one
        // page per entry at that moment.
        adapter = new PhotoPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingAnimation != null) { loadingAnimation.stop(); }
    }

    /**
     * Pre-inflates one page per photo and reuses that same View whenever its position is shown
     * again. The adapter itself is the tap, long-press and button-click listener for every page.
     */
    private class PhotoPagerAdapter extends ForceRefreshPagerAdapter implements PhotoViewAttacher.OnPhotoTapListener, View.OnLongClickListener, View.OnClickListener {

        /**
         * Page Views indexed like photoList; destroyItem only detaches them, so each page keeps
         * its bound state across swipes.
         */
        private List<View> views = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        /**
         * Scratch variable used only while the constructor inflates pages.
         */
        private View view;
        /**
         * Modal spinner shown while a long-press save loads the bitmap and dismissed once saving
         * ends or fails.
         */
        private Dialog loadingDialog;
        private DeleteClickListener deleteListener;
        private RotateAnimation rotateAnimation = null;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);

            views.clear();

            if (photoList != null && photoList.size() > 0) {
                // 初始化页面
                for (int i = 0; i < photoList.size(); i++) {
                    // Inflated with a null root, so the layout's own layout_* attributes aren't
                    // applied until the pager adds the page.
                    view = inflater.inflate(R.layout.original_photo_pager_view, null);

                    views.add(view);
                }
            }

            if (loadingDialog == null){
                loadingDialog = new Dialog(this.context, R.style.loading_dialog);

                // A transparent wrapper holds the loading layout; touching outside the dialog
                // doesn't dismiss it.
                LinearLayout layout = new LinearLayout(this.context);
                layout.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
                View v = getLayoutInflater().inflate(R.layout.saving_photo_loading_dialog, null);
                ImageView loadingImage = v.findViewById(R.id.saving_photo_loading_dialog_img);

                layout.addView(v);
                loadingDialog.setContentView(layout);
                loadingDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page View itself, so identity is the match.
            return arg1 == arg0;
        }

        @Override
        public int getCount() {
            // Equals photoList's size, since the constructor inflates exactly one page per entry.
            if (views == null) {
                return 0;
            }
            return views.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (views == null){
                return null;
            }

            // Controls are looked up and bound on every call, because ViewPager may destroy and
            // re-create a position. The activity fields photoView, deleteButton and the others end
            // up pointing at whichever page was bound last.
            View view = views.get(position);

            photoView = view.findViewById(R.id.original_photo);
            // Kept hidden until onLoadingComplete below makes it visible; a failed or blank load
            // leaves only the loading icon showing.
            photoView.setVisibility(View.GONE);

            deleteButton = view.findViewById(R.id.original_photo_delete);
            loadingIcon = view.findViewById(R.id.original_photo_loading_icon);

            shareButton = view.findViewById(R.id.original_photo_share);

            closeLayout = view.findViewById(R.id.original_photo_return_btn);

            pageCounter = view.findViewById(R.id.original_photo_page_counter);

            // 加载框
            rotateAnimation = new RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(linearInterpolator);
            rotateAnimation.setDuration(3500);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            loadingIcon.setAnimation(rotateAnimation);
            rotateAnimation.cancel();
            rotateAnimation.startNow();


            OriginalPhoto originalPhotoObject = photoList.get(position);

            if (type == 3) {
                closeLayout.setVisibility(View.VISIBLE);
                closeLayout.setOnClickListener(this);

                pageCounter.setVisibility(View.VISIBLE);
                // Positions are 0-based, so the first of five photos reads "1 / 5".
                pageCounter.setText((position + 1) + " / " + getCount());
                if (originalPhotoObject.flag == 1) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(this);
                    // onClick gets the entry back from this tag, so the handler needs no position.
                    shareButton.setTag(originalPhotoObject);
                }
                else {
                    shareButton.setVisibility(View.GONE);
                    shareButton.setOnClickListener(null);
                    shareButton.setTag(null);
                }
            }
            else {
                pageCounter.setVisibility(View.GONE);
                pageCounter.setText("");

                closeLayout.setVisibility(View.GONE);
                closeLayout.setOnClickListener(null);
            }

            // Blank urls are not loaded; the page then stays without a visible photo.
            if (!cn.zalnera.AppUtils.isBlank(originalPhotoObject.url)) {
                // The view is stretched to fill the page before the image arrives.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                photoView.setLayoutParams(layoutParams);
                ImageLoader.getInstance().displayImage(originalPhotoObject.url, photoView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            photoView.setOnPhotoTapListener(this);
            // Long-press save is offered only in type 1; other types clear a listener that a
            // reused page might still carry.
            if (type == 1) {
                photoView.setOnLongClickListener(this);
            }
            else {
                photoView.setOnLongClickListener(null);
            }
            // onLongClick reads this boxed position back to find the photoList entry to save.
            photoView.setTag(position);


            if (originalPhotoObject.flag == 1) {
                deleteButton.setVisibility(View.VISIBLE);
                // A fresh listener per binding captures this page's position, which is the index
                // the delete broadcast carries.
                deleteListener = new DeleteClickListener(position);
                deleteButton.setOnClickListener(deleteListener);
                deleteButton.setTag(originalPhotoObject);
            }
            else {
                deleteButton.setVisibility(View.GONE);
                deleteButton.setOnClickListener(null);
            }

            // Adds the page and returns that same View, which is what isViewFromObject compares
            // against.
            ViewPager viewPager = (ViewPager) container;
            viewPager.addView(view);

            return views.get(position);
        }

        @Override
        public void onPhotoTap(View view, float v, float v1) {
            // A single tap anywhere on the photo closes the viewer.
            OriginalPhotoActivity.this.finish();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The View is only detached from the pager; it stays in views so the same page is
            // reused when this position comes back.
            if (views.get(position) != null) {
                container.removeView(views.get(position));
            }
        }

        @Override
        public void onClick(View v) {
            // Handles both the share and close buttons by view id; the delete button has its own
            // listener.
            switch (v.getId()) {
                case R.id.original_photo_share:
                    OriginalPhoto originalPhotoObject = (OriginalPhoto)v.getTag();

                    if (!cn.zalnera.AppUtils.isBlank(originalPhotoObject.url)) {

                        // Fetches the bitmap again through ImageLoader and writes it under one
                        // fixed temporary name. On Nougat and later it is wrapped in a
                        // FileProvider content Uri for startCrop; otherwise the Uri is built by
                        // prefixing the saved path with photoBaseUrl and passed to cropImage.
                        ImageLoader.getInstance().loadImage(originalPhotoObject.url, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);

                                tempName = "download_avatar_tmp.jpg";

                                try {
                                    savedFilePath = cn.zalnera.AppUtils.saveImageToGalleryPath(loadedImage, tempName, context);
                                    Uri avatarUri;
                                    if (isNougatOrLater) {
                                        avatarUri = FileProvider.getUriForFile(context, "com.ralvelin.lanroza.activity.fileprovider", new File(savedFilePath));
                                        startCrop(avatarUri);
                                    }
                                    else {
                                        avatarUri = Uri.parse(cn.zalnera.AppConfig2.photoBaseUrl + savedFilePath);

                                        cropImage(avatarUri);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed write shows an alert-coloured tip, and no crop is
                                    // started.
                                    cn.zalnera.AppTools.showTip(OriginalPhotoActivity.this, "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25", ContextCompat.getColor(OriginalPhotoActivity.this, R.color.alert));
                                }
                            }
                        });
                    }
                    break;
                case R.id.original_photo_return_btn:
                    OriginalPhotoActivity.this.finish();
                    break;
                default: break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Unboxes the Integer position set as the tag in instantiateItem.
            final int i = (int)v.getTag();

            // Builds a dialog with a title, a divider made from a one-high subtitle, a single save
            // item and a cancel button, sized and coloured through the config callbacks.
            new CircleDialog.Builder()
                .setTitle(getString(R.string.save_title))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams title) {
                        title.textColor = getResources().getColor(R.color.darkGrey);
                        title.textSize = cn.zalnera.AppUtils.dpToPx(context, 14);
                    }
                })
                .setSubTitle("")
                .configSubTitle(new ConfigSubTitle() {
                    @Override
                    public void onConfig(SubTitleParams params) {
                        params.height = 1;
                        params.backgroundColor = getResources().getColor(R.color.divider);
                    }
                })
                .setItems(new String[]{"\u4fdd\u5b58\u5230\u76f8\u518c\u7c3f"}, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog has one item, so id 0 is the only choice that saves.
                        if ((int) id == 0) {
                            // The spinner is shown before the asynchronous load starts and is
                            // dismissed in both the success and IOException paths below.
                            loadingDialog.show();

                            ImageLoader.getInstance().loadImage(photoList.get(i).url, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);

                                    // The last path segment becomes the file name, e.g.
                                    // ".../img/abc.jpg" gives "abc.jpg". With no slash,
                                    // lastIndexOf returns -1, so the whole url is used.
                                    String fileName = photoList.get(i).url.substring(photoList.get(i).url.lastIndexOf("/") + 1);
                                    try {
                                        cn.zalnera.AppUtils.saveImageToGallery(loadedImage, fileName, context);

                                        loadingDialog.dismiss();
                                        // The confirmation waits 600 ms after the spinner closes.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                cn.zalnera.AppTools.showTip(OriginalPhotoActivity.this, "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c", ContextCompat.getColor(OriginalPhotoActivity.this, R.color.positive_color_1));
                                            }
                                        }, 600);

                                    } catch (IOException e) {
                                        loadingDialog.dismiss();
                                        e.printStackTrace();
                                        cn.zalnera.AppTools.showTip(OriginalPhotoActivity.this, "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25", ContextCompat.getColor(OriginalPhotoActivity.this, R.color.alert));
                                    }

                                }
                            });

                        }
                    }
                })
                .configItems(new ConfigItems() {
                    @Override
                    public void onConfig(ItemsParams params) {
                        params.textColor = getResources().getColor(R.color.positive_color_1);
                        params.textSize = cn.zalnera.AppUtils.dpToPx(context, 18);
                    }
                })
                .setNegative(getString(R.string.cancel), null)
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = getResources().getColor(R.color.positive_color_1);
                        params.textSize = cn.zalnera.AppUtils.dpToPx(context, 18);
                    }
                })
                .show(getSupportFragmentManager());

            return false;
        }

        /**
         * Holds the page position captured when the page was bound and sends it as the "position"
         * extra of a local broadcast.
         */
        private class DeleteClickListener implements View.OnClickListener {

            private int index;

            public DeleteClickListener(int position) {
                this.index = position;
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.original_photo_delete) {
                    OriginalPhoto originalPhotoObject = (OriginalPhoto) v.getTag();

                    // Re-checks the entry from the tag so that only entries marked deletable
                    // broadcast.
                    if (originalPhotoObject == null || originalPhotoObject.flag != 1) {
                        return;
                    }

                    Intent deleteIntent;
                    // Type 3 uses the user-photo action and every other type the general photo
                    // action; both carry the same "position" extra.
                    if (type == 3) {
                        deleteIntent = new Intent();
                        deleteIntent.setAction("com.ralvelin.lanroza.DELETE_USER_PHOTO");
                    }
                    else {
                        deleteIntent = new Intent();
                        deleteIntent.setAction("com.ralvelin.lanroza.DELETE_PHOTO");
                    }

                    deleteIntent.putExtra("position", index);
                    // Sent only within the app process through LocalBroadcastManager. The activity
                    // closes right after and doesn't change photoList itself.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);

                    OriginalPhotoActivity.this.finish();
                }
            }
        }
    }


    // 上传头像
    private void uploadAvatar() {
        // Runs only after onActivityResult has stored a non-blank avatarPath. It builds a
        // multipart form with the user id, access token and the avatar file under mediaType, then
        // enqueues the POST asynchronously; RequestCallback passes the reply to resultListener.
        if (!cn.zalnera.AppUtils.isBlank(this.avatarPath)) {

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            builder.addFormDataPart("user_id", cn.zalnera.AppConfig2.userId);
            builder.addFormDataPart("access_token", cn.zalnera.AppConfig2.accessToken);

            File file = new File(avatarPath);

            RequestBody requestBody = RequestBody.create(cn.zalnera.AppConfig2.mediaType, file);
            builder.addFormDataPart("avatar", file.getName(), requestBody);

            MultipartBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(cn.zalnera.TextHelper.wrap("user_profile_edit"));
            requestBuilder.post(body);
            Request request = requestBuilder.build();

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback callback = new RequestCallback(resultListener);
            call.enqueue(callback);

        }
    }

    /**
     * Code 0 means success: the temporary share copy is deleted, the session is restarted and a
     * success tip is posted. Code 20000 shows the login-expired toast. Other codes, a blank body
     * and onReqFailed show nothing.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onReqSuccess(Object result) {
            String resultString = (String)result;
            if (!cn.zalnera.AppUtils.isBlank(resultString)) {

                JSONResult<Object> commonResult = JSONCommonResult.fromJsonString(resultString);
                if (commonResult != null && commonResult.code == 0) {
                    // 删除临时头像缓存

                    cn.zalnera.AppTools.deleteFile(savedFilePath);

                    // 重建会话
                    User.getCurrentUser().restartSession(OriginalPhotoActivity.this);
                    new Handler().post(new OriginalPhotoToastRunnable());
                }
                else if (commonResult != null && commonResult.code == 20000) {
                    cn.zalnera.AppUtils.showToast(OriginalPhotoActivity.this, R.string.login_outdate);
                }
            }
        }

        @Override
        public void onReqFailed(Object result) {
            String resultString = (String)result;

        }
    };

    /**
     * Holds the activity for the top-level OriginalPhotoToastRunnable, which shows the "image
     * saved" notice on it.
     */
    static class ToastTask {
        final OriginalPhotoActivity activity;

        ToastTask(OriginalPhotoActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Posted through a Handler by resultListener after a successful upload to show the
     * upload-success tip.
     */
    private class OriginalPhotoToastRunnable implements Runnable {
        @Override
        public void run() {
            cn.zalnera.AppTools.showTip(OriginalPhotoActivity.this, getString(R.string.upload_avatar_success), ContextCompat.getColor(OriginalPhotoActivity.this, R.color.positive_color_1));
        }
    }


    // 调用系统裁剪功能
    private void startCrop(Uri avatarUri) {
        // Asks the system crop action for a 1:1 crop scaled to 600 by 600 and saved as JPEG to a
        // fixed temp file in a folder under external storage. It grants read and write access on
        // the content Uri, and request code 2 sends the result to case 2 of onActivityResult.
        if (avatarUri == null) {
            return;
        }

        File avatarDir = new File(Environment.getExternalStorageDirectory() + "/waiyutu/");
        // mkdir creates only this last folder level, so the external storage root must already
        // exist.
        if (!avatarDir.exists()) {
            avatarDir.mkdir();
        }

        Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/waiyutu/", "my_avatar_temp.jpg"));
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(avatarUri, "image/*");
        i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 600);
        i.putExtra("outputY", 600);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            startActivityForResult(i, 2);
        } catch (ActivityNotFoundException e) {
            // No crop app: the saved image is used as it is.
            onActivityResult(2, RESULT_OK, new Intent().setData(avatarUri));
        }
    }


    /**
     * Launches the crop action with request code 4 on a content Uri made by UriUtils. It asks for
     * both returned data and a file output. The output Uri is kept in cropOutputUri because case 4
     * decodes the image from that file and uses the returned Intent only for its null check.
     */
    public void cropImage(Uri uri) {
        if (uri == null) { return; }

        Intent intent = new Intent("com.android.camera.action.CROP");

        Uri targetUri = UriUtils.toContentUri(OriginalPhotoActivity.this, uri);

        intent.setDataAndType(targetUri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", true);

        File f = new File(Environment.getExternalStorageDirectory() + "/waiyutu/");
        if (!f.exists()) {
            f.mkdir();
        }
        cropOutputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/waiyutu/", "my_avatar_temp.jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);

        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requests 2 and 4 reach uploadAvatar; any other code returns. A null data Intent or
        // an IOException while saving returns early, but a break still falls through to
        // uploadAvatar, which posts whatever avatarPath already holds, or nothing if it is blank.
        switch (requestCode) {
            case 2:
                if (data == null) {
                    return;
                }

                // Before Nougat the cropped bitmap arrives in the "data" extra. From Nougat on, it
                // is read from the Intent's data Uri, or from its action string parsed as a Uri,
                // which also covers the fallback Intent startCrop builds.
                if (!isNougatOrLater) {
                    Bundle extras = data.getExtras();
                    if(extras != null){
                        Bitmap bitmap = extras.getParcelable("data");
                        if(bitmap != null){
                            // A millisecond timestamp in the name gives each saved crop its own
                            // file.
                            String fileName = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                            try {
                                avatarPath = cn.zalnera.AppUtils.saveImageToGalleryPath(bitmap, fileName, OriginalPhotoActivity.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                }
                else {

                    Uri uri = null;

                    if (data.getData() != null) {
                        uri = data.getData();
                    }
                    else if (data.getAction() != null) {
                        uri = Uri.parse(data.getAction());
                    }

                    if (uri == null) { break; }

                    try {
                        // The stream is closed right after decoding, before the bitmap is written
                        // out under a new timestamped name.
                        InputStream bitmapStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream);
                        if (bitmapStream != null) { bitmapStream.close(); }
                        String fileName2 = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                        try {
                            avatarPath = cn.zalnera.AppUtils.saveImageToGalleryPath(bitmap, fileName2, OriginalPhotoActivity.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                break;

            case 4:
                if (data == null) {
                    return;
                }
                try {
                    // Reads the file the crop activity wrote to cropOutputUri; if it doesn't
                    // decode, break skips the save and goes on to uploadAvatar.
                    InputStream avatarStream = getContentResolver().openInputStream(cropOutputUri);
                    Bitmap avatar = BitmapFactory.decodeStream(avatarStream);
                    if (avatarStream != null) { avatarStream.close(); }
                    if (avatar == null) { break; }
                    String fileName = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                    try {
                        avatarPath = cn.zalnera.AppUtils.saveImageToGalleryPath(avatar, fileName, OriginalPhotoActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }


                break;
            default: return;
        }


        uploadAvatar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied every time the activity returns to the foreground, including after the crop
        // activity.
        AppHelper.setStatusBarLightMode(this);
    }
}
