/*
 * Registers a new account from the login form against a cloud service kept in memory, then reads
 * the stored account back to check it. form() opens the login screen, follows the register button
 * to the form and fills in name, surname, mail and two matching passwords; each test then works
 * only on the checkboxes and the dialogs that come back.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norbero.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.cloud.Cloud;

/**
 * A new account, registered from the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private static RegisterActivity form(String mail) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonLoginRegister).performClick();
        // Built from the intent the login screen started, as a real tap on register would do.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) activity.findViewById(R.id.editNameRegister)).setText("Carla");
        ((TextView) activity.findViewById(R.id.editSurnameRegister)).setText("Rossi");
        ((TextView) activity.findViewById(R.id.editMailRegister)).setText(mail);
        ((TextView) activity.findViewById(R.id.editPasswordRegister)).setText("secret2");
        ((TextView) activity.findViewById(R.id.editConfirmPasswordRegister)).setText("secret2");
        return activity;
    }

    @Test
    public void registersTheMailAsUsernameOnceTheTermsAreAccepted() throws Exception {
        Stage.begin();
        RegisterActivity activity = form("carla@example.org");
        // Called directly with a null view; with neither checkbox ticked the form stops at the
        // have-to-accept dialog.
        activity.register(null);
        Stage.dialog(activity.getString(R.string.have_to_accept));
        ((CheckBox) activity.findViewById(R.id.checkBoxRegisterAgree)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxPrivacyAgree)).setChecked(true);
        activity.register(null);
        // The positive button of the success dialog is what closes the form.
        Stage.dialog(activity.getString(R.string.almost_there_register)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.waitFor("the screen to close", activity::isFinishing);
        // The account is looked up by mail, showing the mail was stored as the username.
        Cloud.Account carla = Cloud.account("carla@example.org");
        assertEquals("secret2", carla.password);
        assertEquals("Carla Rossi", carla.name + " " + carla.surname);

        RegisterActivity again = form("carla@example.org");
        ((CheckBox) again.findViewById(R.id.checkBoxRegisterAgree)).setChecked(true);
        ((CheckBox) again.findViewById(R.id.checkBoxPrivacyAgree)).setChecked(true);
        // Same mail a second time: the cloud refuses and the form shows the already-exists dialog.
        again.register(null);
        Stage.dialog(again.getString(R.string.mail_already_exists));
    }

    @Test
    public void aLocaleWithoutACountryLeavesTheCountryToPick() throws Exception {
        Stage.begin();
        Locale locale = Locale.getDefault();
        // A locale made from a language alone has an empty country.
        Locale.setDefault(new Locale("it"));
        try {
            assertEquals("", ((TextView) form("carla@example.org").findViewById(R.id.buttonPickCountry)).getText().toString());
        } finally {
            // Restored even when the assertion fails, so later tests keep the JVM's own locale.
            Locale.setDefault(locale);
        }
    }
}
