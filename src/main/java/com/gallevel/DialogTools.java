/*
 * Builds and shows alert dialogs in the app's alert theme for an activity. There is a plain error
 * whose OK button only dismisses it, errors with caller-supplied buttons, and a titled message.
 * Before showing, each dialog is tied to the activity's lifecycle through setLifecycleObserver.
 * show is skipped when the activity is already finishing, so callers on background-to-UI hops can
 * call these at any time.
 */
package com.gallevel;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class DialogTools {
    public static void showError(final AppCompatActivity activity, String message, boolean cancelable) {
        // The OK button only dismisses; callers that need an action use the overloads with
        // listeners.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setCancelable(cancelable).setTitle("Error").setMessage(message).setPositiveButton("OK", (dialog1, which) -> {
            dialog1.dismiss();
        }).create();
        setLifecycleObserver(dialog, activity);
        // A finishing activity gets no new window. The observer is still attached and is released
        // when the activity is destroyed.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Two-button error with caller labels and listeners. AlertDialog dismisses the dialog after
     * either listener runs, so listeners need not dismiss it.
     */
    public static void showError(final AppCompatActivity activity, String message, String txtPositive, DialogInterface.OnClickListener positiveListener, String txtNegative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setCancelable(cancelable).setTitle("Error").setMessage(message).setPositiveButton(txtPositive, positiveListener).setNegativeButton(txtNegative, negativeListener).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showError(final AppCompatActivity activity, String message, String txtPositive, DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setCancelable(cancelable).setTitle("Error").setMessage(message).setPositiveButton(txtPositive, positiveListener).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same as the one-button error, but the caller supplies the title instead of "Error".
     */
    public static void showMessage(final AppCompatActivity activity, String message, String title, String txtPositive, DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setCancelable(cancelable).setTitle(title).setMessage(message).setPositiveButton(txtPositive, positiveListener).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    // Dismisses the dialog when the owner is destroyed, and stops observing once the dialog is dismissed.
    private static void setLifecycleObserver(final Dialog dialog, final LifecycleOwner activity) {
        LifecycleObserver obj = new GenericLifecycleObserver() {
            @Override
            public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
                // Destroy only dismisses a dialog still on screen; any other lifecycle event is
                // ignored.
                if (event == Lifecycle.Event.ON_DESTROY && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        activity.getLifecycle().addObserver(obj);
        // This replaces any dismiss listener set earlier on the dialog. Removing the observer here
        // stops the activity's lifecycle from holding the dismissed dialog.
        dialog.setOnDismissListener((dialog1) -> {
            activity.getLifecycle().removeObserver(obj);
        });
    }
}
