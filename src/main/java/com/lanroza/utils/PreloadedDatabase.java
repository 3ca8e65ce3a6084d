package com.lanroza.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvelin.lanroza.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PreloadedDatabase {

    // The app's own data folder; set from the context.
    public static String dataDir = "";
    // The dictionary in use, "<lang>.db3"; the bundled one is English's (lang 1).
    public static String fileName = "1.db3";
    private Context context;
    private SQLiteDatabase database;

    public void openDatabase() {
        SQLiteDatabase temp;
        String path = dataDir + "/" + fileName;
        File file = new File(path);
        try {
            // copy the bundled database on first use
            if (!file.exists()) {
                InputStream inputStream = context.getResources().openRawResource(R.raw.m);
                FileOutputStream outputStream = new FileOutputStream(path);
                byte[] buffer = new byte[0x61a80];
                int count = 0;
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                inputStream.close();
            }
            temp = SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (FileNotFoundException e) {
            temp = null;
            e.printStackTrace();
        } catch (IOException e) {
            temp = null;
            // a partial copy is removed, so the next call copies again
            file.delete();
            e.printStackTrace();
        }
        database = temp;
    }

    public PreloadedDatabase(Context context) {
        this.context = context;
        dataDir = context.getApplicationInfo().dataDir;
    }

    public void closeDatabase() {
        database.close();
    }
}
