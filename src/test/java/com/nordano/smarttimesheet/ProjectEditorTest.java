/*
 * Exercises the project editor from creation to deletion, checking both the screens and the
 * server's project and task endpoints called directly. Before each test a clean server is started
 * and a user signed in. loaded waits for the client spinner to fill, and save types a name and
 * rate and then fires the save menu item. The main test chains these steps: create, see the row on
 * home, open details, edit, then delete. Each step depends on the state left by the one before it.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.api;
import static com.nordano.smarttimesheet.TestSupport.createTask;
import static com.nordano.smarttimesheet.TestSupport.next;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.rows;
import static com.nordano.smarttimesheet.TestSupport.tap;
import static com.nordano.smarttimesheet.TestSupport.today;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.NewProjectActivity;
import com.nordano.smarttimesheet.main.ProjectDetailsActivity;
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

@RunWith(RobolectricTestRunner.class)
public class ProjectEditorTest {
    /**
     * The server restarts before every test, not once per class, because both tests count projects
     * on the server starting from none.
     */
    @Before
    public void signedIn() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
    }

    /**
     * The client list loads asynchronously. The spinner must hold its 3 entries before a test sets
     * or reads a selection, so both the new and the edit screens are passed through here.
     */
    private static NewProjectActivity loaded(NewProjectActivity editor) throws InterruptedException {
        Spinner clients = editor.findViewById(R.id.client_spinner);
        waitUntil(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 3);
        return editor;
    }

    private static void save(NewProjectActivity editor, String name, String rate) {
        ((EditText) editor.findViewById(R.id.project_name_edit)).setText(name);
        ((EditText) editor.findViewById(R.id.project_hour_rate_edit)).setText(rate);
        // The menu item is handed straight to onOptionsItemSelected as a fake, so no options menu
        // has to be inflated.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    @Test
    public void createEditAndDeleteAProject() throws Exception {
        NewProjectActivity editor = loaded(Robolectric.buildActivity(NewProjectActivity.class).setup().get());
        ((Spinner) editor.findViewById(R.id.client_spinner)).setSelection(1);
        save(editor, "Mobile app", "50");
        // The save completes asynchronously. The intent is only peeked here, so next can still
        // take it below.
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        JSONObject created = api("GET", "project/get").getJSONArray("data").getJSONObject(0);
        assertEquals("Mobile app", created.getString("project_name"));
        // Spinner position 1 was selected and the server stored client_id 2, so a position maps to
        // the id one higher.
        assertEquals(2, created.getInt("client_id"));
        assertEquals(50.0, created.getDouble("project_hour_rate"), 0);

        HomeActivity home = next(editor, HomeActivity.class);
        // Page 0 of the project pager is the list of all projects. A row reads
        // name|billing|client|time, and a project with no tasks shows $0.00 and 00:00.
        ListView projects = page(home, R.id.project_view_pager, 0).getView().findViewById(R.id.project_list);
        assertEquals("[Mobile app|$0.00|Globex|00:00]", rows(projects).toString());

        tap(projects, 0);
        ProjectDetailsActivity details = next(home, ProjectDetailsActivity.class);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // Editing goes through the details screen's edit item into the same editor class. This
        // instance loads its clients again, so loaded waits once more.
        NewProjectActivity edit = loaded(next(details, NewProjectActivity.class));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.client_spinner)).getSelectedItemPosition());
        // The stored rate comes back formatted with two decimals, so 50 shows as 50.00.
        assertEquals("50.00", ((EditText) edit.findViewById(R.id.project_hour_rate_edit)).getText().toString());
        save(edit, "Mobile apps", "55");
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        JSONArray edited = api("GET", "project/get").getJSONArray("data");
        // A single project with the original id shows that the save updated the project rather
        // than adding a second one.
        assertEquals(1, edited.length());
        assertEquals(created.getString("id"), edited.getJSONObject(0).getString("id"));
        assertEquals("Mobile apps", edited.getJSONObject(0).getString("project_name"));

        // A task is attached before the delete, so the final check shows that deleting the project
        // also removes its tasks on the server.
        createTask(created.getString("id"), "Design", "55", today(9, 0), today(10, 0));
        // Takes the intent left by the edit save, so the next peek only sees the one started by
        // the delete.
        shadowOf(edit).getNextStartedActivity();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(0, api("GET", "project/get").getJSONArray("data").length());
        assertEquals(0, api("GET", "task/get").getJSONObject("data").getJSONArray("tasks").length());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        NewProjectActivity editor = loaded(Robolectric.buildActivity(NewProjectActivity.class).setup().get());
        // A name made only of a space is refused just as an empty one is.
        save(editor, " ", "50");
        assertEquals("Project name required", ((EditText) editor.findViewById(R.id.project_name_edit)).getError().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The refused save sent nothing, so the server still holds no projects.
        assertEquals(0, api("GET", "project/get").getJSONArray("data").length());
    }
}
