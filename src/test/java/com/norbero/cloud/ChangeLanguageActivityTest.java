package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.Cloud;

/**
 * The language, chosen from the device list's menu: the app and the cloud follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageActivityTest {
    @After
    public void tearDown() throws Exception {
        Stage.end();
    }

    @Test
    public void theUiAndTheCloudFollowTheChosenLanguage() throws Exception {
        Cloud.Account anna = Stage.begin();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity list = main.get();
        ((android.widget.TextView) list.findViewById(R.id.editTextLoginPassword)).setText(Stage.PASSWORD);
        list.findViewById(R.id.buttonLogin).performClick();
        Stage.waitFor("the list", () -> list.findViewById(R.id.drawer) != null);

        shadowOf(list).clickMenuItem(R.id.action_language);
        Intent request = shadowOf(list).getNextStartedActivity();
        ChangeLanguageActivity activity = Robolectric.buildActivity(ChangeLanguageActivity.class, request).setup().get();
        ListView languages = activity.findViewById(R.id.listViewLanguage);
        shadowOf(languages).performItemClick(1);
        Stage.waitFor("the cloud", () -> "it-it".equals(anna.language));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("it_IT", list.getResources().getConfiguration().locale.toString());
    }
}
