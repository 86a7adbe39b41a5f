/*
 * Tests the account screen, which loads the logged-in user's mail from the cloud and sends changes
 * to the mail and password back to it. setUp starts the stage and logs in; open() builds the
 * activity and waits until the mail field shows Stage.USER, so a test edits the fields only after
 * the load has filled them. update() fills all three fields and calls updateUser directly; success
 * closes the screen, and a failure is detected through the connection-error toast.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.norbero.net.WebCloudClient;
import com.norbero.testing.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.Cloud;

/**
 * The account's e-mail and password, opened from the drawer header.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * The logged-in account, whose mail and password the test reads after a successful update.
     */
    private Cloud.Account anna;

    @Before
    public void setUp() throws Exception {
        anna = Stage.begin();
        Stage.login();
    }

    /** The screen, once it shows the account's mail. */
    private static ActivityController<UserActivity> open() {
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        TextView mail = controller.get().findViewById(R.id.editTextUserMail);
        // The account's mail equals Stage.USER, so this text marks the end of the load.
        Stage.waitFor("the mail", () -> Stage.USER.equals(mail.getText().toString()));
        return controller;
    }

    /** Sends a new mail and the password secret3. */
    private static void update(UserActivity activity) {
        ((TextView) activity.findViewById(R.id.editTextUserMail)).setText("anna@example.net");
        ((TextView) activity.findViewById(R.id.editTextUserPassword)).setText("secret3");
        ((TextView) activity.findViewById(R.id.editTextUserConfirmPassword)).setText("secret3");
        // Called directly with null instead of through a button click.
        activity.updateUser(null);
    }

    private static void waitForTheError(UserActivity activity) {
        Stage.waitFor("the error", () -> activity.getString(R.string.toast_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changesTheMailAndThePassword() throws Exception {
        // A second account whose mail the test then tries to take.
        Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        UserActivity activity = open().get();
        TextView mail = activity.findViewById(R.id.editTextUserMail);

        // Another account's mail is refused.
        mail.setText("bob@example.org");
        activity.updateUser(null);
        // The refused mail must not close the screen, so the same activity is then used for the
        // valid update.
        Stage.waitFor("the refusal", () -> activity.getString(R.string.mail_already_exists).equals(ShadowToast.getTextOfLatestToast()));

        update(activity);
        Stage.waitFor("the screen to close", activity::isFinishing);
        assertEquals("anna@example.net", anna.mail);
        assertEquals("secret3", anna.password);
    }

    @Test
    public void withoutASessionThereIsNoMail() throws Exception {
        assertNull(new WebCloudClient(Stage.app()).cloudGetUserInfo());
    }

    @Test
    public void aFailedUpdateShowsTheOldMailAndEmptiesThePasswordsOnTheMainThread() throws Exception {
        UserActivity activity = open().get();
        // Collects every thread that changes any of the three fields; the set must hold only the
        // test's main thread, so the failure handling must write the fields on that thread.
        Set<Thread> writers = ConcurrentHashMap.newKeySet();
        for (int id : new int[] {R.id.editTextUserMail, R.id.editTextUserPassword, R.id.editTextUserConfirmPassword})
            ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { writers.add(Thread.currentThread()); }
                public void afterTextChanged(Editable s) { }
            });
        // With the cloud stopped, the update fails.
        Cloud.stop();
        update(activity);
        waitForTheError(activity);
        assertEquals(Collections.singleton(Thread.currentThread()), writers);
        // After the failure the mail field shows the loaded mail again and both password fields
        // are empty.
        assertEquals(Stage.USER, ((TextView) activity.findViewById(R.id.editTextUserMail)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.editTextUserPassword)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.editTextUserConfirmPassword)).getText().toString());
    }

    @Test
    public void anAnswerAfterTheScreenClosedIsHarmless() throws Exception {
        ActivityController<UserActivity> controller = open();
        Cloud.stop();
        update(controller.get());
        // The screen is destroyed before the failed answer arrives; the late answer must still end
        // in its toast.
        controller.pause().stop().destroy();
        waitForTheError(controller.get());
    }
}
