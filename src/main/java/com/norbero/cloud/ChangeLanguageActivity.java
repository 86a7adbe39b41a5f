/*
 * Lists the languages from the langs array. A tap stores that language together with the country
 * at the same position in the countries array, so both arrays must keep the same order. When
 * launched with EXTRA_IS_MAIN_ACTIVITY set, the activity also sends the choice to the cloud in the
 * background, returns RESULT_OK and finishes. Otherwise it navigates up to its parent.
 */
package com.norbero.cloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbero.adapters.LanguageAdapter;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

public class ChangeLanguageActivity extends AppCompatActivity {
    public static final String EXTRA_IS_MAIN_ACTIVITY = "it.csp.urmetplayer.IS_MAIN_ACTIVITY";

    private MyApplication myApp;
    private ActionBar actionBar;
    /**
     * Kept because inside the anonymous click listener, this refers to the listener and not to the
     * activity.
     */
    private ChangeLanguageActivity activity;
    private ListView listView;
    /**
     * False when the extra is absent.
     */
    private boolean goBackToMainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        myApp = (MyApplication) this.getApplication();
        setContentView(R.layout.activity_change_language);
        Utils.lockScreenRotation(this);
        goBackToMainActivity = getIntent().getBooleanExtra(ChangeLanguageActivity.EXTRA_IS_MAIN_ACTIVITY, false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_change_language));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false); //hide it
        actionBar.setDisplayHomeAsUpEnabled(true);  //show it

        listView = (ListView) findViewById(R.id.listViewLanguage);
        final LanguageAdapter adapter = new LanguageAdapter(this, R.layout.language_list_element, getResources().getStringArray(R.array.langs));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                myApp.setLanguage(adapter.getItem(position));
                // The shared position pairs each language with its country.
                myApp.setCountry(getResources().getStringArray(R.array.countries)[position]);
                if (goBackToMainActivity)
                {
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            try
                            {
                                WebCloudClient myClient = myApp.getHttpsClient();
                                // Sends the pair joined with a hyphen; for example, language "en"
                                // and country "GB" give "en-GB". Any exception is caught and
                                // ignored, so a failed update is not reported.
                                myClient.cloudUpdateUserLang(myApp.getLanguage() + "-" + myApp.getCountry());
                            }
                            catch (Exception e)
                            {
                            }
                            return null;
                        }
                    }.execute();
                    // The activity finishes right after starting the task, without waiting for the
                    // cloud update to complete.
                    setResult(RESULT_OK);
                    finish();
                }
                else
                    NavUtils.navigateUpFromSameTask(activity);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId()) {
            // Closes the activity and reports the item as handled.
            case android.R.id.home: //handle the onClick event for the Up button
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
