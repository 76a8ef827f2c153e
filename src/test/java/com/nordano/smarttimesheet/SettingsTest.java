/*
 * Covers the settings screen. Before each test a clean server is started, a user signed in and the
 * screen built. Each change goes through edit, which opens a row's dialog, types into its fields
 * and confirms. The test then waits for the row's text to change and checks the server, by signing
 * in again through the API, and the "User" preferences. The currency test also builds a home
 * screen to see the new symbol on its totals, and the log-out test checks that home then sends the
 * user to sign in.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.api;
import static com.nordano.smarttimesheet.TestSupport.next;
import static com.nordano.smarttimesheet.TestSupport.page;
import static com.nordano.smarttimesheet.TestSupport.text;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.LoginActivity;
import com.nordano.smarttimesheet.main.SettingsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are replaced before every test; screen is the settings window's decor view used
     * for text lookups.
     */
    private SettingsActivity settings;
    private View screen;

    @Before
    public void settingsOpen() throws Exception {
        TestSupport.startCleanServer();
        TestSupport.signIn();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen = settings.getWindow().getDecorView();
    }

    /**
     * Opens the dialog of the settings row, types the values into its fields and presses OK.
     */
    private View edit(int row, int[] fields, String... values) {
        settings.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.getCustomView().findViewById(fields[i])).setText(values[i]);
        }
        // The custom view is kept before the positive click, so callers can still read what the
        // dialog showed, such as the currency preview, after it closes.
        View custom = dialog.getCustomView();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return custom;
    }

    /**
     * A fresh login through the API returns the user record as the server holds it now, which is
     * how these tests read saved values back.
     */
    private static JSONObject storedUser() throws Exception {
        return api("POST", "user/login", "email", TestSupport.EMAIL, "password", TestSupport.PASSWORD).getJSONObject("data");
    }

    @Test
    public void currencyIsPreviewedSavedAndShownOnTheTotals() throws Exception {
        assertEquals("$", text(screen, R.id.settings_currency_text));
        View dialog = edit(R.id.settings_currency_layout, new int[]{R.id.setting_one_edit}, "€");
        // The dialog previews the typed symbol by formatting 100 with it.
        assertEquals("€100.00", text(dialog, R.id.currency_format_example));
        waitUntil(() -> text(screen, R.id.settings_currency_text).equals("€"));
        assertEquals("€", storedUser().getString("currency"));
        // The new currency reaches both the server and the local preferences, which other screens
        // read.
        assertEquals("€", settings.getSharedPreferences("User", 0).getString("currency", null));

        // With tab 2 the home screen opens on the tasks pager. The user has no tasks or projects,
        // so both totals show zero in the new symbol.
        HomeActivity.currentTab = 2;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("€0.00", text(page(home, R.id.task_view_pager, 0).getView(), R.id.task_total_billing_text));
        home.findViewById(R.id.home_projects_button).performClick();
        assertEquals("€0.00", text(page(home, R.id.project_view_pager, 0).getView(), R.id.project_total_billing_text));
    }

    @Test
    public void aRefusedCurrencyKeepsTheOldOneAndShowsTheServersMessage() throws Exception {
        // A blank currency is refused. The toast shows the server's message, and both the row and
        // the preferences keep $.
        edit(R.id.settings_currency_layout, new int[]{R.id.setting_one_edit}, " ");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Currency required", ShadowToast.getTextOfLatestToast());
        assertEquals("$", text(screen, R.id.settings_currency_text));
        assertEquals("$", settings.getSharedPreferences("User", 0).getString("currency", null));
    }

    @Test
    public void nameAndAddressAreSavedForTheNextSignIn() throws Exception {
        assertEquals("Dana Reed", text(screen, R.id.settings_name_text));
        assertEquals("12 High Street, Flat 3, Leeds, West Yorkshire, LS1 4AB, United Kingdom", text(screen, R.id.settings_address_text));

        // The parentheses and percent sign check that such characters are saved and shown
        // unchanged.
        edit(R.id.settings_name_layout, new int[]{R.id.setting_firstname_edit, R.id.setting_lastname_edit}, "Sam", "Lee (100%)");
        waitUntil(() -> text(screen, R.id.settings_name_text).equals("Sam Lee (100%)"));
        // A newly built settings screen shows the saved name, so the change is not held only by
        // the open screen.
        View reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("Sam Lee (100%)", text(reopened, R.id.settings_name_text));
        edit(R.id.settings_address_layout, new int[]{R.id.setting_address1_edit, R.id.setting_address2_edit,
                R.id.setting_city_edit, R.id.setting_state_edit, R.id.setting_postcode_edit, R.id.setting_country_edit},
                "1 Quay", "Unit 2", "Hull", "East Riding", "HU1 1AA", "UK");
        waitUntil(() -> text(screen, R.id.settings_address_text).startsWith("1 Quay"));
        // The address parts are joined with a comma and a space, in the order of the dialog's
        // fields.
        assertEquals("1 Quay, Unit 2, Hull, East Riding, HU1 1AA, UK", text(screen, R.id.settings_address_text));

        JSONObject user = storedUser();
        assertEquals("Sam", user.getString("firstname"));
        assertEquals("Lee (100%)", user.getString("lastname"));
        assertEquals("Hull", user.getString("city"));
        assertEquals("East Riding", user.getString("state"));
        assertEquals("Hull", settings.getSharedPreferences("User", 0).getString("city", null));

        // A name dialog that is cancelled leaves the next address save an address save.
        settings.findViewById(R.id.settings_name_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // An empty second address line is left out of the joined text rather than leaving an empty
        // part between commas.
        edit(R.id.settings_address_layout, new int[]{R.id.setting_address1_edit, R.id.setting_address2_edit,
                R.id.setting_city_edit, R.id.setting_state_edit, R.id.setting_postcode_edit, R.id.setting_country_edit},
                "9 Mill Lane", "", "York", "North Yorkshire", "YO1 7HH", "UK");
        waitUntil(() -> text(screen, R.id.settings_address_text).startsWith("9 Mill"));
        assertEquals("9 Mill Lane, York, North Yorkshire, YO1 7HH, UK", text(screen, R.id.settings_address_text));
        // firstname still holds the earlier value, so neither the cancelled name dialog nor the
        // address save changed the name.
        assertEquals("Sam", storedUser().getString("firstname"));
    }

    @Test
    public void logOutClearsTheUserAndHomeAsksToSignIn() {
        // Logging out removes api_key from the preferences and opens login. A home screen built
        // afterwards also goes to login.
        settings.findViewById(R.id.settings_logout_button).performClick();
        assertFalse(settings.getSharedPreferences("User", 0).contains("api_key"));
        next(settings, LoginActivity.class);
        next(Robolectric.buildActivity(HomeActivity.class).setup().get(), LoginActivity.class);
    }
}
