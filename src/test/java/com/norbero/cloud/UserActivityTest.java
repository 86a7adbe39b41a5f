package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.norbero.net.WebCloudClient;
import com.norbero.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.Cloud;

/**
 * The account's e-mail and password, opened from the drawer header.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    @Test
    public void changesTheMailAndThePassword() throws Exception {
        Cloud.Account anna = Stage.begin();
        Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        Stage.login();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        TextView mail = activity.findViewById(R.id.editTextUserMail);
        Stage.waitFor("the mail", () -> Stage.USER.equals(mail.getText().toString()));

        // Another account's mail is refused.
        mail.setText("bob@example.org");
        activity.updateUser(null);
        Stage.waitFor("the refusal", () -> activity.getString(R.string.mail_already_exists).equals(ShadowToast.getTextOfLatestToast()));

        mail.setText("anna@example.net");
        ((TextView) activity.findViewById(R.id.editTextUserPassword)).setText("secret3");
        ((TextView) activity.findViewById(R.id.editTextUserConfirmPassword)).setText("secret3");
        activity.updateUser(null);
        Stage.waitFor("the screen to close", activity::isFinishing);
        assertEquals("anna@example.net", anna.mail);
        assertEquals("secret3", anna.password);
    }

    @Test
    public void withoutASessionThereIsNoMail() throws Exception {
        Stage.begin();
        assertNull(new WebCloudClient(Stage.app()).cloudGetUserInfo());
    }
}
