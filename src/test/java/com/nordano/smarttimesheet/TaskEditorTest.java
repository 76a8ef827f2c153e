/*
 * Drives the task editor through its fields, pickers and menu items. Each test starts a clean
 * server, signs in and sets the home tab, then creates projects through the API and opens the
 * editor. loaded waits for the project spinner to fill. picked confirms that a date or time picker
 * fragment opened and closes it, so the test can call the editor's callback with values it
 * chooses. Results are checked on screen and through the task and project endpoints. The main test
 * runs from a new task through the home list, editing and deletion in one flow.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.api;
import static com.nordano.smarttimesheet.TestSupport.createProject;
import static com.nordano.smarttimesheet.TestSupport.next;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.rows;
import static com.nordano.smarttimesheet.TestSupport.tap;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.NewTaskActivity;
import com.rey.material.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {
    @Before
    public void signedIn() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
        // Tab 2 makes the home screen reached after a save open on the tasks pager, which the
        // create test reads.
        HomeActivity.currentTab = 2;
    }

    /**
     * projects is the number of spinner entries to wait for, one per project the test created.
     */
    private static NewTaskActivity loaded(NewTaskActivity editor, int projects) throws InterruptedException {
        Spinner spinner = editor.findViewById(R.id.project_spinner);
        waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == projects);
        return editor;
    }

    private static String field(NewTaskActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the picker with the tag is showing, then closes it as picking a value does.
     */
    private static NewTaskActivity picked(NewTaskActivity editor, String tag) {
        editor.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) editor.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(picker);
        picker.dismiss();
        editor.getFragmentManager().executePendingTransactions();
        return editor;
    }

    private static JSONArray tasks() throws Exception {
        return api("GET", "task/get").getJSONObject("data").getJSONArray("tasks");
    }

    @Test
    public void createEditAndDeleteATask() throws Exception {
        createProject("Website", 1, "40");
        String audit = createProject("Audit", 2, "60");
        NewTaskActivity editor = loaded(Robolectric.buildActivity(NewTaskActivity.class).setup().get(), 2);
        // The rate field follows the selected project, shown as a double: 40 appears as 40.0, and
        // choosing the second project changes it to 60.0.
        assertEquals("40.0", field(editor, R.id.task_hour_rate_edit));
        ((Spinner) editor.findViewById(R.id.project_spinner)).setSelection(1);
        assertEquals("60.0", field(editor, R.id.task_hour_rate_edit));

        ((EditText) editor.findViewById(R.id.task_name_edit)).setText("Review");
        editor.findViewById(R.id.start_date_edit).performClick();
        // Months are zero-based here, so 2 is March. The picker argument is passed as null.
        picked(editor, "Datepickerdialog").onDateSet(null, 2026, 2, 5);
        editor.findViewById(R.id.start_time_edit).performClick();
        // The arguments are hour, minute and second, so this sets the start to 9:05.
        picked(editor, "Timepickerdialog").onTimeSet(null, 9, 5, 0);
        editor.findViewById(R.id.end_date_edit).performClick();
        picked(editor, "Datepickerdialog2").onDateSet(null, 2026, 2, 5);
        editor.findViewById(R.id.end_time_edit).performClick();
        picked(editor, "Timepickerdialog2").onTimeSet(null, 10, 35, 0);
        assertEquals("09:05", field(editor, R.id.start_time_edit));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);

        JSONObject created = tasks().getJSONObject(0);
        assertEquals("Review", created.getString("task_name"));
        assertEquals(audit, created.getString("project_id"));
        // task_start is stored in seconds, so the expected milliseconds are divided by 1000.
        assertEquals(new GregorianCalendar(2026, 2, 5, 9, 5).getTimeInMillis() / 1000, created.getLong("task_start"));
        // 9:05 to 10:35 is 90 minutes, and 90 minutes at 60 an hour is 90.0.
        assertEquals(90, created.getInt("task_total_minutes"));
        assertEquals(90.0, created.getDouble("task_total_money"), 0);

        HomeActivity home = next(editor, HomeActivity.class);
        ListView list = page(home, R.id.task_view_pager, 0).getView().findViewById(R.id.task_list);
        // A task row reads name|money|project|duration|date.
        assertEquals("[Review|$90.00|Audit|01:30|Mar 05, 2026]", rows(list).toString());

        tap(list, 0);
        NewTaskActivity edit = loaded(next(home, NewTaskActivity.class), 2);
        // Reopened, the editor shows the date as day, month name and year. The rate now has two
        // decimals, unlike the 60.0 shown when the project was picked.
        assertEquals("05. Mar 2026", field(edit, R.id.start_date_edit));
        assertEquals("10:35", field(edit, R.id.end_time_edit));
        assertEquals("60.00", field(edit, R.id.task_hour_rate_edit));
        ((EditText) edit.findViewById(R.id.task_name_edit)).setText("Code review");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        // One task with the original id shows that the save updated the task rather than adding a
        // second one.
        assertEquals(1, tasks().length());
        assertEquals(created.getString("id"), tasks().getJSONObject(0).getString("id"));
        assertEquals("Code review", tasks().getJSONObject(0).getString("task_name"));

        // Takes the intent left by the edit save before the delete, so the saves' intents do not
        // linger.
        shadowOf(edit).getNextStartedActivity();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The delete finishes the editor, so the wait is on isFinishing rather than on a started
        // activity.
        waitUntil(edit::isFinishing);
        assertEquals(0, tasks().length());
    }

    @Test
    public void anEmptyNameAndEndTimeAreRefused() throws Exception {
        createProject("Website", 1, "40");
        NewTaskActivity editor = loaded(Robolectric.buildActivity(NewTaskActivity.class).setup().get(), 1);
        // An untouched form flags both the name and the end time in one save, so validation checks
        // both fields before refusing.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("Task name required", ((EditText) editor.findViewById(R.id.task_name_edit)).getError().toString());
        assertEquals("End Time required", ((EditText) editor.findViewById(R.id.end_time_edit)).getError().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(0, tasks().length());
    }

    @Test
    public void thePlusBesideTheProjectCreatesOneInADialog() throws Exception {
        createProject("Website", 1, "40");
        NewTaskActivity editor = loaded(Robolectric.buildActivity(NewTaskActivity.class).setup().get(), 1);
        // The plus opens a "New Project" dialog whose client spinner loads asynchronously, hence
        // the two waits.
        editor.findViewById(R.id.add_project_action).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "New Project".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner clients = dialog.getCustomView().findViewById(R.id.client_spinner);
        waitUntil(() -> clients.getAdapter() != null);
        assertEquals(3, clients.getAdapter().getCount());
        // Position 2 is stored as client_id 3, the id one higher than the position.
        clients.setSelection(2);
        ((EditText) dialog.getCustomView().findViewById(R.id.project_name_edit)).setText("Support");
        ((EditText) dialog.getCustomView().findViewById(R.id.project_hour_rate_edit)).setText("30");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Spinner projects = editor.findViewById(R.id.project_spinner);
        // The created project joins the editor's spinner and is selected. It sits at position 1
        // after the one existing project.
        waitUntil(() -> projects.getSelectedItemPosition() == 1);
        assertEquals(2, projects.getAdapter().getCount());
        JSONArray saved = api("GET", "project/get").getJSONArray("data");
        // The server lists projects in the order they were made, so the dialog's project is at
        // index 1.
        assertEquals("Support", saved.getJSONObject(1).getString("project_name"));
        assertEquals(3, saved.getJSONObject(1).getInt("client_id"));
    }
}
