/*
 * Drives the password recovery screen the way a user reaches it, from the login form's forgot
 * button, and checks the reply for an unknown and then a known mail address.
 */
package com.norbero.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.norbero.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Password recovery, asked from the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryActivityTest {
    @Test
    public void aKnownMailIsSentTheResetAnUnknownOneIsRefused() throws Exception {
        Stage.begin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonLoginForgot).performClick();
        // The recovery screen is built from the intent the login screen tried to start, so it gets
        // the same extras a real tap would give it.
        PasswordRecoveryActivity activity = Robolectric.buildActivity(PasswordRecoveryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView mail = activity.findViewById(R.id.editTextRecoveryMail);

        mail.setText("nobody@example.org");
        // The click handler is called directly; null stands in for the clicked view.
        activity.passwordRecovery(null);
        // An unknown mail gets the not-found dialog, and its neutral button only dismisses it,
        // leaving the form open for another try.
        Stage.dialog(activity.getString(R.string.password_recovery_user_not_found)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Stage.USER is the account Stage.begin set up, so this time the cloud finds the mail.
        mail.setText(Stage.USER);
        activity.passwordRecovery(null);
        Stage.dialog(activity.getString(R.string.password_recovery_ok)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes only after the positive button of the success dialog is clicked.
        Stage.waitFor("the screen to close", activity::isFinishing);
    }
}
