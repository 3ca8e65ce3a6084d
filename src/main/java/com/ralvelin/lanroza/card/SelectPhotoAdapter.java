/*
 * Fills a grid of selectable photo thumbnails. If basePath is set, each photo is a local file at
 * basePath/path; if it is blank, each photo is loaded from its url. Each thumbnail's tag keeps the
 * key of the image it last loaded, so a recycled cell bound to the same photo is not reloaded. The
 * select flag chooses the check-mark drawable.
 */
package com.ralvelin.lanroza.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanroza.activity.WytApplication;
import com.ralvelin.lanroza.model.SelectPhoto;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shadow.lib.R;

import java.util.List;

import cn.zalnera.AppUtils;
import cn.zalnera.RequestFactory;

/**
 * 选择图片的适配器
 * 
 */
public class SelectPhotoAdapter extends BaseAdapter {
	
	private List<SelectPhoto> photos;
	private Context context;
	private String basePath;

	public SelectPhotoAdapter(List<SelectPhoto> photos, String basePath, Context context) {
		this.photos = photos;
		this.context = context;
		this.basePath = basePath;
	}

	@Override
	public int getCount() {
		// photos must not be null here, since size() is called directly.
		return photos.size();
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
		
		ViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.cell_select_image, null);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.image_thumbnail);
            holder.selectMark = (ImageView) convertView.findViewById(R.id.select_mark);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ViewGroup.LayoutParams lp = holder.thumbnail.getLayoutParams();
        // Four cells per row minus a 15 px gap. On a 1080 px wide screen that is 1080 / 4 - 15 =
        // 255, and height matches width to keep it square.
        lp.width = WytApplication.screenWidth / 4 - 15;
        lp.height = lp.width;

        if (!AppUtils.isBlank(basePath)) {
            if (!AppUtils.isBlank(photos.get(position).path)) {
                if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(basePath + "/" + photos.get(position).path)) {
                    ImageLoader.getInstance()
                            .displayImage(RequestFactory.newBuilder("file://").append(basePath).append("/").
                                    append(photos.get(position).path).toString(), holder.thumbnail);
                    // The tag is set after the load starts, so the next bind of the same photo to
                    // this cell skips displayImage.
                    holder.thumbnail.setTag(basePath + "/" + photos.get(position).path);
                }
            }
        } else {
            // With no basePath, the remote url is both the image source and the tag key.
            if (!AppUtils.isBlank(photos.get(position).url)) {
                if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(photos.get(position).url)) {
                    ImageLoader.getInstance().displayImage(photos.get(position).url, holder.thumbnail);
                    holder.thumbnail.setTag(photos.get(position).url);
                }
            }
        }

		// The drawable is set on every bind, so a recycled cell never keeps the previous photo's
		// selection state.
		if (photos.get(position).select) {
			holder.selectMark.setBackgroundResource(R.drawable.icon_select_active);
		} else {
			holder.selectMark.setBackgroundResource(R.drawable.icon_select_inactive);
		}

		return convertView;
	}

	class ViewHolder {
        ImageView thumbnail;
		ImageView selectMark;
	}
}
