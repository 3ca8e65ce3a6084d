/*
 * Drives the home screen's messages tab and NotificationActivity under Robolectric against the
 * local server rule. Helpers find the messages tab's unread badge, the pull-to-refresh message
 * list and the row whose texts contain a string, and clicking a row returns the intent that the
 * click started. Two tests follow the start's notice from the unread system thread into the
 * notification list and on to its course. One test fills the message table directly to check time
 * stamps and media, and one checks that the unread broadcast and the badge follow each thread as
 * it is read.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;

import com.flyco.tablayout.CommonTabLayout;
import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.CourseDetails;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Body text of the notice the start leaves for a new user; the tests use it to find both the
     * system thread row and the notice itself.
     */
    private static final String WELCOME = "欢迎来到蓝若";

    /**
     * Tab index 2 is the messages tab, the same index that messagesTab passes to openHome, so this
     * is the unread dot on that tab.
     */
    private static View badge(HomeActivity home) {
        return ((CommonTabLayout) home.findViewById(R.id.tabLayout)).getMsgView(2);
    }

    /** The messages tab after the start: the start's notification is the unread system thread. */
    private static HomeActivity messagesTab(SignedIn user) {
        HomeActivity home = user.openHome(2);
        // Waits until the notice text is drawn, so that the list has laid-out children before any
        // helper reads them.
        ServerRule.waitFor(() -> Screens.findText(WELCOME) != null);
        return home;
    }

    private static ListView messageList(HomeActivity home) {
        return ((PullToRefreshListView) home.findViewById(R.id.msgRefreshListView)).getRefreshableView();
    }

    /** The position of the conversation row showing the text. */
    private static int row(HomeActivity home, String text) {
        ListView list = messageList(home);
        // Scans only the children the ListView has laid out, so a row scrolled off screen is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).toString().contains(text)) {
                return i;
            }
        }
        // Fails the test outright rather than returning -1, so callers can use the index without
        // checking it.
        throw new AssertionError("no row " + text);
    }

    private static Intent openRow(HomeActivity home, String text) {
        ListView list = messageList(home);
        int i = row(home, text);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        // getNextStartedActivity removes the intent it returns, so each row click can be read back
        // only once.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theMessagesTabListsTheSystemThreadUnreadAndOpensTheNotifications() {
        HomeActivity home = messagesTab(new SignedIn(server));

        assertEquals(View.VISIBLE, badge(home).getVisibility());
        View thread = messageList(home).getChildAt(row(home, WELCOME));
        assertEquals("通知", ((TextView) thread.findViewById(R.id.contact_name)).getText().toString());
        // The system thread counts exactly one unread message, the start's single notice.
        assertEquals("1", ((TextView) thread.findViewById(R.id.private_msg_cnt)).getText().toString());
        assertEquals(NotificationActivity.class.getName(), openRow(home, WELCOME).getComponent().getClassName());
    }

    @Test
    public void theNotificationsShowTheStartsNoticeMarkItReadAndOpenItsCourse() {
        HomeActivity home = messagesTab(new SignedIn(server));
        // The notification screen is built from the very intent the row click produced, so it gets
        // whatever extras the home screen put into it.
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, openRow(home, WELCOME)).setup().get();
        ServerRule.waitFor(() -> Screens.findText("新课程上线") != null);

        assertNotNull(Screens.findText(WELCOME));
        assertNotNull(Screens.findText("英语入门"));
        // Opening the notifications marks the system thread read, so the total unread count drops
        // from 1 to 0 and the badge hides.
        assertEquals(0, ContactManager.getInstance().getUnread_cnt(home));
        assertEquals(View.GONE, badge(home).getVisibility());

        Screens.findById(R.id.media_wrapper).performClick();
        // peekNextStartedActivity leaves the intent in place, so the get on the next line still
        // returns it.
        ServerRule.waitFor(() -> shadowOf(notifications).peekNextStartedActivity() != null);
        Intent course = shadowOf(notifications).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("1", ((CourseDetails) course.getParcelableExtra("course")).course_id);
    }

    @Test
    public void aTimeShowsOnlyAMinuteAfterTheLastShownAndARowWithoutMediaOrElementsStillShows() {
        SignedIn user = new SignedIn(server);
        // Points the shared static config at this user's id and database name before the message
        // table name is looked up and the rows are written.
        AppConfig2.userId = String.valueOf(user.account.id);
        AppConfig2.dbName = user.dbName();
        DatabaseHelper messages = user.table(AppConfig2.getMessageTableName());
        long now = System.currentTimeMillis();
        // Ages in seconds before now: 0 for the newest row, then 30 and 300, each multiplied by
        // 1000 to give millisecond timelines.
        String[][] rows = { { "newest", "<media><title>T</title></media>", "0" }, { "half a minute older", "", "30" },
                { "five minutes older", "", "300" } };
        for (String[] r : rows) {
            messages.insertRow(SignedIn.map("from_uid", "1", "to_uid", AppConfig2.userId, "body", r[0], "media", r[1],
                    "timeline", now - Long.parseLong(r[2]) * 1000));
        }

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.advanced_list)).getRefreshableView();

        int[] visibility = new int[3];
        for (int i = 0; i < 3; i++) {
            View item = list.getChildAt(i);
            assertEquals(rows[i][0], Screens.texts(item.findViewById(R.id.message_body)).get(0));
            visibility[i] = item.findViewById(R.id.time_stamp).getVisibility();
        }
        // VISIBLE is 0 and GONE is 8. The newest row shows its time; the 30 s row is within a
        // minute of that shown time and hides it; the 300 s row is 300 s past the last shown time,
        // so its time shows again.
        assertEquals("[0, 8, 0]", java.util.Arrays.toString(visibility));
        // The shown time is formatted as hours and minutes of the oldest row's timeline.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 300 * 1000)),
                Screens.texts(list.getChildAt(2).findViewById(R.id.time_stamp)).get(0));
        // Only the newest row carries media text, so only its media wrapper is visible; the empty
        // media string hides the wrapper while the body still shows.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.media_wrapper).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.media_wrapper).getVisibility());
    }

    @Test
    public void theBadgeAndTheTabCountAllUnreadMessagesUntilEveryThreadIsRead() {
        HomeActivity home = messagesTab(new SignedIn(server));
        // One-element array so the receiver lambda can write to it; -1 means no unread broadcast
        // has arrived since the last reset.
        int[] sent = { -1 };
        LocalBroadcastManager.getInstance(home).registerReceiver(new WytBroadcastReceiver((c, i) ->
                sent[0] = i.getIntExtra("unread_count", -1)), new IntentFilter("com.ralvelin.lanroza.CONTACT_UNREAD"));
        ContactManager contacts = ContactManager.getInstance();
        contacts.editContact(home, "2001", "hi", System.currentTimeMillis(), "receive");
        contacts.editContact(home, "2001", "again", System.currentTimeMillis(), "receive");
        ServerRule.waitFor(() -> Screens.findText("again") != null);
        // One unread start notice plus the two messages received from 2001 gives 3.
        assertEquals(3, sent[0]);
        assertEquals(3, contacts.getUnread_cnt(home));

        // the tab's own count, sent when it shows again
        sent[0] = -1;
        ((CommonTabLayout) home.findViewById(R.id.tabLayout)).getChildAt(0).performClick();
        ((CommonTabLayout) home.findViewById(R.id.tabLayout)).getChildAt(2).performClick();
        // Leaving for tab 0 and coming back to tab 2 makes the messages tab send its own count
        // again.
        ServerRule.waitFor(() -> sent[0] == 3);

        // Reading thread "1", the sender of the start's notice, leaves 3 - 1 = 2 unread, so the
        // badge stays visible.
        contacts.editContact(home, "1", null, null, "read");
        ServerRule.waitFor(() -> sent[0] == 2);
        assertEquals(View.VISIBLE, badge(home).getVisibility());
        contacts.editContact(home, "2001", null, null, "read");
        // Once the last thread is read the count reaches 0 and the badge is gone.
        ServerRule.waitFor(() -> sent[0] == 0);
        assertEquals(View.GONE, badge(home).getVisibility());
    }
}
