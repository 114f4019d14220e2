package com.gallevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stub server, then the app from its launcher SplashScreen, printing what the
 * screen shows. With -Dusername=... -Dpassword=... it signs in on the form and goes on to the main
 * screen, or shows the form again with the error. Not one of the tests: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.startServer();
        Host.bindServices();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print(splash);
        if (System.getProperty("username") != null) {
            splash.mUsername.setText(System.getProperty("username"));
            splash.mPassword.setText(System.getProperty("password", ""));
            splash.findViewById(R.id.btnLogin).performClick();
            // Signed in, the main screen; refused, the form again with the error dialog.
            Host.idle(() -> shadowOf(Host.app()).peekNextStartedActivity() != null
                    || splash.mLoginForm.getVisibility() == View.VISIBLE);
            print(shadowOf(Host.app()).peekNextStartedActivity() != null ? Host.follow(MainActivity.class) : splash);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof Spinner) {
            System.out.println(indent + "Spinner: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
