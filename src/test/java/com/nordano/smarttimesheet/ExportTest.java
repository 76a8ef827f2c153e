/*
 * Robolectric tests of the spreadsheet export from HomeActivity's menu. Before each test, the
 * setup starts a fresh server and signs in. It creates two projects with a 90-minute and a
 * 30-minute task, makes the Downloads folder, forces the Tasks section and pages to its first tab.
 * The tests cover three cases: without premium, the export offers a purchase that fails; with
 * premium, the Tasks and Projects exports are written and opened; and when a folder stands where
 * each file should go, an error toast shows and nothing opens. The After step resets the static
 * isPremium so it cannot leak into the next test.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.createProject;
import static com.nordano.smarttimesheet.TestSupport.createTask;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.today;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private File downloads;
    private HomeActivity home;
    private File exported;

    @Before
    public void tasksShown() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
        // createProject returns the id that createTask takes.
        String website = createProject("Website", 1, "40");
        String audit = createProject("Audit", 2, "60");
        // Design runs 90 minutes at 40 (60.00) and Review 30 minutes at 60 (30.00); the sheet
        // assertions below expect these totals.
        createTask(website, "Design", "40", today(9, 0), today(10, 30));
        createTask(audit, "Review", "60", today(11, 0), today(11, 30));
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Set before the activity is built, so onCreate opens Tasks whatever an earlier test left.
        HomeActivity.currentTab = 2;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Position 0 of the task pager is the ALL tab.
        page(home, R.id.task_view_pager, 0);
    }

    /**
     * Exports from the shown tab and reads back the sheet that the viewer is asked to open.
     */
    private Sheet export() throws Exception {
        // The export finishes asynchronously, so the test polls until a viewer intent is started.
        shadowOf(home).clickMenuItem(R.id.action_export);
        AtomicReference<Intent> view = new AtomicReference<>();
        waitUntil(() -> {
            view.set(shadowOf(home).getNextStartedActivity());
            return view.get() != null;
        });
        assertEquals(Intent.ACTION_VIEW, view.get().getAction());
        assertEquals("application/vnd.ms-excel", view.get().getType());
        // The file is read from the path in the intent's data, which is the file handed to the
        // viewer.
        exported = new File(view.get().getData().getPath());
        return Workbook.getWorkbook(exported).getSheet(0);
    }

    @Test
    public void withoutPremiumExportOffersPremiumWhichCannotBeBought() {
        // isPremium is false here, so the click opens the premium dialog instead of exporting.
        shadowOf(home).clickMenuItem(R.id.action_export);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Premium", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The purchase fails in this environment, so the toast shows and no task file is written.
        assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
        assertFalse(HomeActivity.isPremium);
        assertFalse(new File(downloads, "Tasks.xls").exists());
    }

    @Test
    public void withPremiumTheTasksAndProjectsTabsExport() throws Exception {
        HomeActivity.isPremium = true;
        Sheet tasks = export();
        assertEquals(new File(downloads, "Tasks.xls"), exported);
        // One header row plus the two tasks.
        assertEquals(3, tasks.getRows());
        assertEquals("Total($)", tasks.getCell(7, 0).getContents());
        assertEquals("Design", tasks.getCell(0, 1).getContents());
        assertEquals("Website", tasks.getCell(1, 1).getContents());
        // 90 minutes is written as "01:30:00".
        assertEquals("01:30:00", tasks.getCell(6, 1).getContents());
        assertEquals("60.00", tasks.getCell(7, 1).getContents());
        assertEquals("Review", tasks.getCell(0, 2).getContents());
        assertEquals("30.00", tasks.getCell(7, 2).getContents());

        home.findViewById(R.id.home_projects_button).performClick();
        page(home, R.id.project_view_pager, 1);
        Sheet projects = export();
        // The project file name includes today's full month name and year, in the pattern
        // "MMMMyyyy".
        assertEquals("Projects_" + new SimpleDateFormat("MMMMyyyy").format(new Date()) + ".xls", exported.getName());
        assertEquals(3, projects.getRows());
        // The row order of the projects is not fixed, so this finds Website in row 1 or 2; 3 -
        // website then picks the other row.
        int website = projects.getCell(0, 1).getContents().equals("Website") ? 1 : 2;
        assertEquals("Acme Ltd", projects.getCell(1, website).getContents());
        assertEquals("40.00", projects.getCell(2, website).getContents());
        assertEquals("01:30:00", projects.getCell(3, website).getContents());
        assertEquals("60.00", projects.getCell(4, website).getContents());
        assertEquals("30.00", projects.getCell(4, 3 - website).getContents());
    }

    @Test
    public void anExportThatCannotBeWrittenShowsTheErrorAndOpensNothing() throws Exception {
        HomeActivity.isPremium = true;
        // Folders stand where the files would go, so neither file can be written.
        new File(downloads, "Tasks.xls").mkdir();
        new File(downloads, "Projects_" + new SimpleDateFormat("MMMMyyyy").format(new Date()) + ".xls").mkdir();
        String error = "Something went wrong. Please try again or contact support.";
        shadowOf(home).clickMenuItem(R.id.action_export);
        // The failure is reported asynchronously, so the test waits for the toast.
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so the second wait can't be met by the first toast.
        ShadowToast.reset();
        home.findViewById(R.id.home_projects_button).performClick();
        page(home, R.id.project_view_pager, 1);
        shadowOf(home).clickMenuItem(R.id.action_export);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failed export starts no viewer.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @After
    public void unpaid() {
        // isPremium is static and would otherwise carry into the next test.
        HomeActivity.isPremium = false;
    }
}
