package com.lanroza.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.zalnera.AppConfig2;
import localserver.Account;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import testutil.ServerRule;
import testutil.SignedIn;

/** A signed-in user with photos on the local server and images in the media store. */
class Photos {
    final ServerRule server;
    final Account account;
    final String token;

    /** A new user signed in, with no picked paths left and a fresh LocalBroadcastManager (earlier tests' screens stay registered). */
    Photos(ServerRule server, String phone) {
        this.server = server;
        Account[] out = new Account[1];
        token = server.addUser(phone, "secret", out);
        account = out[0];
        Accounts.signIn(account, token);
        AppConfig2.pendingPaths.clear();
        SignedIn.freshBroadcasts();
    }

    /** FileProvider keeps the folders of the first app it served for ever: drop them (each test has its own). */
    static void freshFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A real JPEG of w x h in the app's external pictures folder. */
    static File jpeg(String name, int w, int h) throws IOException {
        return jpeg(Accounts.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name, w, h);
    }

    static File jpeg(File dir, String name, int w, int h) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Mounted external storage whose media store lists these images (as the system's scanner lists them). */
    static void mediaStore(File... images) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreImages.images = images;
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
    }

    /** The system's media provider: the images' paths and types. */
    public static class MediaStoreImages extends ContentProvider {
        static File[] images;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE });
            for (File f : images) {
                cursor.addRow(new Object[] { f.getAbsolutePath(), f.getName().endsWith(".png") ? "image/png" : "image/jpeg" });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Uploads an image of w x h as a user (the wall's own request): the reply's photo. */
    JSONResult<UserPhoto> upload(Account as, String asToken, int w, int h) throws IOException {
        File f = jpeg(Accounts.context().getCacheDir(), "up" + w + "x" + h + ".jpg", w, h);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", String.valueOf(as.id)).addFormDataPart("access_token", asToken)
                .addFormDataPart("photo", f.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f)).build();
        Request request = new Request.Builder().url(server.server.baseUrl() + "user_photo_upload").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), new TypeToken<JSONResult<UserPhoto>>() {}.getType());
        }
    }

    JSONResult<UserPhoto> upload(int w, int h) throws IOException {
        return upload(account, token, w, h);
    }

    /** The photos the server holds for this user. */
    List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        synchronized (server.server.state) {
            for (java.util.Map<String, Object> p : localserver.PhotoApi.photos(server.server.state)) {
                if (String.valueOf(account.id).equals(p.get("uid"))) ids.add((String) p.get("photo_id"));
            }
        }
        return ids;
    }

    /** True when the image view shows a loaded bitmap of this width (not the placeholder). */
    static boolean shows(ImageView view, int width) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
    }
}
