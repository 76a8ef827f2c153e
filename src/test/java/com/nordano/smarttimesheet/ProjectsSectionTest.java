/*
 * Checks the projects section of the home screen using data created through the API before each
 * test. The data is two projects with different clients and three tasks today: 1:30 and 0:30 on
 * the first at 40 an hour, and 1:00 on the second at 60. The all tab and the month tab are read as
 * row strings, and the month tab is paged forward and back. Rows and buttons are then tapped to
 * check the intents and screens they open.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.createProject;
import static com.nordano.smarttimesheet.TestSupport.createTask;
import static com.nordano.smarttimesheet.TestSupport.next;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.rows;
import static com.nordano.smarttimesheet.TestSupport.tap;
import static com.nordano.smarttimesheet.TestSupport.text;
import static com.nordano.smarttimesheet.TestSupport.today;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.NewProjectActivity;
import com.nordano.smarttimesheet.main.NewTaskActivity;
import com.nordano.smarttimesheet.main.ProjectDetailsActivity;
import com.nordano.smarttimesheet.main.SettingsActivity;
import com.nordano.smarttimesheet.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsSectionTest {
    /**
     * The home screen built in the setup and shared by both tests.
     */
    private HomeActivity home;

    @Before
    public void projectsShown() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
        // createProject returns the new project's id, which the tasks below are attached to. The
        // middle argument is the client id.
        String website = createProject("Website", 1, "40");
        String audit = createProject("Audit", 2, "60");
        // The first project gets 1.5 plus 0.5 hours at 40, which is $80.00 and 02:00. The second
        // gets 1 hour at 60, which is $60.00. The totals are $140.00 and 03:00.
        createTask(website, "Design", "40", today(9, 0), today(10, 30));
        createTask(website, "Build", "40", today(10, 30), today(11, 0));
        createTask(audit, "Review", "60", today(11, 0), today(12, 0));
        // currentTab is static, so it outlives any one activity. Setting it to 2 first means the
        // assertion of 3 can only pass because the projects button switched it.
        HomeActivity.currentTab = 2;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_projects_button).performClick();
        assertEquals(3, HomeActivity.currentTab);
    }

    @Test
    public void allAndMonthTabsTotalEachProjectAndOpenItsDetails() throws Exception {
        View all = page(home, R.id.project_view_pager, 0).getView();
        List<String> projects = rows((ListView) all.findViewById(R.id.project_list));
        // The row order is not fixed by the test data, so both lists are sorted before they are
        // compared.
        Collections.sort(projects);
        assertEquals("[Audit|$60.00|Globex|01:00, Website|$80.00|Acme Ltd|02:00]", projects.toString());
        assertEquals("$140.00", text(all, R.id.project_total_billing_text));
        assertEquals("03:00", text(all, R.id.project_total_time_text));

        View month = page(home, R.id.project_view_pager, 1).getView();
        ListView monthList = month.findViewById(R.id.project_list);
        List<String> grouped = rows(monthList);
        Collections.sort(grouped);
        // Every task is dated today, so the current month shows exactly the same rows as the all
        // tab.
        assertEquals(projects, grouped);
        month.findViewById(R.id.date_next_image).performClick();
        // The next month holds no tasks, so its list is empty. Paging back restores the current
        // month for the tap below.
        assertEquals(0, monthList.getAdapter().getCount());
        month.findViewById(R.id.date_previous_image).performClick();

        // The month list is not sorted, so the position of the project with two tasks is looked up
        // rather than assumed.
        int website = rows(monthList).get(0).startsWith("Website") ? 0 : 1;
        tap(monthList, website);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("month", details.getStringExtra("dateType"));
        assertEquals("Website", ((Project) details.getSerializableExtra("data")).Project_Name);
        // startDate is the start of the shown period, so it is no later than the earliest task at
        // 9:00 today.
        assertTrue(details.getLongExtra("startDate", 0) <= today(9, 0));

        // These last clicks only check which screen each button opens.
        all.findViewById(R.id.add_project_button).performClick();
        next(home, NewProjectActivity.class);
        home.findViewById(R.id.home_settings_button).performClick();
        next(home, SettingsActivity.class);
    }

    @Test
    public void detailsListTheProjectsTasksWithTotals() throws Exception {
        ListView all = page(home, R.id.project_view_pager, 0).getView().findViewById(R.id.project_list);
        tap(all, rows(all).get(0).startsWith("Website") ? 0 : 1);
        ProjectDetailsActivity details = next(home, ProjectDetailsActivity.class);

        ListView tasks = details.findViewById(R.id.task_list);
        // The details screen loads the project's tasks asynchronously, so the test waits for the
        // two tasks created in the setup.
        waitUntil(() -> tasks.getAdapter().getCount() == 2);
        assertEquals("Acme Ltd", text(details.getWindow().getDecorView(), R.id.client_name_text));
        // The rate line appends " / hour" to the currency-formatted rate.
        assertEquals("$40.00 / hour", text(details.getWindow().getDecorView(), R.id.project_rate_text));
        assertEquals("$80.00", text(details.getWindow().getDecorView(), R.id.task_total_billing_text));
        assertEquals("02:00", text(details.getWindow().getDecorView(), R.id.task_total_time_text));

        tap(tasks, 1);
        // Tapping a task opens the task editor titled with that task's name. The details edit item
        // opens the project editor titled with the project's name.
        assertEquals("Build", next(details, NewTaskActivity.class).getSupportActionBar().getTitle());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        assertEquals("Website", next(details, NewProjectActivity.class).getSupportActionBar().getTitle());
    }
}
