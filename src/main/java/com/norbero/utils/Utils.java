/*
 * Static helpers for Android screens: they build and refresh spinners backed by SettingsAdapter,
 * force portrait orientation, validate EditText input and convert between pixels and dp. Most
 * field checks pass a pattern, a format-error message and an empty-field message to the private
 * checkText. It returns true only for non-empty text that matches the pattern and fits an optional
 * length limit, and otherwise puts a red error on the field. The port check follows its own path
 * so it can also test the numeric range. initSpinner leaves spinners disabled, and updateSpinner
 * enables them only once a real position is selected.
 */
package com.norbero.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloud.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    // Inizializza spinner:
    public static Spinner initSpinner(Activity activityContext, int spinnerId, int spinnerListId) {
        // Resolves the string-array resource to its entries and delegates to the array overload,
        // so both overloads build the spinner the same way.
        return initSpinner(activityContext, spinnerId, activityContext.getResources().getStringArray(spinnerListId));
    }

    public static Spinner initSpinner(Activity activityContext, int spinnerId, String[] spinnerList) {
        final Spinner spin = (Spinner) activityContext.findViewById(spinnerId);
        // The spinner starts disabled. It becomes usable only after updateSpinner is called with a
        // position other than -1 and enable set to true.
        spin.setEnabled(false);
        final SettingsAdapter adapter = new SettingsAdapter(activityContext, R.layout.list_camera_element, spinnerList);
        spin.setAdapter(adapter);
        // On each selection, focus moves to the selected item's view. The null check covers
        // callbacks that arrive without an item view.
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    view.requestFocus();
                    view.setFocusableInTouchMode(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spin;
    }

    public static void updateSpinner(Spinner spin, int pos, boolean enable) {
        // Precondition: the spinner's adapter must be an ArrayAdapter (SettingsAdapter when built
        // by initSpinner), or this cast throws ClassCastException.
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spin.getAdapter();
        adapter.notifyDataSetChanged();
        spin.setSelection(pos);
        // A position of -1 means no selection, so the enabled state is left unchanged and a
        // spinner created by initSpinner stays disabled.
        if (pos != -1)
            spin.setEnabled(enable);
        spin.invalidate();
        spin.refreshDrawableState();
    }

    public static void updateSpinner(Spinner spin, int pos) {
        // Passes the spinner's current enabled state, so only the data and the selection are
        // refreshed.
        updateSpinner(spin, pos, spin.isEnabled());
    }


    public static void lockScreenRotation(Activity activityContext) {
        // Pins the activity to portrait, so rotating the device does not change its orientation.
        activityContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Funzione per eseguire il controllo:
    // - regEx è la regular expression da applicare, se è null allora non viene applicata
    // - error è l'errore da visualizzare se il pattern non corrisponde, se null non viene applicato
    // - empty è l'errore da visualizzare se la stringa è vuota
    // - maximum indica il numero massimo di caratteri ammessi, -1 = infinito
    private static boolean checkText(EditText editText, String regEx, String error, String empty, int maximum) {
        // Stays false unless every check passes. Each failure path sets an error on the field,
        // except when error is null, where the method returns false with no message.
        boolean answer = false;

        String source = editText.getText().toString();
        // CHECK:
        if (source.equals("")) {
            // Colora l'hintbox e segnala l'errore:
            editText.setError(Html.fromHtml("<font color='red'>" + empty + "</font>"));
        } else {
            // Controllo con regular expression:
            if (regEx != null) {
                String inputStr = editText.getText().toString();
                // CASE_INSENSITIVE is why the mail patterns' [A-Z]{2,4} ending also accepts
                // lowercase domains such as "it" or "com".
                Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(inputStr);

                // TEST:
                if (matcher.matches()) {
                    // Controllo lunghezza:
                    if (maximum < 0 || inputStr.length() <= maximum) {
                        // The length limit is tested only after the pattern matches. For example,
                        // a valid 40-character address with maximum 32 fails and shows the same
                        // format error.
                        answer = true;
                    } else if (error != null) {
                        editText.setError(Html.fromHtml("<font color='red'>" + error + "</font>"));
                    }
                } else {
                    // Colora l'hintbox e segnala l'errore:
                    if (error != null) {
                        editText.setError(Html.fromHtml("<font color='red'>" + error + "</font>"));
                    }
                }
            } else {
                // With no pattern, any non-empty text is accepted and no length limit is applied.
                answer = true;
            }
        }

        return answer;
    }

    private static boolean checkText(EditText editText, String regEx, String error, String empty) {
        // -1 is the "no limit" value, because checkText skips the length test when maximum < 0.
        return checkText(editText, regEx, error, empty, -1);
    }


    public static boolean checkEditText(Activity activityContext, EditText editText) {
        // Only checks that the field is not empty.
        return checkText(editText, null, null, activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextMail(Activity activityContext, EditText editText) {
        final String regEx = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        return checkText(editText, regEx, activityContext.getString(R.string.mail_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextPin(Activity activityContext, EditText editText) {
        // Accepts 4 to 32 letters or digits. For example, "12ab" passes and "123" fails.
        final String regEx = "^[A-Za-z0-9]{4,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.pin_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextUsername(Activity activityContext, EditText editText) {
        // Like the PIN rule but also allows dots, with at least 5 characters.
        final String regEx = "^[A-Za-z0-9.]{5,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.username_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextPassword(Activity activityContext, EditText editText) {
        final String regEx = "^[A-Za-z0-9-_#$!£&@]{6,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.password_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextName(Activity activityContext, EditText editText) {
        // Letters, the listed accented vowels and spaces, from 1 to 32 characters. Digits and
        // punctuation are rejected.
        final String regEx = "^[A-Za-zàèéìòù\\ ]{1,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.name_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextServerName(Activity activityContext, EditText editText) {
        // Allows a wider character set than the URL rule (spaces, @, $, brackets, colon, slash)
        // and up to 80 characters.
        final String regEx = "^[A-Za-z0-9@$_\\[\\].:/ ]{1,80}$";
        return checkText(editText, regEx, activityContext.getString(R.string.server_name_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextServerUrl(Activity activityContext, EditText editText) {
        // Only letters, digits and dots are allowed, so a value containing a scheme, a colon or a
        // path fails.
        final String regEx = "^[A-Za-z0-9.]{1,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.server_address_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextServerPort(Activity activityContext, EditText editText) {
        // Same empty-then-format flow as checkText, with an extra numeric range test that
        // checkText cannot express.
        boolean answer = false;

        String source = editText.getText().toString();
        // CHECK:
        if (source.equals("")) {
            // Colora l'hintbox e segnala l'errore:
            editText.setError(Html.fromHtml("<font color='red'>" + activityContext.getString(R.string.edit_text_empty) + "</font>"));
        } else {
            // Controllo con regular expression:
                final String regEx = "^[0-9]{1,5}$";
                // The 1–5 digit pattern keeps the parse below within int range, because the
                // largest possible value is 99999.
                String inputStr = editText.getText().toString();
                Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(inputStr);

                // TEST:
                if (matcher.matches()) {
                    // Controllo il numero:
                    try {
                        // If parsing throws, the catch leaves answer false without setting an
                        // error.
                        int port = Integer.parseInt(editText.getText().toString());
                        // Accepts 1 through 65535. For example, "0" and "70000" both pass the
                        // pattern but fail here and show the port format error.
                        if (port < 65536 && port > 0) {
                            answer = true;
                        } else {
                            editText.setError(Html.fromHtml("<font color='red'>" + activityContext.getString(R.string.server_port_bad_format) + "</font>"));
                        }
                    } catch(Exception e) { }
                } else {
                        editText.setError(Html.fromHtml("<font color='red'>" + activityContext.getString(R.string.server_port_bad_format) + "</font>"));
                }

        }

        return answer;
    }

    public static boolean checkEditTextServerUsername(Activity activityContext, EditText editText) {
        final String regEx = "^[A-Za-z0-9@$_\\[\\].:/ ]{1,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.server_username_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextServerPassword(Activity activityContext, EditText editText) {
        // Same character set as the account password, but the minimum length is 4 instead of 6.
        final String regEx = "^[A-Za-z0-9-_#$!£&@]{4,32}$";
        return checkText(editText, regEx, activityContext.getString(R.string.server_password_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextSubjectBodyEmail(Activity activityContext, EditText editText) {
        // Letters, digits, underscores, square brackets and spaces only, so accented characters
        // and punctuation in the subject or body are rejected.
        final String regEx = "^[A-Za-z0-9_\\[\\]\\ ]{1,80}$";
        return checkText(editText, regEx, activityContext.getString(R.string.email_subject_body_bad_format), activityContext.getString(R.string.edit_text_empty));
    }

    public static boolean checkEditTextServerMail(Activity activityContext, EditText editText) {
        final String regEx = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        // Same mail pattern as checkEditTextMail, but the whole address may be at most 32
        // characters, and it uses the server-specific error message.
        return checkText(editText, regEx, activityContext.getString(R.string.server_mail_bad_format), activityContext.getString(R.string.edit_text_empty), 32);
    }

    public static boolean checkEditTextServerMailInEvent(Activity activityContext, EditText editText) {
        final String regEx = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        // Same mail pattern, capped at 80 characters, with the general mail-format message.
        return checkText(editText, regEx, activityContext.getString(R.string.mail_bad_format), activityContext.getString(R.string.edit_text_empty), 80);
    }


    public static int pxToDp(int px, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The scale factor is densityDpi divided by the 160-dpi baseline. At 480 dpi the factor is
        // 3.0, so 300 px gives 100 dp.
        int dp = Math.round(px / (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Inverse of pxToDp. At 480 dpi, 100 dp gives 300 px. Both results are rounded, so a round
        // trip can drift by a pixel when the scale is not a whole number.
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

}
