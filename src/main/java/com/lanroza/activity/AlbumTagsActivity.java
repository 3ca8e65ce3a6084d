/*
 * Lets the user pick one tag from groups of tags and hands it back to the calling screen as a
 * result. onCreate posts a form request carrying the user id and access token, with an
 * AlbumTagsListener wrapped in a RequestCallback to handle the reply. The groups come from the
 * albums list, one ListView row per group, each row holding a TagFlowLayout of that group's tags.
 * Choosing a tag sets selectedTag through TagSelectionListener, and each tag click calls
 * updateConfirmButton, which makes the confirm button respond only while selectedTag is not blank.
 * A confirm click returns the tag under the "tags" extra with RESULT_OK.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.AlbumTags;
import com.ralvelin.lanroza.model.AlbumTagsItem;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import cn.zalnera.RequestFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class AlbumTagsActivity extends AppCompatActivity
		implements View.OnClickListener {
	private ImageButton backButton;
	private TextView titleView, tipView;
	private Button confirmButton;
	private String selectedTag;
	TagAdapter tagAdapter;
	private ListView tagListView;
	private Request request;
	private RequestBody requestBody;
	List<AlbumTags> albums = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_tags);

		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.textview_appbar_title);
		titleView.setText(R.string.appbar_title_album_tags);
		confirmButton = (Button) findViewById(R.id.button_appbar_right);
		confirmButton.setText(R.string.button_complete);
		tipView = (TextView) findViewById(R.id.textview_album_tags_tips);
		// setCompoundDrawables draws the drawable at its own bounds, so the bounds are set first
		// to an 18dp square; without them the warning icon has no size to draw at.
		Drawable drawable = getResources().getDrawable(R.drawable.ic_warning);
		drawable.setBounds(0, 0, AppUtils.dpToPx(this, 18.0F),
				AppUtils.dpToPx(this, 18.0F));
		tipView.setCompoundDrawables(drawable, null, null, null);
		tipView.setCompoundDrawablePadding(AppUtils.dpToPx(this, 6.0F));
		// Runs before any selection has set selectedTag, so the confirm button starts without a
		// listener.
		updateConfirmButton();
		tagListView = (ListView) findViewById(R.id.listview_album_tags);
		tagAdapter = new TagAdapter(this);
		tagListView.setAdapter(tagAdapter);

		// The form body carries the user id and access token from AppConfig2;
		// RequestFactory.buildRequest combines it with the "card_album_tags" name into the
		// request.
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("user_id", AppConfig2.userId);
		builder.add("access_token", AppConfig2.accessToken);
		requestBody = builder.build();

		request = RequestFactory.buildRequest(new Request.Builder(), requestBody,
				"card_album_tags");

		Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
		// The call is queued asynchronously, so onCreate returns before the reply arrives; the
		// reply goes to an AlbumTagsListener holding this activity.
		RequestCallback callback = new RequestCallback<>(
				new AlbumTagsListener(this));
		call.enqueue(callback);
	}

	/**
	 * Confirm is enabled by attaching this activity as its click listener and disabled by removing
	 * it, so onClick only sees button_appbar_right while selectedTag is not blank; after
	 * unSelected sets selectedTag to "", the next call turns it back to the default colour.
	 */
	private void updateConfirmButton() {
		if (!AppUtils.isBlank(selectedTag)) {
			confirmButton.setOnClickListener(this);
			confirmButton.setTextColor(
					ContextCompat.getColor(this, R.color.yellow));
		} else {
			confirmButton.setOnClickListener(null);
			confirmButton.setTextColor(
					ContextCompat.getColor(this, R.color.textview_default));
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
			case R.id.button_back :
				finish();
				break;
			case R.id.button_appbar_right :
				// hand the chosen tag back to the caller and close
				intent = new Intent(this, CreateAlbumActivity.class);
				// The extra holds a single tag name, since only one tag is kept selected across
				// all groups.
				intent.putExtra("tags", selectedTag);
				setResult(RESULT_OK, intent);
				finish();
		}
	}

	/**
	 * One row per entry of albums; the adapter also receives tag clicks from every row so the
	 * confirm button can follow the selection.
	 */
	class TagAdapter extends BaseAdapter
			implements TagFlowLayout.OnTagClickListener {
		private Context context;
		private LayoutInflater inflater;
		private AlbumTags currentAlbum;
		private AlbumTagsItem currentItem;
		private com.zhy.view.flowlayout.TagAdapter tagFlowAdapter;
		private List<AlbumTagsItem> tags;
		private TagSelectionListener selectionListener;

		/**
		 * tagViews[group][child] keeps each tag TextView as it is built, so a selection in one row
		 * can restyle the previously selected view in another row.
		 */
		TextView[][] tagViews;
		// group and child index of the currently selected tag
		private int selectedGroup = -1;
		private int selectedChild = -1;

		public TagAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			tagViews = new TextView[getCount()][];
		}

		@Override
		public int getCount() {
			return albums == null ? 0 : albums.size();
		}

		@Override
		public Object getItem(int i) {
			// Rows are bound straight from albums in getView, so no item object is returned here.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean onTagClick(View view, int i, FlowLayout flowLayout) {
			updateConfirmButton();
			return true;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_album_tags, parent,
						false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// currentAlbum and tags are overwritten on every bind, so they hold the most recently
			// bound row.
			currentAlbum = albums.get(position);
			holder.titleView.setText(currentAlbum.gname);
			holder.titleView.getPaint().setFakeBoldText(true);

			tags = currentAlbum.tags;
			// The row's slot is rebuilt on each bind, sized to that group's tag count, and filled
			// as the flow adapter creates each tag view.
			tagViews[position] = new TextView[tags.size()];
			ViewHolder finalHolder = holder;
			// A new flow adapter is made for each bind and stored in the shared tagFlowAdapter
			// field, so calls made through that field go to the adapter of whichever row was bound
			// last.
			tagFlowAdapter = new com.zhy.view.flowlayout.TagAdapter(tags) {
				@Override
				public View getView(FlowLayout parent, int childPosition,
									  Object item) {
					final TextView textView = (TextView) inflater
							.inflate(R.layout.item_album_tags_child,
									finalHolder.tagLayout,
									false);
					currentItem = (AlbumTagsItem) item;
					textView.setText(currentItem.name);
					// The tag view stores its group index (the row position), which onSelected and
					// unSelected read back as gp.
					textView.setTag(position);
					tagViews[position][childPosition] = textView;
					return textView;
				}

				@Override
				public void onSelected(int position, View view) {
					super.onSelected(position, view);
					TextView textView = (TextView) view;
					int gp = (Integer) textView.getTag();

					textView.setBackgroundResource(
							R.drawable.sel_bg_album_tag_child);
					textView.setTextColor(
							ContextCompat.getColor(context,
									R.color.album_tag_selected));
					// only one tag may be selected across all groups
					if (selectedGroup > -1 && selectedChild > -1) {
						// The previous view is unselected when it lies in another group, or in the
						// same group at another child; e.g. with group 0 child 2 selected, picking
						// group 1 child 0 restyles tagViews[0][2] as unselected, then records
						// group 1, child 0.
						if (selectedGroup != gp || (selectedGroup == gp &&
								selectedChild != position)) {
							tagFlowAdapter.unSelected(selectedChild, tagViews[selectedGroup][selectedChild]);
						}
					}
					selectedChild = position;
					selectedGroup = gp;
				}

				@Override
				public void unSelected(int position, View view) {
					super.unSelected(position, view);
					// Clearing selectedTag makes the next updateConfirmButton call disable
					// confirm.
					selectedTag = "";
					TextView textView = (TextView) view;
					int gp = (Integer) textView.getTag();

					textView.setBackgroundResource(R.drawable.sel_bg_album_tag_child_unselected);
					textView.setTextColor(
							ContextCompat.getColor(context, R.color.black));
					if (selectedGroup > -1 && selectedChild > -1) {
						if (selectedGroup != gp) {
							tagFlowAdapter.onSelected(position, tagViews[gp][position]);
						}
					}
				}
			};
			holder.tagLayout.setAdapter(tagFlowAdapter);
			// A listener is made per row so it knows which group the selected index belongs to.
			selectionListener = new TagSelectionListener(position, holder);
			holder.tagLayout.setOnSelectListener(selectionListener);
			holder.tagLayout.setSelected(true);
			holder.tagLayout.setOnTagClickListener(this);
			return convertView;
		}

		protected class ViewHolder {
			private TextView titleView;
			private TagFlowLayout tagLayout;

			public ViewHolder(View view) {
				titleView = (TextView) view
						.findViewById(R.id.textview_album_tag_name);
				tagLayout = (TagFlowLayout) view
						.findViewById(R.id.tfl_album_tags);
			}

		}

		private class TagSelectionListener implements TagFlowLayout.OnSelectListener {
			private int position;

			public TagSelectionListener(int position, ViewHolder holder) {
				this.position = position;
			}

			@Override
			public void onSelected(Set<Integer> selectPosSet) {
				Iterator<Integer> iterator = selectPosSet.iterator();
				if (iterator.hasNext()) {
					int index = iterator.next();
					selectedTag = albums.get(position).tags.get(index).name;
				}
			}
		}
	}
}
