/*
 * Lets a user set an avatar, nickname and gender, then submits them either as a new registration
 * or as a profile edit. Tapping the avatar checks storage permission, opens an image picker, sends
 * the result through a system crop activity, and then decodes, shows and saves the cropped bitmap,
 * leaving its saved path in avatarPath. Request codes chain this flow: 0 leads to crop code 4
 * before Android N, while 3 leads to crop code 2 on N and later. The submit button packs the
 * fields filled in onCreate and by these results into a multipart POST. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, reloads the avatar when the session
 * restarts.
 */
package com.lanroza.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Option;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.lanroza.utils.UriUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;

/**
 * Serves as the click listener for the avatar, photo, back, submit and gender views, and as the
 * session-restart listener handed to the receiver it registers.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {
    private RoundedImageView avatarView;
    private TextView titleView;
    private TextView hintView;
    private OptionsPickerView genderPicker;
    private Option currentOption;
    private EditText nicknameEdit;
    private EditText genderEdit;
    private ImageView arrowView;
    private View dividerView;
    private ImageButton backButton;
    private Button submitButton;
    private LinearLayout extraFieldsLayout;
    private TextView photoView;
    /**
     * Both request fields are rebuilt on every submit tap, and each tap overwrites the values from
     * the one before.
     */
    private RequestBody requestBody;
    private Request request;
    /**
     * Holds the path of the last saved cropped avatar. It stays empty until a crop result is
     * saved, and while it is empty, submit sends no avatar part.
     */
    private String avatarPath = "";
    private String nickname = "";
    private ArrayList<Option> genderOptions = new ArrayList<>();
    /**
     * Holds the code sent as the gender form part. It is set from the user's stored gender, from
     * the first option, or from the picker.
     */
    private String gender = "";
    private int profileType;
    /**
     * Holds the user taken when submit is tapped. The response callback reads it again to choose
     * between the register and edit outcomes.
     */
    private User user;
    /**
     * These registration values come from the launch intent. onCreate turns missing or blank
     * extras into empty strings, so every form part gets a string.
     */
    private String phone = "";
    private String password = "";
    private String smsToken = "";
    private String timestamp = "";
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver sessionReceiver;
    /**
     * Holds the file URI of the crop output chosen in cropImage. The code 4 branch reads the image
     * back from it.
     */
    private Uri avatarUri;
    /**
     * Evaluated once when the class loads. It selects request code 3 over 0 in pickImage, and the
     * URI-based decode over the extras bitmap for crop code 2.
     */
    private static final boolean isNougatOrLater =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // Image picked before Android N: crop it next
            if (data == null) {
                return;
            }
            // data.getData() can be null here, in which case cropImage returns without doing
            // anything.
            Uri uri = data.getData();
            cropImage(uri);
        } else if (requestCode == 3) {
            // Code 3 comes from pickImage on Android N and later.
            if (data == null) {
                return;
            }
            if (data.getData() != null) {
                // Resolves the picked content URI to a file path, then wraps that file through the
                // FileProvider authority so the crop activity can be given access to it by the two
                // grant flags below.
                Uri uri = FileProvider.getUriForFile(UserProfileActivity.this, "com.ralvelin.lanroza.activity.fileprovider",
                        new File(UriUtils.getPath(UserProfileActivity.this, data.getData())));
                if (uri != null) {
                    // Makes sure the output folder exists. mkdir creates only the final directory
                    // level.
                    File tempFile = new File(Environment.getExternalStorageDirectory() + "/waiyutu/");
                    if (!tempFile.exists()) {
                        tempFile.mkdir();
                    }
                    // The crop writes to this fixed file name, so each crop replaces the previous
                    // temporary image. The later save uses a timestamped name instead.
                    Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/waiyutu/", "my_avatar_temp.jpg"));
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    // Requests a 600 by 600 square JPEG with a 1:1 aspect, larger than the 360 by
                    // 360 used in cropImage.
                    intent.putExtra("outputX", 600);
                    intent.putExtra("outputY", 600);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    try {
                        // Code 2 brings the crop result back into this method.
                        startActivityForResult(intent, 2);
                    } catch (ActivityNotFoundException e) {
                        // No crop app: the picked image is used as it is.
                        onActivityResult(2, RESULT_OK, new Intent().setData(data.getData()));
                    }
                }
            }
        } else if (requestCode == 2) {
            // Code 2 is either the crop result started from the code 3 branch or the direct
            // fallback call used when no crop activity exists.
            if (data == null) {
                return;
            }

            // Before N, the cropped bitmap is taken from the data extra. From N on, it is decoded
            // from a URI.
            if (!isNougatOrLater) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap bm = extras.getParcelable("data");
                    if (bm == null) {
                        return;
                    }
                    avatarView.setImageBitmap(AppUtils.toRoundedBitmap(bm, 100));
                    // The current millisecond count makes each saved name distinct: my_avatar_,
                    // then the number, then .jpg.
                    String name = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                    try {
                        // On IOException, avatarPath keeps its previous value, so submit uploads
                        // the earlier image or none.
                        avatarPath = AppUtils.saveImageToGalleryPath(bm, name, this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Uses the result's data URI when it is present, and otherwise parses the action
                // string as a URI. With neither, nothing changes.
                Uri uri = null;
                if (data.getData() != null) {
                    uri = data.getData();
                } else if (data.getAction() != null) {
                    uri = Uri.parse(data.getAction());
                }
                if (uri == null) {
                    return;
                }
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Closing in finally releases the stream even if decoding throws.
                        closeQuietly(in);
                    }
                    avatarView.setImageBitmap(AppUtils.toRoundedBitmap(bitmap, 100));
                    String name = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                    try {
                        avatarPath = AppUtils.saveImageToGalleryPath(bitmap, name, this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    // A missing file leaves both the shown avatar and avatarPath unchanged.
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 4) {
            // Code 4 is the crop started by cropImage. The returned intent only has to be
            // non-null, because the image itself is read from the file at avatarUri.
            if (data == null) {
                return;
            }
            try {
                InputStream in = getContentResolver().openInputStream(avatarUri);
                final Bitmap avatarBitmap;
                try {
                    avatarBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    closeQuietly(in);
                }
                // A null bitmap means the file could not be decoded, so the current avatar and
                // path are kept.
                if (avatarBitmap == null) {
                    return;
                }
                // The view update is posted to the current thread's queue and runs after this
                // callback returns, while the save below runs straight away.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        avatarView.setImageBitmap(AppUtils.toRoundedBitmap(avatarBitmap, 100));
                    }
                });
                String name = "my_avatar_" + System.currentTimeMillis() + ".jpg";
                try {
                    avatarPath = AppUtils.saveImageToGalleryPath(avatarBitmap, name, this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.avatar:
                // The runtime request runs only on Marshmallow and later, and only when write
                // access is missing. Request code 2 is matched in onRequestPermissionsResult.
                if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission("android.permission.WRITE_EXTERNAL_STORAGE", this)) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2);
                } else {
                    pickImage();
                }
                break;
            case R.id.photo_tv:
                intent = new Intent(this, UserPhotoActivity.class);
                startActivity(intent);
                break;
            case R.id.back_btn:
                CommonUtils.hideKeyboard(UserProfileActivity.this, nicknameEdit);
                // Finishing 100 ms later rather than at once gives the keyboard hide call time to
                // act before the window closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserProfileActivity.this.finish();
                    }
                }, 100);
                break;
            case R.id.ensure_btn:
                CommonUtils.hideKeyboard(UserProfileActivity.this, nicknameEdit);
                nickname = nicknameEdit.getText().toString();
                user = User.getCurrentUser();
                String path;
                // Every submit sends the same six text parts, even when their values are empty
                // strings.
                MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                formBuilder.setType(MultipartBody.FORM);
                formBuilder.addFormDataPart("gender", gender);
                formBuilder.addFormDataPart("nickname", nickname);
                formBuilder.addFormDataPart("phone", phone);
                formBuilder.addFormDataPart("sms_token", smsToken);
                formBuilder.addFormDataPart("password", password);
                formBuilder.addFormDataPart("timestamp", timestamp);
                // The avatar file part is added only after a crop has been saved, and its media
                // type comes from AppConfig2.mediaType.
                if (!AppUtils.isBlank(avatarPath)) {
                    File avatarFile = new File(avatarPath);
                    formBuilder.addFormDataPart("avatar", avatarFile.getName(), RequestBody.create(AppConfig2.mediaType, avatarFile));
                }
                // Login state picks both the endpoint and the extra credentials: a logged-in user
                // edits with access_token and user_id, and anyone else registers.
                if (user.logined()) {
                    path = "user_profile_edit";
                    formBuilder.addFormDataPart("access_token", user.getAccess_token());
                    formBuilder.addFormDataPart("user_id", user.getUser_id());
                } else {
                    path = "user_register";
                }
                requestBody = formBuilder.build();
                Request.Builder builder = new Request.Builder();
                // TextHelper.wrap turns the endpoint name into the URL passed to the builder.
                builder.url(TextHelper.wrap(path));
                builder.post(requestBody);
                request = builder.build();
                // The call is enqueued asynchronously. The result arrives in the listener below,
                // and the activity stays open unless code 0 comes back.
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback<String> dataCallback = new RequestCallback<>(new ResultListener() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String jsonString = (String) result;
                        // Blank or unparseable responses are dropped without feedback, as are
                        // codes other than 0 and 20000.
                        if (!AppUtils.isBlank(jsonString)) {
                            final JSONResult jsonResult = JSONCommonResult.fromJsonString(jsonString);
                            if (jsonResult != null) {
                                switch (jsonResult.code) {
                                    case 0:
                                        Intent intent;
                                        // Login state is checked again here, at response time, on
                                        // the user object captured when submit was tapped.
                                        if (!user.logined()) {
                                            // After a registration, the phone and password are
                                            // sent in a local broadcast under mobile_phone and
                                            // password, and then this screen closes.
                                            intent = new Intent("com.ralvelin.lanroza.REGISTER_OK");

                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("mobile_phone", phone);//压入数据
                                            mBundle.putString("password", password);
                                            intent.putExtras(mBundle);
                                            LocalBroadcastManager.getInstance(UserProfileActivity.this).sendBroadcast(intent);
                                        } else {
                                            // For an edit, restartSession is called with this
                                            // activity before the screen finishes.
                                            user.restartSession(UserProfileActivity.this);
                                        }
                                        finish();
                                        break;
                                    // Code 20000 shows hint_user_exist and keeps the screen open
                                    // for another attempt.
                                    case 20000:
                                        AppUtils.showToast(UserProfileActivity.this, R.string.hint_user_exist);
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(Object errorString) {
                        String error = (String) errorString;
                        AppUtils.showToast(UserProfileActivity.this, R.string.network_err_tip);
                    }
                });
                call.enqueue(dataCallback);
                break;
            case R.id.gender_edt:
                // Logged-in users whose getGm() value is above 0 cannot change gender, so only a
                // toast is shown.
                if (User.getCurrentUser().logined() && User.getCurrentUser().getGm() > 0) {
                    AppUtils.showToast(UserProfileActivity.this, getResources().getText(R.string.hint_gm_can_not_change_gender), Toast.LENGTH_SHORT);
                    return;
                }
                // The picker is built on the first tap and reused after that. A selection writes
                // both the label and the code; for example, index 1 shows the male string and sets
                // gender to M.
                if (genderPicker == null) {
                    genderPicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                            genderEdit.setText(genderOptions.get(options1).cn);
                            gender = genderOptions.get(options1).en;
                        }
                    }).setCancelColor(0xFF5CBC7D)
                            .setSubmitColor(0xFF5CBC7D)
                            .setContentTextSize(20)
                            .build();
                    genderPicker.setPicker(genderOptions);
                }
                genderPicker.show();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // The order of these three adds fixes the picker indexes: 0 is N, 1 is M and 2 is F.
        currentOption = new Option();
        currentOption.cn = getString(R.string.gender_unknown);
        currentOption.en = "N";
        genderOptions.add(currentOption);

        currentOption = new Option();
        currentOption.cn = getString(R.string.male);
        currentOption.en = "M";
        genderOptions.add(currentOption);

        currentOption = new Option();
        currentOption.cn = getString(R.string.female);
        currentOption.en = "F";
        genderOptions.add(currentOption);

        // Each extra is normalised to an empty string when it is missing or blank.
        phone = getIntent().getStringExtra("phone");
        if (AppUtils.isBlank(phone)) {
            phone = "";
        }
        password = getIntent().getStringExtra("password");
        if (AppUtils.isBlank(password)) {
            password = "";
        }
        smsToken = getIntent().getStringExtra("sms_token");
        if (AppUtils.isBlank(smsToken)) {
            smsToken = "";
        }
        timestamp = getIntent().getStringExtra("timestamp");
        if (AppUtils.isBlank(timestamp)) {
            timestamp = "";
        }

        // Type 1 is the registration step and hides the extra fields. Any other value, including
        // the default 0, gives the edit layout.
        profileType = getIntent().getIntExtra("type", 0);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is constructed with this activity as its listener, and it is unregistered
        // again in onDestroy.
        sessionReceiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
        broadcastManager.registerReceiver(sessionReceiver, intentFilter);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        submitButton = (Button) findViewById(R.id.ensure_btn);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText(R.string.user_profile);
        titleView.getPaint().setFakeBoldText(true);

        avatarView = (RoundedImageView) findViewById(R.id.avatar);
        nicknameEdit = (EditText) findViewById(R.id.nickname_edt);
        hintView = (TextView) findViewById(R.id.hint_tv);
        // The first-profile hint replaces the layout's text only for users who are not logged in.
        if (!User.getCurrentUser().logined()) {
            hintView.setText(R.string.hint_first_profile);
        }
        genderEdit = (EditText) findViewById(R.id.gender_edt);
        dividerView = findViewById(R.id.divider3);
        arrowView = (ImageView) findViewById(R.id.arrow);
        extraFieldsLayout = (LinearLayout) findViewById(R.id.extra_fields_layout);
        photoView = (TextView) findViewById(R.id.photo_tv);
        photoView.setOnClickListener(this);

        if (profileType == 1) {
            submitButton.setText(R.string.complete_register);
            extraFieldsLayout.setVisibility(View.GONE);
        } else {
            submitButton.setText(R.string.save_modify);
            extraFieldsLayout.setVisibility(View.VISIBLE);
        }
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        genderEdit.setOnClickListener(this);
        if (User.getCurrentUser().logined()) {
            User user = User.getCurrentUser();
            if (user.getNickname() != null) {
                nicknameEdit.setText(user.getNickname());
                nicknameEdit.setSelection(nicknameEdit.getText().length());
            }
            // A stored gender code is matched against the option codes. A code that matches none,
            // such as X, leaves gender empty and the field blank. With no stored gender, option 0
            // (N) is used.
            if (user.getGender() != null && !user.getGender().equals("") && genderOptions != null) {
                for (int i = 0; i < genderOptions.size(); i++) {
                    if (genderOptions.get(i).en.equals(user.getGender())) {
                        genderEdit.setText(genderOptions.get(i).cn);
                        gender = genderOptions.get(i).en;
                        break;
                    }
                }
            } else if (genderOptions != null) {
                genderEdit.setText(genderOptions.get(0).cn);
                gender = genderOptions.get(0).en;
            }
            if (user.getAvatar() != null && !user.getAvatar().equals("")) {
                // ImageLoader loads the non-empty avatar URL into the rounded view.
                ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView);
            }
            // The divider and arrow are made visible in both branches, and again on session
            // restart.
            dividerView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
            if (genderOptions != null) {
                genderEdit.setText(genderOptions.get(0).cn);
                gender = genderOptions.get(0).en;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                AppUtils.showToast(UserProfileActivity.this, "请在应用管理中打开APP访问存储权限！", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Opens any openable image source. On N and later, it adds the URI grant flags and uses code 3
     * so the FileProvider crop path runs; otherwise, code 0 leads to cropImage.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        final int requestCode;
        if (isNougatOrLater) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            requestCode = 3;
        } else {
            requestCode = 0;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.ralvelin.lanroza.USER_RESTART_SESSION":
                User user = User.getCurrentUser();
                if (user.getAvatar() != null && !user.getAvatar().equals("")) {
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView);
                }
                dividerView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        broadcastManager.unregisterReceiver(sessionReceiver);
    }

    /**
     * Handles the crop step before Android N. It asks for a 360 by 360 square with return-data on,
     * also names a file output, and starts code 4, whose branch reads the image from avatarUri.
     */
    public void cropImage(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        // UriUtils.toContentUri converts the picked URI before it is handed to the crop activity.
        intent.setDataAndType(UriUtils.toContentUri(this, uri), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 360);
        intent.putExtra("outputY", 360);
        intent.putExtra("return-data", true);
        File tempFile = new File(Environment.getExternalStorageDirectory() + "/waiyutu/");
        if (!tempFile.exists()) {
            tempFile.mkdir();
        }
        // Stored in a field because the code 4 result is read from this same file, not from the
        // returned intent.
        avatarUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/waiyutu/", "my_avatar_temp.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
        startActivityForResult(intent, 4);
    }

    /**
     * Accepts a null stream and logs an IOException instead of throwing it, so it can sit in a
     * finally block without replacing the decode outcome.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
