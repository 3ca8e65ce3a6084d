/*
 * Lets the user reorder and hide the courses of the home shelf. onCreate builds dragItems with one
 * header row at index 0 followed by one row per course from the intent. The adapter, the
 * ItemTouchHelper callback and the hide button's listeners all read and change that same list. A
 * drag swaps entries and sets sortChanged. A confirmed hide asks the server, deletes the local
 * row, drops the entry and sets viewsChanged. Both buttons close through finish(), which acts on
 * the two flags before the screen goes.
 */
package com.lanroza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.DragSwipeItem;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The courses of the home shelf: drag a row to reorder, swipe it left to show its hide button.
 * Extra {@code content}: the shelf's courses (a Parcelable ArrayList of CourseDetails, in shelf
 * order). Leaving sends UPDATE_COURSE_SORT after a reorder and UPDATE_COURSE_VIEWS_SORT after a
 * course was hidden.
 */
public class CourseSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The two row kinds: getItemViewType picks one per entry and onCreateViewHolder inflates a
     * header or a course layout from it.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_COURSE = 1;

    /**
     * Index in dragItems of the row whose hide button is showing, or -1 for none. unpin() clears
     * the old row first, so at most one row is pinned at a time.
     */
    int swipedPosition = -1;
    /**
     * Index 0 is always the header. getMovementFlags gives it no flags and onMove refuses it as a
     * target, so a drag can never move it. Every other entry wraps one course.
     */
    List<DragSwipeItem> dragItems = new ArrayList<>();
    CourseAdapter adapter;

    /**
     * Left null when AppConfig2.dbName is blank. saveSort and the hide callback then skip their
     * local writes, but the broadcasts still go out.
     */
    private DatabaseHelper courseStore;
    /**
     * Set by onMove; read and reset in finish() to save the order and broadcast
     * UPDATE_COURSE_SORT.
     */
    private boolean sortChanged;
    /**
     * Set after a successful hide; read and reset in finish() to broadcast
     * UPDATE_COURSE_VIEWS_SORT.
     */
    private boolean viewsChanged;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_setting);
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            courseStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
        }

        // The header goes in first so the course rows start at index 1.
        DragSwipeItem section = new DragSwipeItem();
        section.isSection = true;
        dragItems.add(section);
        // A missing extra leaves only the header row in the list.
        ArrayList<CourseDetails> courses = getIntent().getParcelableArrayListExtra("content");
        if (courses != null) {
            for (CourseDetails course : courses) {
                DragSwipeItem item = new DragSwipeItem();
                item.isSectionItem = true;
                item.courseDetails = course;
                dragItems.add(item);
            }
        }

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.done_button).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.course_setting_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new CourseSettingScrollListener(this));
        recyclerView.addOnItemTouchListener(new CourseSettingTouchListener(this));
        // Drags and left swipes arrive through DragSwipeCallback, which edits dragItems directly.
        new ItemTouchHelper(new DragSwipeCallback()).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
            case R.id.done_button:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // The order is written before the broadcast, so a receiver that reads the table sees the
        // new order.
        if (sortChanged) {
            saveSort();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvelin.lanroza.UPDATE_COURSE_SORT"));
            // Resetting both flags means a second finish() call neither saves nor broadcasts
            // again.
            sortChanged = false;
        }
        if (viewsChanged) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT"));
            viewsChanged = false;
        }
        super.finish();
    }

    /**
     * The shelf shows courses by sort, highest first: the top row gets the highest value.
     */
    private void saveSort() {
        // With no local table, nothing is stored; finish() still sends the broadcast.
        if (courseStore == null) {
            return;
        }
        // count includes the header. For a header plus 3 courses, count is 4, so rows 1, 2 and 3
        // get sort 3, 2 and 1, and the top course gets the highest value.
        int count = dragItems.size();
        for (int i = 0; i < count; i++) {
            DragSwipeItem item = dragItems.get(i);
            // The header carries no course and is skipped; a row with null courseDetails is
            // skipped as well.
            if (item.isSection || item.courseDetails == null) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            values.put("course_id", item.courseDetails.course_id);
            values.put("sort", count - i);
            // course_id is passed as the key column, so only the sort value of that course's row
            // is meant to change.
            courseStore.updateRow(values, "course_id");
        }
    }

    /**
     * Clears the pin flag of the previously swiped row. The bounds check keeps an index that no
     * longer fits the list from throwing.
     */
    private void unpin() {
        if (swipedPosition > -1 && swipedPosition < dragItems.size()) {
            dragItems.get(swipedPosition).pinedToSwipeLeft = false;
        }
        swipedPosition = -1;
    }

    final class DragSwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
            // A negative position means the holder is no longer bound to a list entry.
            int position = holder.getAdapterPosition();
            if (position < 0 || dragItems.get(position).isSection) {
                // Zero flags make the header neither draggable nor swipeable.
                return 0;
            }
            // Rows drag up and down and swipe only to the left.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                              @NonNull RecyclerView.ViewHolder to) {
            int source = from.getAdapterPosition();
            int target = to.getAdapterPosition();
            // Refusing the header as a target keeps it at index 0 while a course is dragged past
            // it.
            if (source < 0 || target < 0 || dragItems.get(target).isSection) {
                return false;
            }
            // swipedPosition is an index, so it is cleared before the swap; afterwards it would
            // name a different row.
            unpin();
            // The list and the view are moved together so adapter positions keep matching
            // dragItems.
            Collections.swap(dragItems, source, target);
            adapter.notifyItemMoved(source, target);
            sortChanged = true;
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            int position = holder.getAdapterPosition();
            if (position < 0) {
                return;
            }
            unpin();
            // A swipe keeps the entry in the list and only pins it, so the rebound row shows its
            // hide button.
            dragItems.get(position).pinedToSwipeLeft = true;
            swipedPosition = position;
            // The swiped row comes back, now showing its hide button.
            adapter.notifyDataSetChanged();
        }
    }

    class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Only the header entry has isSection set; every other entry binds as a course row.
            return dragItems.get(position).isSection ? TYPE_SECTION : TYPE_COURSE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_SECTION) {
                // RecyclerView.ViewHolder is abstract, so the header uses an empty anonymous
                // subclass that binds nothing.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.course_setting_section, parent, false)) {
                };
            }
            return new CourseHolder(inflater.inflate(R.layout.course_setting_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DragSwipeItem item = dragItems.get(position);
            if (item.isSection) {
                return;
            }
            CourseHolder courseHolder = (CourseHolder) holder;
            courseHolder.nameView.setText(item.courseDetails.name);
            if (!AppUtils.isBlank(item.courseDetails.cover)) {
                ImageLoader.getInstance().displayImage(item.courseDetails.cover, courseHolder.coverView);
            } else {
                // Cancelling the pending load stops a recycled view from later receiving another
                // course's cover over the placeholder.
                ImageLoader.getInstance().cancelDisplayTask(courseHolder.coverView);
                courseHolder.coverView.setImageResource(R.drawable.placeholder);
            }
            // Only the pinned row shows its hide button.
            courseHolder.hideButton.setVisibility(item.pinedToSwipeLeft ? View.VISIBLE : View.GONE);
            // The listener holds the entry itself rather than its position, so it still acts on
            // the right course after drags move the row.
            courseHolder.hideButton.setOnClickListener(new ItemListener(item));
        }

        @Override
        public int getItemCount() {
            return dragItems.size();
        }

        class CourseHolder extends RecyclerView.ViewHolder {
            final ImageView coverView;
            final TextView nameView;
            final TextView hideButton;

            CourseHolder(View view) {
                super(view);
                coverView = (ImageView) view.findViewById(R.id.setting_cover);
                nameView = (TextView) view.findViewById(R.id.setting_name);
                hideButton = (TextView) view.findViewById(R.id.setting_hide);
            }
        }

        /**
         * The hide button of a swiped row: asks first.
         */
        final class ItemListener implements View.OnClickListener {
            final DragSwipeItem item;

            ItemListener(DragSwipeItem item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms; the negative button has no listener and
                // only closes the dialog.
                new AlertDialog.Builder(CourseSettingActivity.this)
                        .setMessage(getString(R.string.course_hide_confirm, item.courseDetails.name))
                        .setPositiveButton(R.string.course_hide, new ConfirmListener())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

            /**
             * Hides the course on the server ("course_hide"), then takes it off the shelf.
             */
            final class ConfirmListener implements DialogInterface.OnClickListener {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The form names the course by course_id together with the user's id and
                    // token.
                    FormBody body = new FormBody.Builder()
                            .add("user_id", AppConfig2.userId)
                            .add("access_token", AppConfig2.accessToken)
                            .add("course_id", item.courseDetails.course_id)
                            .build();
                    // The request runs asynchronously, and its outcome reaches
                    // CourseDetailsCallback through RequestCallback.
                    OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), body, "course_hide"))
                            .enqueue(new RequestCallback(new CourseDetailsCallback()));
                }

                final class CourseDetailsCallback implements ResultListener {

                    @Override
                    public void onReqSuccess(Object result) {
                        String json = (String) result;
                        // A blank response is ignored, and the shelf stays as it was.
                        if (AppUtils.isBlank(json)) {
                            return;
                        }
                        try {
                            JSONResult<CourseDetails> jsonResult = new Gson().fromJson(json, new CourseDetailsTypeToken(this).getType());
                            // Only code 0 counts as success; any other code, or an unparsable
                            // body, leaves both the list and the table untouched.
                            if (jsonResult == null || jsonResult.code != 0) {
                                return;
                            }
                            if (courseStore != null) {
                                Map<String, Object> values = new HashMap<>();
                                values.put("course_id", item.courseDetails.course_id);
                                // The course's local row is deleted by its course_id key.
                                courseStore.deleteRow(values, "course_id");
                            }
                            // The entry is removed by the item this listener was built for, not by
                            // its position, which drags may have changed.
                            dragItems.remove(item);
                            // The pinned row is the one just removed, so no pin is left to clear.
                            swipedPosition = -1;
                            adapter.notifyDataSetChanged();
                            viewsChanged = true;
                        } catch (JsonParseException e) {
                            // Malformed JSON is only logged, and the course stays on the shelf.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(Object msg) {
                        // On a network failure the course stays on the shelf and its button stays
                        // visible, so the user can try again.
                        CommonUtils.showSneaker(CourseSettingActivity.this, getString(R.string.network_err_tip), R.color.bluewood);
                    }
                }
            }
        }
    }
}
