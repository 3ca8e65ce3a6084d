package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.flyco.tablayout.CommonTabLayout;
import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theCatalogueShowsSectionsOfALanguageAndATapOpensTheCourse() {
        Courses.signIn(server);
        // A course already on the shelf keeps the lesson order the user chose.
        DatabaseHelper store = new DatabaseHelper(RuntimeEnvironment.getApplication(), AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
        Map<String, Object> row = new HashMap<>();
        row.put("course_id", "4");
        row.put("name", "五十音");
        row.put("name_alias", "");
        row.put("cover", "");
        row.put("cname", "");
        row.put("start_time", 1);
        row.put("vmode", 2);
        store.insertRow(row);
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        Courses.waitFor(() -> Screens.findText("商务英语") != null);

        assertNotNull(Screens.findText("精品课程"));
        assertNotNull(Screens.findText("¥12.00"));
        ((PullToRefreshListView) activity.findViewById(R.id.course_list)).getRefreshableView().setSelection(2);
        Courses.waitFor(() -> Screens.findText("美剧口语\nTV English\nVIP") != null);
        assertNull(Screens.findText("五十音"));

        Screens.findText("日语").performClick();
        Courses.waitFor(() -> Screens.findText("五十音") != null);
        assertNull(Screens.findText("商务英语"));
        ((View) Screens.findText("五十音").getParent()).findViewById(R.id.cover_image).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        CourseDetails course = next.getParcelableExtra("course");
        assertEquals("4", course.course_id);
        assertEquals(2, course.vmode);
    }

    @Test
    public void theUploadedTabListsMyCoursesAndEachListRefreshesItself() {
        Account me = Courses.signIn(server);
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        Courses.waitFor(() -> Screens.findText("商务英语") != null);
        // The user made course 1 on the website.
        server.server.state.<Map<String, Integer>>bucket("course_editors", HashMap::new).put("1", me.id);

        ((CommonTabLayout) activity.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        Courses.waitFor(() -> Screens.findText("2课") != null);
        assertNotNull(Screens.findText("英语入门\nEnglish Basics"));
        assertNotNull(Screens.findText(activity.getString(R.string.public_course)));
        ListView uploaded = ((PullToRefreshListView) activity.findViewById(R.id.uploaded_course_list)).getRefreshableView();
        uploaded.performItemClick(uploaded.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", ((CourseDetails) next.getParcelableExtra("course")).course_id);

        // A pull on either list reloads that list and ends its refresh.
        PullToRefreshListView catalogue = (PullToRefreshListView) activity.findViewById(R.id.course_list);
        PullToRefreshListView mine = (PullToRefreshListView) activity.findViewById(R.id.uploaded_course_list);
        catalogue.setRefreshing(true);
        mine.setRefreshing(true);
        Courses.waitFor(() -> !catalogue.isRefreshing() && !mine.isRefreshing());
        assertFalse(catalogue.isRefreshing());
    }
}
