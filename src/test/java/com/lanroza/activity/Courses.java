package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lanroza.utils.ValueHolder;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.CourseDetails;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the course tests: a signed-in user, the app config, seed courses, playable media. */
final class Courses {
    private Courses() {
    }

    /** A new user signed in as the app does after login (Words: every media file lasts 4 s), languages from app_config. */
    static Account signIn(ServerRule server) {
        Account account = new Words(server).account;
        AppConfig.setAppConfig(new Gson().fromJson("{\"post_first\":1,\"languages\":"
                + server.server.state.seed.get("languages") + "}", AppConfig.class));
        return account;
    }

    /** The seed course as the catalogue hands it over. */
    static CourseDetails course(ServerRule server, String id) {
        return new Gson().fromJson(seed(server, id), CourseDetails.class);
    }

    private static JsonElement seed(ServerRule server, String id) {
        return server.server.state.seedItem("courses", "course_id", id);
    }

    /** The course screen as the catalogue opens it, once its lessons have come. */
    static CourseDetailActivity detail(ServerRule server, String courseId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class);
        intent.putExtra("course", course(server, courseId));
        CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        waitFor(() -> !CourseDetailActivity.lessons.isEmpty() && activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        idle(500);
        return activity;
    }

    /** A tap on the row of the lesson at this position. */
    static void tapLesson(CourseDetailActivity activity, int index) {
        ListView list = (ListView) activity.findViewById(R.id.lesson_list);
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Downloads the lesson by a tap on its row, then opens it by a second tap. */
    static void openLesson(CourseDetailActivity activity, int index) {
        tapLesson(activity, index);
        waitFor(() -> activity.isCached(CourseDetailActivity.lessons.get(index)));
        idle(500);
        tapLesson(activity, index);
        waitFor(() -> activity.findViewById(R.id.lesson_panel).getVisibility() == View.VISIBLE);
    }

    /** The course on the user's shelf (the Course table) with this sort and lesson order. */
    @SuppressWarnings("unchecked")
    static CourseDetails shelve(ServerRule server, String id, int sort, int vmode) {
        Map<String, Object> row = new Gson().fromJson(seed(server, id), Map.class);
        row.put("sort", sort);
        row.put("vmode", vmode);
        row.put("start_time", 1);
        Words.table(AppConfig2.getTableSchema()).insertRow(row);
        return course(server, id);
    }

    /** The rows of the user's table whose field has this value. */
    static List<Map<String, Object>> rows(ValueHolder table, String field, Object value) {
        return Words.table(table).selectTwoFields(SignedIn.map(field, value), field, null);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (replies come on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
