/*
 * Drives the sign-in screen under Robolectric against one server shared by the class. Each test
 * builds the home screen while signed out and follows it to the login screen. It then fills the
 * email and password fields and presses the button, and checks the field error, the toast, or the
 * values written to the "User" preferences.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.next;
import static com.nordano.smarttimesheet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.nordano.smarttimesheet.main.HomeActivity;
import com.nordano.smarttimesheet.main.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startCleanServer();
    }

    /**
     * Builds the home screen with no signed-in user and returns the login screen that home started
     * next.
     */
    private LoginActivity signedOutStart() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return next(home, LoginActivity.class);
    }

    /**
     * Clicking the button runs the login screen's own validation and request, just as a user's tap
     * would.
     */
    private void fill(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void signedOutHomeOpensLoginWhichRefusesAnEmptyEmail() {
        LoginActivity login = signedOutStart();
        fill(login, "", "secret");
        assertEquals("Email required", ((EditText) login.findViewById(R.id.login_email_edit)).getError().toString());
        // A refused form must start no activity, so the screen stays on login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void seededUserSignsInAndLandsOnHome() throws Exception {
        LoginActivity login = signedOutStart();
        fill(login, TestSupport.EMAIL, TestSupport.PASSWORD);
        // The sign-in answer arrives asynchronously, so the test waits for the login screen to
        // finish before it reads the preferences it writes.
        waitUntil(login::isFinishing);

        // The "User" preferences are where a successful sign-in stores the server's user record,
        // including api_key and currency.
        SharedPreferences user = login.getSharedPreferences("User", 0);
        assertEquals(1, user.getInt("logged_in", 0));
        assertEquals(1, user.getInt("id", 0));
        assertEquals(TestSupport.API_KEY, user.getString("api_key", null));
        assertEquals("$", user.getString("currency", null));
        assertEquals("Reed", user.getString("lastname", null));
        assertEquals("LS1 4AB", user.getString("postcode", null));
        assertNotNull(next(login, HomeActivity.class));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() throws Exception {
        LoginActivity login = signedOutStart();
        fill(login, TestSupport.EMAIL, "wrong");
        // The refusal arrives asynchronously as a toast, so the test waits until one exists before
        // comparing its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        // logged_in stays at 0, the default passed to getInt, because a refused sign-in writes
        // nothing.
        assertEquals(0, login.getSharedPreferences("User", 0).getInt("logged_in", 0));
    }
}
