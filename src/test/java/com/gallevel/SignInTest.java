/*
 * Tests sign-in and account screens against the local server. setUp starts the server and binds
 * the services before each test, and signInForm builds SplashScreen and fills its visible form.
 * The tests then follow, through Host, the activities each click starts. They check what the
 * server returned and what shared preferences kept: the main screen's service, country and server
 * spinners, error dialogs for bad credentials and an unreachable server, logout back to a filled
 * form, password changes both ways, and update and message dialogs shown once per version.
 */
package com.gallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.bindServices();
    }

    /**
     * Text of the dialog's standard message view; a dialog without that view throws
     * NullPointerException.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private SplashScreen signInForm(String username, String password) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Must be visible, as Robolectric gives each test fresh preferences and no sign-in has
        // been saved.
        assertEquals(View.VISIBLE, splash.mLoginForm.getVisibility());
        splash.mUsername.setText(username);
        splash.mPassword.setText(password);
        return splash;
    }

    @Test
    public void signInFillsTheMainScreenAndRemembersTheChoice() throws Exception {
        signInForm("demo", "demo1234").findViewById(R.id.btnLogin).performClick();
        MainActivity main = Host.follow(MainActivity.class);
        // StaticContext.User holds the server's user record after sign-in.
        assertEquals("2026-03-21 00:00:00", StaticContext.User.getString("ExpiryDate"));
        // After a successful sign-in the password is saved under _PASSWORD as well.
        assertEquals("demo1234", SharedPreferenceHelper.getSharedPreferenceString(main, "_PASSWORD", ""));
        assertEquals(6, main.mServicesSpinner.getCount());
        Host.choose(main.mServicesSpinner, "OpenVPN");
        // Country and server lists fill after the selection is handled, so their counts are
        // awaited rather than asserted at once.
        Host.idle(() -> main.mCountriesSpinner.getCount() == 2);
        assertEquals("United States", main.mCountriesSpinner.getItemAtPosition(0));
        Host.choose(main.mCountriesSpinner, "Canada");
        Host.idle(() -> main.mServersSpinner.getCount() == 1);
        assertEquals("Toronto", main.mServersSpinner.getItemAtPosition(0));
        // White on the dark blue screen; the drop-down list keeps its dark text.
        SpinnerAdapter servers = main.mServersSpinner.getAdapter();
        // getView gives the closed spinner's text and getDropDownView a row of the open list.
        TextView chosen = (TextView) servers.getView(0, null, main.mServersSpinner);
        TextView listed = (TextView) servers.getDropDownView(0, null, main.mServersSpinner);
        assertEquals(Color.WHITE, chosen.getCurrentTextColor());
        assertNotEquals(Color.WHITE, listed.getCurrentTextColor());
        // The chosen country is saved as its code, ca for Canada.
        assertEquals("ca", SharedPreferenceHelper.getSelectedCountry(main));

        // A fresh main screen restores the service chosen last.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("OpenVPN", again.mServicesSpinner.getSelectedItem());
    }

    @Test
    public void wrongPasswordAndNoServerEndInErrors() throws Exception {
        // With a wrong password the server refuses and the form stays visible.
        SplashScreen splash = signInForm("demo", "wrong");
        splash.findViewById(R.id.btnLogin).performClick();
        Host.idle(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Invalid Credentials.", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, splash.mLoginForm.getVisibility());

        // Clears the first dialog so the next wait sees only the new one.
        ShadowDialog.reset();
        // Points requests at loopback port 1, which is expected to have no listener.
        HttpService.ServerUrl = "http://127.0.0.1:1/";
        splash.findViewById(R.id.btnLogin).performClick();
        Host.idle(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unable to connect to the server", message(ShadowDialog.getLatestDialog()));
        // Neither failed attempt started an activity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedSignInSignsInAtOnceAndLogoutShowsTheForm() throws Exception {
        // Signs in with saved credentials, so the splash skips its form.
        MainActivity main = Host.signIn();
        main.mMenuImage.performClick();
        // Clicks the menu entry at position 1, which this test expects to sign out.
        main.mMenu.getMenuListView().performItemClick(null, 1, 1);
        SplashScreen splash = Host.follow(SplashScreen.class);
        assertEquals(View.VISIBLE, splash.mLoginForm.getVisibility());
        assertEquals("demo", splash.mUsername.getText().toString());
        assertEquals("demo1234", splash.mPassword.getText().toString());
        // Logout leaves the form filled but clears the saved PASSWORD, so the next launch does not
        // sign in by itself.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(splash, "PASSWORD", ""));
    }

    @Test
    public void changePasswordAgainstTheServer() throws Exception {
        // Uses its own account because the rounds change its password, and the last round sets it
        // back.
        Host.signIn("guest", "guest1234");
        // Each row is current password, new password and expected dialog text; a wrong current
        // password must be refused first.
        for (String[] change : new String[][]{{"wrong", "x", "Invalid Credentials."},
                {"guest1234", "guest5678", "Your new password has been set"},
                {"guest5678", "guest1234", "Your new password has been set"}}) {
            // Resets dialogs so each wait matches this round's dialog.
            ShadowDialog.reset();
            ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            ((TextView) activity.findViewById(R.id.txtCurrentPassword)).setText(change[0]);
            ((TextView) activity.findViewById(R.id.txtNewPassword)).setText(change[1]);
            activity.findViewById(R.id.btnChPasswd).performClick();
            Host.idle(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(change[2], message(ShadowDialog.getLatestDialog()));
            // Only rows with the right current password change it; for those the saved password
            // and a login with the new one are checked.
            if (change[0].startsWith("guest")) {
                assertEquals(change[1], SharedPreferenceHelper.getSharedPreferenceString(activity, "PASSWORD", ""));
                // Logs in over HTTP with the new password, so the server must have taken it.
                okhttp3.Response login = HttpService.getHttpClientClearText()
                        .newCall(HttpService.getLoginRequest("guest", change[1])).execute();
                assertEquals(200, login.code());
            }
        }
    }

    @Test
    public void updateNoticeAndServerMessageOncePerVersion() throws Exception {
        Host.signIn();
        // Raises the app and message versions in the settings so that both notices are due.
        StaticContext.Settings.put("AppVersion", "122").put("MessageVersion", "100");
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Update notice first, then the server message.
        assertEquals(2, dialogs.size());
        assertEquals("Please update your application to the latest version", message(dialogs.get(0)));
        assertEquals("New servers have been added in Canada.", message(dialogs.get(1)));
        ((AlertDialog) dialogs.get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://gallevel.example/news", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // At 121 no update notice appears, and the version 100 message was already shown, so a new
        // main screen shows no dialog.
        StaticContext.Settings.put("AppVersion", "121");
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
