/*
 * Checks that picking a language changes the app's locale and visible texts and, when logged in,
 * the language stored on the cloud account. Each test builds ChangeLanguageActivity from the
 * intent a MainActivity started and clicks a row in its list. The menu path hands RESULT_OK back
 * to the list by hand, while the login path follows the new MainActivity the language screen
 * starts.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.Cloud;

/**
 * The language, chosen from the device list's menu or from the login form: the app and the cloud
 * follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageActivityTest {
    @After
    public void tearDown() throws Exception {
        Stage.end();
    }

    @Test
    public void theUiAndTheCloudFollowTheChosenLanguage() throws Exception {
        // Stage.begin returns the logged-in cloud account, whose language field the cloud updates
        // when the app reports the choice.
        Cloud.Account anna = Stage.begin();
        MainActivity list = Stage.list();

        ChangeLanguageActivity activity = chooseFromMenu(list, 1);
        // Position 1 is Italian: the cloud gets it-it and the list's locale becomes it_IT.
        Stage.waitFor("the cloud", () -> "it-it".equals(anna.language));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("it_IT", list.getResources().getConfiguration().locale.toString());
        assertEquals("Le mie telecamere", list.getSupportActionBar().getTitle());

        chooseFromMenu(list, 0);
        assertEquals("My cameras", list.getSupportActionBar().getTitle());
    }

    @Test
    public void theLoginFormFollowsTheChosenLanguage() throws Exception {
        // Built with no stage, this MainActivity shows the login form the helper works through.
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity italian = chooseFromForm(form, 1);
        assertEquals("Accedi", ((TextView) italian.findViewById(R.id.buttonLogin)).getText().toString());
        MainActivity english = chooseFromForm(italian, 0);
        assertEquals("Log in", ((TextView) english.findViewById(R.id.buttonLogin)).getText().toString());
    }

    /** Picks the language at the position through the list's menu and hands the result back. */
    private static ChangeLanguageActivity chooseFromMenu(MainActivity list, int position) {
        shadowOf(list).clickMenuItem(R.id.action_language);
        Intent request = shadowOf(list).getNextStartedActivity();
        ChangeLanguageActivity activity = Robolectric.buildActivity(ChangeLanguageActivity.class, request).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.listViewLanguage)).performItemClick(position);
        // receiveResult delivers RESULT_OK with no data to the list, because Robolectric does not
        // route the language screen's own result back to it.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        return activity;
    }

    /** Picks the language at the position through the login form's button; returns the new form. */
    private static MainActivity chooseFromForm(MainActivity form, int position) {
        Stage.press(form, R.string.title_change_language);
        ChangeLanguageActivity activity = Robolectric.buildActivity(ChangeLanguageActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.listViewLanguage)).performItemClick(position);
        // The language screen answers the form by starting a new MainActivity; building that
        // intent gives the form in the new language.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
