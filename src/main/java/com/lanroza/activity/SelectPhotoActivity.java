/*
 * Lets the user tick photos in a grid and, on confirm, writes the ticked photos' paths into the
 * shared AppConfig2.pendingPaths list and finishes. With a non-empty "urls" extra, the grid shows
 * those entries at once. A background PhotoDownloader then saves each image as a JPEG under
 * external storage and records that local path in the matching SelectPhoto. Otherwise
 * PhotoScanRunnable runs on its own thread, and the handler's message 1 lists the image files of
 * each folder in albumDirs, giving one list per folder in albums. albums and albumDirs stay
 * index-aligned, photos always points at the list the grid shows, and inPhotoMode decides whether
 * back returns to the album list or finishes.
 */
package com.lanroza.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.card.AlbumAdapter;
import com.ralvelin.lanroza.card.SelectPhotoAdapter;
import com.ralvelin.lanroza.model.SelectPhoto;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks photos either from local album folders or, when a "urls" extra is given, from remote
 * images. The result goes into AppConfig2.pendingPaths for type 1 and
 * AppConfig2.pendingPaths otherwise, and type 2 caps the count at the "num" extra.
 */
public class SelectPhotoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private ImageButton backButton;

    private TextView titleView;

    private Button confirmButton;

    private ListView albumList;

    private GridView photoGrid;

    private AlbumAdapter albumAdapter;

    private SelectPhotoAdapter photoAdapter;

    private List<String> urls;

    // 文件夹
    List<File> albumDirs;

    // 照片
    List<String> photoNames;

    // 所有
    private List<List<SelectPhoto>> albums;

    /**
     * The list the grid shows and the confirm step reads. In remote mode it has one entry per url
     * in the same order, so PhotoDownloader can reach an entry by its url index.
     */
    private List<SelectPhoto> photos;

    /**
     * Scratch reference reused by every loop that builds SelectPhoto entries; it carries no state
     * between calls.
     */
    private SelectPhoto currentPhoto;

    /**
     * Set only when an album is opened from the list. Remote mode shows the grid without setting
     * it, so back there finishes the activity.
     */
    private boolean inPhotoMode = false;

    /**
     * Index into both albumDirs and albums of the open album; the confirm step uses it to rebuild
     * full file paths.
     */
    private int selectedAlbum;

    /**
     * Read from the "type" extra, defaulting to 0. Only 2 checks a limit; 1 and every other value
     * fill pendingPaths the same way.
     */
    private int type;

    /**
     * Read only when type is 2, with a default of 0, so a missing "num" rejects any selection of
     * one or more photos.
     */
    private int maxCount;

    /**
     * Must run after setContentView because it looks up the layout's views; it picks remote or
     * local mode from the "urls" extra.
     */
    public void initViews()
    {
        backButton = (ImageButton) findViewById(R.id.left_image_button);
        titleView = (TextView) findViewById(R.id.title_text);
        confirmButton = (Button) findViewById(R.id.right_button);
        confirmButton.setText(R.string.select_photo_confirm);
        confirmButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        albumList = (ListView) findViewById(R.id.album_list_list_view);
        photoGrid = (GridView) findViewById(R.id.photo_grid_view);

        titleView.setText("照片");

        // The confirm button stays hidden until at least one photo is ticked.
        confirmButton.setVisibility(View.INVISIBLE);
        photoGrid.setVisibility(View.GONE);

        // 全局变量
        photoNames = new ArrayList<>();
        albumDirs = new ArrayList<>();
        albums = new ArrayList<>();

        urls = getIntent().getStringArrayListExtra("urls");
        // A missing or empty urls list falls through to the local album scan.
        if(urls != null && urls.size() > 0)
        {
            photos = new ArrayList<>();
            for(int i = 0; i < urls.size(); i++)
            {
                currentPhoto = new SelectPhoto();
                currentPhoto.url = urls.get(i);
                photos.add(currentPhoto);
            }
            // No folder path is given here because each entry carries its own url.
            photoAdapter = new SelectPhotoAdapter(photos, "", SelectPhotoActivity.this);
            photoGrid.setAdapter(photoAdapter);
            // 界面切换
            albumList.setVisibility(View.GONE);
            photoGrid.setVisibility(View.VISIBLE);

            // The download runs off the UI thread and writes into the same SelectPhoto objects the
            // grid shows.
            new Thread(new PhotoDownloader()).start();
        }
        else
        {
            // 判断SD卡是否就绪
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // Scanning starts only when external storage is mounted; otherwise a toast shows
                // and the album list stays empty.
                new Thread(new PhotoScanRunnable(this)).start();
            }
            else
            {
                Toast.makeText(SelectPhotoActivity.this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            }

            // The adapter wraps the same lists the handler fills later, so notifyDataSetChanged
            // alone refreshes it.
            albumAdapter = new AlbumAdapter(albums, albumDirs, this);
            albumList.setAdapter(albumAdapter);
        }

        backButton.setOnClickListener(this);
        albumList.setOnItemClickListener(this);
        photoGrid.setOnItemClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Builds the album data on the main thread after the scan sends message 1; other message codes
     * are ignored.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == 1)
            {
                if(albumDirs != null)
                {
                    // 读取路径下的图片名
                    for(int i = 0; i < albumDirs.size(); i++)
                    {
                        // 过滤文件类型
                        FilenameFilter imageFileNameFilter = new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String filename)
                            {
                                // Matching is by case-sensitive suffix, so "a.jpg" passes but
                                // "a.JPG" and "a.jpeg" do not.
                                if(filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".gif")
                                        || filename.endsWith(".bmp"))
                                {
                                    return true;
                                }
                                return false;
                            }
                        };

                        // 返回一个文件名[数组]
                        if(albumDirs.get(i).list(imageFileNameFilter) != null)
                        {
                            // Only bare file names are kept; the folder path is joined back on
                            // when confirming.
                            photoNames = Arrays.asList(albumDirs.get(i).list(imageFileNameFilter));
                        }
                        else
                        {
                            // A folder that can't be listed is no album: dropping it keeps
                            // albumDirs and albums in step.
                            albumDirs.remove(i--);
                            continue;
                        }

                        // A fresh list per folder keeps albums.get(k) paired with
                        // albumDirs.get(k). A folder with no matching files still adds an empty
                        // list.
                        photos = new ArrayList<>();
                        if(photoNames != null)
                        {
                            for(int j = 0; j < photoNames.size(); j++)
                            {
                                currentPhoto = new SelectPhoto();
                                currentPhoto.path = photoNames.get(j);
                                photos.add(currentPhoto);
                            }

                            albums.add(photos);
                            photoNames = null;
                        }
                    }
                }

                if(albums != null)
                {
                    albumAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * One listener serves both the album list and the photo grid, and the parent's id decides
     * which case runs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String viewName = parent.getId() + "";
        switch(parent.getId())
        {
            case R.id.album_list_list_view:
                selectedAlbum = position;
                photos = null;
                photos = albums.get(position);
                // The title is the last path segment, e.g. "/storage/DCIM/Camera" shows "Camera".
                titleView.setText(albumDirs.get(position).getAbsolutePath().substring(
                        albumDirs.get(position).getAbsolutePath().lastIndexOf("/") + 1));
                // The adapter gets the folder's absolute path along with the bare names held in
                // each entry.
                photoAdapter = new SelectPhotoAdapter(photos, albumDirs.get(position).getAbsolutePath(), this);
                photoGrid.setAdapter(photoAdapter);
                // 界面切换
                albumList.setVisibility(View.GONE);
                photoGrid.setVisibility(View.VISIBLE);
                inPhotoMode = true;
                break;

            case R.id.photo_grid_view:
                photos.get(position).select = !photos.get(position).select;
                // Shows confirm as soon as any photo is ticked. The button is hidden only when the
                // loop reaches the last index with none ticked, e.g. three photos with none ticked
                // hide it at i = 2. An empty list leaves the button unchanged.
                for(int i = 0; i < photos.size(); i++)
                {
                    if(photos.get(i).select)
                    {
                        confirmButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    else if(i == photos.size() - 1)
                    {
                        confirmButton.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
                photoAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.left_image_button:
                // Same view swap as the back key in onKeyDown.
                if(inPhotoMode)
                {
                    // 界面切换
                    albumList.setVisibility(View.VISIBLE);
                    photoGrid.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.INVISIBLE);
                    // Clears ticks because albums keeps these list objects, so reopening the album
                    // would otherwise show the old selection.
                    for(int i = 0; i < photos.size(); i++)
                    {
                        photos.get(i).select = false;
                    }
                    titleView.setText("照片");
                    inPhotoMode = false;
                }
                else
                {
                    finish();
                }
                break;
            case R.id.right_button:
                // The ticked count is computed only for type 2, where it is checked against
                // maxCount.
                int selectedCount = 0;
                if(type == 2)
                {
                    for(int i = 0; i < photos.size(); i++)
                    {
                        if(photos.get(i).select)
                        {
                            selectedCount++;
                        }
                    }
                }
                if(type == 1)
                {
                    AppConfig2.pendingPaths.clear();
                    for(int i = 0; i < photos.size(); i++)
                    {
                        if(photos.get(i).select)
                        {
                            // Local mode joins folder and name, e.g. ".../Camera" + "/" + "a.jpg".
                            // Remote mode has an empty albumDirs and uses the downloaded local
                            // path, so it skips entries whose path is still null.
                            if(albumDirs != null && albumDirs.size() > 0)
                            {
                                AppConfig2.pendingPaths.add(albumDirs.get(selectedAlbum).getAbsolutePath() + "/" + photos.get(i).path);
                            }
                            else if(photos.get(i).path != null)
                            {
                                AppConfig2.pendingPaths.add(photos.get(i).path);
                            }
                        }
                    }
                }
                else
                {
                    // E.g. num 3 with 4 ticked shows the message and returns before pendingPaths
                    // is cleared, so the activity stays open with the ticks kept.
                    if(type == 2 && maxCount < selectedCount)
                    {
                        CommonUtils.showSneaker(this, "最多还可上传" + maxCount + "张相片！", R.color.alpha_white_50);
                        return;
                    }
                    AppConfig2.pendingPaths.clear();
                    for(int i = 0; i < photos.size(); i++)
                    {
                        if(photos.get(i).select)
                        {
                            if(albumDirs != null && albumDirs.size() > 0)
                            {
                                AppConfig2.pendingPaths.add(albumDirs.get(selectedAlbum).getAbsolutePath() + "/" + photos.get(i).path);
                            }
                            else if(photos.get(i).path != null)
                            {
                                AppConfig2.pendingPaths.add(photos.get(i).path);
                            }
                        }
                    }
                }
                // No result intent is set; the selection is handed on only through
                // AppConfig2.pendingPaths.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        // type and maxCount are taken from the intent before initViews builds the screen.
        type = getIntent().getIntExtra("type", 0);
        if(type == 2)
        {
            maxCount = getIntent().getIntExtra("num", 0);
        }

        initViews();
    }

    /**
     * Back in an open album returns to the list and clears ticks; otherwise it finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(inPhotoMode)
            {
                // 界面切换
                albumList.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.GONE);
                confirmButton.setVisibility(View.INVISIBLE);
                for(int i = 0; i < photos.size(); i++)
                {
                    photos.get(i).select = false;
                }
                titleView.setText("照片");
                inPhotoMode = false;
            }
            else
            {
                finish();
            }
        }
        // Returns false for every key without calling the superclass, so back is handled only by
        // the branch above.
        return false;
    }

    // 下载图片
    class PhotoDownloader implements Runnable
    {

        /**
         * Walks urls by index and relies on photos holding the matching entry at the same index.
         */
        @Override
        public void run()
        {
            for(int i = 0; i < urls.size(); i++)
            {
                // Blank urls are skipped, so their entries keep a null path and are left out when
                // confirming.
                if(!AppUtils.isBlank(urls.get(i)))
                {
                    Bitmap bitmap = null;
                    URL url = null;
                    try
                    {
                        url = new URL(urls.get(i).toString());
                    }
                    catch(MalformedURLException e1)
                    {
                        e1.printStackTrace();
                        continue;
                    }
                    try
                    {
                        // Blocking network read on this worker thread; the bitmap is decoded from
                        // the stream before the stream and connection are closed.
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        InputStream is = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        connection.disconnect();
                    }
                    catch(IOException e)
                    {
                        // A failed download skips this url, so its entry keeps a null path and no
                        // file is written.
                        e.printStackTrace();
                        continue;
                    }
                    String name = urls.get(i).substring(urls.get(i).lastIndexOf("/", urls.get(i).lastIndexOf("/") - 1),
                            urls.get(i).lastIndexOf("/"));
                    int nameStart = urls.get(i).lastIndexOf("/1");
                    if(nameStart < 0)
                    {
                        nameStart = urls.get(i).lastIndexOf("/");
                    }
                    if(photos.get(i) != null)
                    {
                        // The local name is everything from the last "/1" in the url, or from
                        // the last "/" when there is none, e.g.
                        // ".../img/123.jpg" gives "/123.jpg", which becomes "<external
                        // storage>/waiyutu/grad/123.jpg".
                        photos.get(i).path = Environment.getExternalStorageDirectory() + "/waiyutu/grad/" + urls.get(i).substring(nameStart);
                    }

                    // Writes to the same path stored in the entry. The path is set before the file
                    // is written.
                    AppUtils.saveJpeg(Environment.getExternalStorageDirectory() + "/waiyutu/grad/" + urls.get(i).substring(nameStart), bitmap);
                }
            }
        }


    }
}
