/*
 * Scans MediaStore for BMP, GIF, JPEG and PNG images and records each distinct parent folder in
 * SelectPhotoActivity.albumDirs. It uses photoNames as the list of folder paths already seen. When
 * the scan ends, it sets photoNames to null and sends message 1 to the activity's handler to
 * signal that albumDirs is complete.
 */
package com.lanroza.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

class PhotoScanRunnable implements Runnable {

    final SelectPhotoActivity activity;

    PhotoScanRunnable(SelectPhotoActivity selectPhotoActivity) {
        activity = selectPhotoActivity;
    }

    // Collects the distinct parent folders of all images on external storage.
    @Override
    public void run() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = activity.getContentResolver();
        // The results are sorted by DATE_MODIFIED ascending, so each folder is added at the point
        // where its earliest-modified image appears.
        Cursor cursor = contentResolver.query(uri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/bmp", "image/gif", "image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED);
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            File parentFile = new File(path).getParentFile();
            String parentName = parentFile.getAbsolutePath();
            // photoNames and albumDirs grow together, so index i of each refers to the same
            // folder.
            if (activity.photoNames.contains(parentName)) {
                continue;
            }
            activity.albumDirs.add(parentFile);
            activity.photoNames.add(parentName);
        }

        if (cursor != null) cursor.close();

        for (int i = 0; i < activity.photoNames.size(); i++) {
            String parentName = activity.photoNames.get(i);
        }
        activity.photoNames = null;
        // Message 1 is sent only after the cursor is closed and albumDirs is final.
        activity.handler.sendEmptyMessage(1);
    }

}
