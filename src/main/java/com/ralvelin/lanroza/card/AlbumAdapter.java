/*
 * Shows one row per photo album, with the cover, folder name and photo count. The album list and
 * the folder list are read by the same index, so folders.get(i) must be the directory holding
 * every photo in albums.get(i). Rows are recycled through a view holder kept in the row's tag. The
 * cover loads only when the first photo's file exists on disk.
 */
package com.ralvelin.lanroza.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelin.lanroza.model.SelectPhoto;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shadow.lib.R;

import java.io.File;
import java.util.List;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

/**
 * 相册列表适配器
 * 
 */
public class AlbumAdapter extends BaseAdapter {
	
	private List<List<SelectPhoto>> albums;
	private List<File> folders;
	private Context context;

	public AlbumAdapter(List<List<SelectPhoto>> albums, List<File> folders, Context context) {
		this.albums = albums;
		this.folders = folders;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null album list gives an empty grid instead of failing, but getView still reads albums
		// and folders directly.
		return albums == null ? 0 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
        if (convertView == null) {

            // Inflated without a parent, so the cell's root layout params from XML are not applied
            // against the grid.
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_album, null);

            holder = new AlbumViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.image_thumbnail);
            holder.folderName = (TextView) convertView.findViewById(R.id.folder_name_label);
            holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count_label);
            // The holder is kept in the tag, so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        if (albums.get(position) != null) {
            holder.photoCount.setText(albums.get(position).size() + "");
            // The first photo of the album is the cover, and a blank path means no cover and no
            // folder name for this row.
            if (albums.get(position).size() > 0 && !AppUtils.isBlank(albums.get(position).get(0).path)) {
                File file = new File(folders.get(position).getAbsolutePath() + "/" +
                        albums.get(position).get(0).path);
                if (file.exists()) {
                    // The image URI is photoBaseUrl followed by the absolute file path.
                    ImageLoader.getInstance().displayImage(AppConfig2.photoBaseUrl + folders.get(position).getAbsolutePath() + "/" +
                            albums.get(position).get(0).path, holder.cover);
                }
                // The label is the last path segment, so "/sdcard/DCIM/Camera" shows "Camera".
                holder.folderName.setText(folders.get(position).getAbsolutePath().
                        substring(folders.get(position).getAbsolutePath().lastIndexOf("/") + 1));
            }
        }

		return convertView;
	}

	class AlbumViewHolder {
        ImageView cover;
		TextView folderName;
		TextView photoCount;
	}
}
