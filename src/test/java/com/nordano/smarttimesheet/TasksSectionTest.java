package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.createProject;
import static com.nordano.smarttimesheet.TestSupport.createTask;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.rows;
import static com.nordano.smarttimesheet.TestSupport.tap;
import static com.nordano.smarttimesheet.TestSupport.text;
import static com.nordano.smarttimesheet.TestSupport.today;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.NewTaskActivity;
import com.nordano.smarttimesheet.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TasksSectionTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signedIn() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
        HomeActivity.currentTab = 2;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private HomeActivity homeWithTwoProjects() throws Exception {
        String website = createProject("Website", 1, "40");
        String audit = createProject("Audit", 2, "60");
        createTask(website, "Design", "40", today(9, 0), today(10, 30));
        createTask(audit, "Review", "60", today(11, 0), today(11, 30));
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void allAndMonthTabsListTheTasksWithTotalsAndMonthsMove() throws Exception {
        HomeActivity home = homeWithTwoProjects();

        View all = page(home, R.id.task_view_pager, 0).getView();
        ListView list = all.findViewById(R.id.task_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rows(list).get(0).startsWith("Design|$60.00|Website|01:30|"));
        assertEquals("$90.00", text(all, R.id.task_total_billing_text));
        assertEquals("02:00", text(all, R.id.task_total_time_text));

        View month = page(home, R.id.task_view_pager, 1).getView();
        ListView monthList = month.findViewById(R.id.task_list);
        assertEquals(2, monthList.getAdapter().getCount());
        assertEquals("$90.00", text(month, R.id.task_total_billing_text));
        month.findViewById(R.id.date_next_image).performClick();
        assertEquals(0, monthList.getAdapter().getCount());
        assertEquals("$0.00", text(month, R.id.task_total_billing_text));
        month.findViewById(R.id.date_previous_image).performClick();
        assertEquals(2, monthList.getAdapter().getCount());
        assertEquals("02:00", text(month, R.id.task_total_time_text));

        tap(monthList, 1);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Review", ((Task) edit.getSerializableExtra("data")).Task_Name);
        all.findViewById(R.id.add_task_button).performClick();
        assertNull(shadowOf(home).getNextStartedActivity().getSerializableExtra("data"));
    }

    @Test
    public void dayTabShowsAMorningTaskInTheAfternoon() throws Exception {
        // Local time is made 15:00 now, whatever the time of day the test runs.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        int offset = (15 - utcHour + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "Afternoon"));

        HomeActivity home = homeWithTwoProjects();
        View day = page(home, R.id.task_view_pager, 3).getView();
        assertEquals(2, ((ListView) day.findViewById(R.id.task_list)).getAdapter().getCount());
        assertEquals("$90.00", text(day, R.id.task_total_billing_text));

        home.findViewById(R.id.home_projects_button).performClick();
        View projectDay = page(home, R.id.project_view_pager, 3).getView();
        assertEquals(2, ((ListView) projectDay.findViewById(R.id.project_list)).getAdapter().getCount());
        assertEquals("$90.00", text(projectDay, R.id.project_total_billing_text));
    }

    @Test
    public void withoutNetworkHomeSaysSo() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
