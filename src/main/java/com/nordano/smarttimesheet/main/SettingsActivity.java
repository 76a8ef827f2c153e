/*
 * Shows the signed-in user's currency, name and address from the "User" preferences, and lets each
 * one be edited in its own dialog and saved to the server. A tap on a row builds a MaterialDialog
 * whose show listener fills the boxes from the cached values. OK then puts the edits into the
 * shared api_parameter field and calls RunSaveSettingsService for currency or RunSaveUserService
 * for name and address. Only a JSON-object success reply writes the new values to preferences, the
 * cached fields and the labels. RunSaveUserService tells a name save from an address save by
 * whether setting_firstname_edit is null. Logout clears every stored user value and returns to the
 * login screen.
 */
package com.nordano.smarttimesheet.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from preferences in onCreate and sent as the X-API-KEY header on every request made
     * through client.
     */
    private String api_key;
    /**
     * Stored user id, or 0 when the preference is missing; it is sent as user_id in every save
     * request.
     */
    private Integer user_id;
    /**
     * One client serves the whole activity; it is created in onCreate with the key and version
     * headers attached, so later posts do not set them again.
     */
    private AsyncHttpClient client;
    private Toolbar toolbar;
    /**
     * Request body shared between a dialog's OK callback, which builds it fresh, and the save
     * method that callback calls next, which posts it.
     */
    private RequestParams api_parameter;

    /**
     * Main-screen labels for the saved currency, full name and joined address; they change only
     * after a successful save.
     */
    TextView settings_name_text;
    TextView settings_address_text;
    TextView settings_currency_text;

    /**
     * Indeterminate wait dialog shown for the whole of each save; every success, failure and
     * offline path dismisses it.
     */
    private MaterialDialog progress_dialog;

    /**
     * The dialogs and their boxes are kept in fields after the dialog closes, because the save
     * handlers read the entered text from these boxes when the reply arrives.
     */
    private MaterialDialog setting_currency_edit_dialog;
    private EditText setting_currency_edit;
    /**
     * Preview in the currency dialog showing the typed symbol in front of 100.00.
     */
    TextView currency_format_example;

    private MaterialDialog setting_name_edit_dialog;
    /**
     * Set when the name dialog is shown and cleared after a successful name save or by an address
     * submit; RunSaveUserService picks its branch by it.
     */
    private EditText setting_firstname_edit;
    private EditText setting_lastname_edit;

    private MaterialDialog setting_address_edit_dialog;
    private EditText setting_address1_edit;
    private EditText setting_address2_edit;
    private EditText setting_city_edit;
    private EditText setting_state_edit;
    private EditText setting_postcode_edit;
    private EditText setting_country_edit;

    /**
     * In-memory copies of the stored values; they fill the edit dialogs and labels and are
     * replaced only when a save succeeds.
     */
    private String currency;
    private String firstname;
    private String lastname;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postcode;
    private String country;

    /**
     * Reads the "User" preferences, builds the HTTP client, sets up the toolbar, progress dialog
     * and click handlers, and fills the three labels from the stored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences settings = getSharedPreferences("User", 0);
        // A stored logged_in of 0, or none at all, sends the user to LoginActivity and finishes
        // this screen.
        if (settings == null || settings.getInt("logged_in", 0) == 0) {
            Intent login_activity = new Intent(this, LoginActivity.class);
            login_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login_activity);
            finish();
        }

        // A missing key gives an empty string and a missing id gives 0.
        api_key = settings.getString("api_key", "");
        user_id = settings.getInt("id", 0);

        client = new AsyncHttpClient();
        client.addHeader("X-API-KEY", api_key);
        // A fixed app-version header goes out with every request alongside the key.
        client.addHeader("app-version", String.valueOf(10));
        
        // Currency defaults to "$" and every other field to "", so with nothing saved the screen
        // shows "$", a name label of one space (from "%s %s") and an empty address.
        currency = settings.getString("currency", "$");
        firstname = settings.getString("firstname", "");
        lastname = settings.getString("lastname", "");
        address1 = settings.getString("address1", "");
        address2 = settings.getString("address2", "");
        city = settings.getString("city", "");
        state = settings.getString("state", "");
        postcode = settings.getString("postcode", "");
        country = settings.getString("country", "");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_settings);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Built once here and reused for every save; cancelable(false) stops the back button from
        // closing it while a request is running.
        progress_dialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();

        LinearLayout settings_currency_layout = (LinearLayout) findViewById(R.id.settings_currency_layout);
        LinearLayout settings_name_layout = (LinearLayout) findViewById(R.id.settings_name_layout);
        LinearLayout settings_address_layout = (LinearLayout) findViewById(R.id.settings_address_layout);
        Button settings_logout_button = (Button) findViewById(R.id.settings_logout_button);

        // The activity handles all four clicks itself; onClick switches on the view id.
        settings_logout_button.setOnClickListener(this);
        settings_currency_layout.setOnClickListener(this);
        settings_name_layout.setOnClickListener(this);
        settings_address_layout.setOnClickListener(this);

        settings_currency_text = (TextView) findViewById(R.id.settings_currency_text);
        settings_currency_text.setText(currency);

        settings_name_text = (TextView) findViewById(R.id.settings_name_text);
        settings_name_text.setText(String.format("%s %s", firstname, lastname));

        settings_address_text = (TextView) findViewById(R.id.settings_address_text);
        settings_address_text.setText(getAddress());

    }

    /**
     * Joins the six address fields with ", ", adding a separator before a non-empty field only
     * when something has been written before it, so empty fields are skipped. For example,
     * "12 High St", "Flat 3", "Town", "State", "1234", "Country" gives
     * "12 High St, Flat 3, Town, State, 1234, Country", and "9 Mill Lane", "", "York", ... gives
     * "9 Mill Lane, York, ...". When all fields are empty, the result is "".
     */
    public String getAddress() {
        StringBuilder address_sentence = new StringBuilder();
        address_sentence.append(address1);
        if (address_sentence.length() > 0 && address2.length() > 0) { address_sentence.append(", "); }
        address_sentence.append(address2);
        if (address_sentence.length() > 0 && city.length() > 0) { address_sentence.append(", "); }
        address_sentence.append(city);
        if (address_sentence.length() > 0 && state.length() > 0) { address_sentence.append(", "); }
        address_sentence.append(state);
        if (address_sentence.length() > 0 && postcode.length() > 0) { address_sentence.append(", "); }
        address_sentence.append(postcode);
        if (address_sentence.length() > 0 && country.length() > 0) { address_sentence.append(", "); }
        address_sentence.append(country);
        return address_sentence.toString();
    }

    /**
     * Inflates the settings menu; returning true lets it be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action_settings item is consumed with no action; any other item goes to the
        // superclass.
        if (id == R.id.action_settings) {return true;}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches by view id to logout or to the currency, name or address dialog; each dialog is
     * kept in a field so its show listener can reach its custom view.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.settings_logout_button:
                // Clears every value in "User", including logged_in and api_key, and commits
                // synchronously before leaving, so the login screen starts from an empty store.
                SharedPreferences.Editor editor = getSharedPreferences("User", 0).edit();
                editor.clear();
                editor.commit();
                Intent login_activity = new Intent(SettingsActivity.this, LoginActivity.class);
                login_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(login_activity);
                // Finishing this screen means back does not return to the settings of a user who
                // has logged out.
                finish();
                break;
            case R.id.settings_currency_layout:
                // With cancelable(false), only OK or Cancel closes the dialog.
                setting_currency_edit_dialog = new MaterialDialog.Builder(SettingsActivity.this)
                        .customView(R.layout.setting_currency_edit_layout, true)
                        .positiveText("OK")
                        .cancelable(false)
                        .negativeText("Cancel")
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // The show listener runs once the custom view exists, so the boxes
                                // are looked up here rather than when the builder is made.
                                View dialog_view = setting_currency_edit_dialog.getCustomView();
                                setting_currency_edit = (EditText) dialog_view.findViewById(R.id.setting_one_edit);
                                // The text is filled in before the watcher is attached, so filling
                                // it does not fire the preview update; the preview gets its first
                                // text at the end of this listener.
                                setting_currency_edit.setText(currency);
                                // The preview field is assigned after this watcher is added; this
                                // works because afterTextChanged fires only on later edits, when
                                // the field is already set.
                                setting_currency_edit.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Typing "€" shows "€100.00"; clearing the box shows
                                        // "100.00".
                                        currency_format_example.setText(s.toString() + "100.00");
                                    }
                                });
                                currency_format_example = (TextView) dialog_view.findViewById(R.id.currency_format_example);
                                currency_format_example.setText(currency+"100.00");
                            }
                        })
                        .callback(new MaterialDialog.ButtonCallback() {
                                      @Override
                                      public void onPositive(MaterialDialog dialog) {
                                          // A setting update sends the pair name=currency and
                                          // value=typed text; the success handler reads the text
                                          // from the box again.
                                          api_parameter = new RequestParams();
                                          api_parameter.put("user_id", user_id);
                                          api_parameter.put("name","currency");
                                          api_parameter.put("value", setting_currency_edit.getText().toString());
                                          RunSaveSettingsService();
                                      }

                                      @Override
                                      public void onNegative(MaterialDialog dialog) {
                                          // Cancel only closes the dialog: nothing is sent and the
                                          // cached values stay as they were.
                                          if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
                                      }
                                  }
                        ).show();
                break;
            case R.id.settings_name_layout:
                setting_name_edit_dialog = new MaterialDialog.Builder(SettingsActivity.this)
                        .customView(R.layout.setting_name_edit_layout, true)
                        .positiveText("OK")
                        .cancelable(false)
                        .negativeText("Cancel")
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                View dialog_view = setting_name_edit_dialog.getCustomView();
                                setting_firstname_edit = (EditText) dialog_view.findViewById(R.id.setting_firstname_edit);
                                // Filled from the cached name, so pressing OK without edits
                                // resends the current values.
                                setting_firstname_edit.setText(firstname);
                                setting_lastname_edit = (EditText) dialog_view.findViewById(R.id.setting_lastname_edit);
                                setting_lastname_edit.setText(lastname);
                            }
                        })
                        .callback(new MaterialDialog.ButtonCallback() {
                                      @Override
                                      public void onPositive(MaterialDialog dialog) {
                                          // Only user_id and the two name fields are posted.
                                          api_parameter = new RequestParams();
                                          api_parameter.put("user_id", user_id);
                                          api_parameter.put("firstname", setting_firstname_edit.getText().toString());
                                          api_parameter.put("lastname", setting_lastname_edit.getText().toString());
                                          // setting_firstname_edit is still set when the reply
                                          // arrives, which makes RunSaveUserService store the
                                          // result as a name.
                                          RunSaveUserService();
                                      }

                                      @Override
                                      public void onNegative(MaterialDialog dialog) {
                                          if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
                                      }
                                  }
                        ).show();
                break;
            case R.id.settings_address_layout:
                setting_address_edit_dialog = new MaterialDialog.Builder(SettingsActivity.this)
                        .customView(R.layout.setting_address_edit_layout, true)
                        .positiveText("OK")
                        .cancelable(false)
                        .negativeText("Cancel")
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // All six boxes are looked up and filled from the cached values
                                // each time the dialog is shown.
                                View dialog_view = setting_address_edit_dialog.getCustomView();
                                setting_address1_edit = (EditText) dialog_view.findViewById(R.id.setting_address1_edit);
                                setting_address1_edit.setText(address1);
                                setting_address2_edit = (EditText) dialog_view.findViewById(R.id.setting_address2_edit);
                                setting_address2_edit.setText(address2);
                                setting_city_edit = (EditText) dialog_view.findViewById(R.id.setting_city_edit);
                                setting_city_edit.setText(city);
                                setting_state_edit = (EditText) dialog_view.findViewById(R.id.setting_state_edit);
                                setting_state_edit.setText(state);
                                setting_postcode_edit = (EditText) dialog_view.findViewById(R.id.setting_postcode_edit);
                                setting_postcode_edit.setText(postcode);
                                setting_country_edit = (EditText) dialog_view.findViewById(R.id.setting_country_edit);
                                setting_country_edit.setText(country);

                            }
                        })
                        .callback(new MaterialDialog.ButtonCallback() {
                                      @Override
                                      public void onPositive(MaterialDialog dialog) {
                                          api_parameter = new RequestParams();
                                          api_parameter.put("user_id", user_id);
                                          // Only the address fields are sent here. The name fields
                                          // are left out of this request. The first-name field is
                                          // cleared, so the reply is stored as an address even
                                          // after a cancelled or failed name save.
                                          setting_firstname_edit = null;
                                          api_parameter.put("address1", setting_address1_edit.getText().toString());
                                          api_parameter.put("address2", setting_address2_edit.getText().toString());
                                          api_parameter.put("city", setting_city_edit.getText().toString());
                                          api_parameter.put("state", setting_state_edit.getText().toString());
                                          api_parameter.put("postcode", setting_postcode_edit.getText().toString());
                                          api_parameter.put("country", setting_country_edit.getText().toString());
                                          // Uses the same user endpoint as the name save; the null
                                          // first-name field set above steers the reply into the
                                          // address branch.
                                          RunSaveUserService();
                                      }

                                      @Override
                                      public void onNegative(MaterialDialog dialog) {
                                          if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
                                      }
                                  }
                        ).show();
                break;
            default: break;
        }
    }

    /**
     * Posts api_parameter to the setting update endpoint while the wait dialog is up; offline,
     * nothing is sent. setting_currency_edit must already be set, because the success handler
     * reads the new value from it.
     */
    public void RunSaveSettingsService() {
        progress_dialog.show();
        if (NetworkAvailability.chkStatus(SettingsActivity.this)) {
            client.post("https://api.worklog.example/index.php/api/setting/update", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Label, stored preference and cached field all get the same text, so the next
                    // currency dialog opens with it; saving "€" makes the label "€".
                    settings_currency_text.setText(setting_currency_edit.getText().toString());
                    SharedPreferences.Editor editor = getSharedPreferences("User", 0).edit();
                    editor.putString("currency", setting_currency_edit.getText().toString());
                    editor.commit();
                    currency = setting_currency_edit.getText().toString();
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    try {
                        // Shows the reply's message when the server sent a JSON body, or
                        // "Connection Error" when it sent none.
                        Toast.makeText(SettingsActivity.this, (response == null) ? "Connection Error" : response.get("message").toString(), Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(SettingsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(SettingsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }
            });
        } else {
            // Offline: the wait dialog just shown is closed again before the no-connection
            // message.
            if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
            Toast.makeText(SettingsActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts api_parameter to the user endpoint for both the name and address dialogs. On success
     * it reads the new values back from the dialog boxes, so those box fields must still be set
     * when the reply comes.
     */
    public void RunSaveUserService() {
        progress_dialog.show();
        if (NetworkAvailability.chkStatus(SettingsActivity.this)) {
            client.post("https://api.worklog.example/index.php/api/user/create", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    SharedPreferences.Editor editor = getSharedPreferences("User", 0).edit();
                    // A non-null first name field means the name dialog was submitted, otherwise the address dialog
                    if(setting_firstname_edit != null) {
                        firstname = setting_firstname_edit.getText().toString();
                        lastname = setting_lastname_edit.getText().toString();
                        editor.putString("firstname", firstname);
                        editor.putString("lastname", lastname);
                        editor.commit();
                        settings_name_text.setText(String.format("%s %s", firstname, lastname));
                        // Clearing both after a name save lets a later address save reach the
                        // address branch.
                        setting_firstname_edit = null;
                        setting_lastname_edit = null;
                    }  else {
                        // The address branch needs the address dialog to have been shown, so that
                        // all six box fields are set.
                        address1 = setting_address1_edit.getText().toString();
                        address2 = setting_address2_edit.getText().toString();
                        city = setting_city_edit.getText().toString();
                        state = setting_state_edit.getText().toString();
                        postcode = setting_postcode_edit.getText().toString();
                        country = setting_country_edit.getText().toString();
                        editor.putString("address1", address1);
                        editor.putString("address2", address2);
                        editor.putString("city", city);
                        editor.putString("state", state);
                        editor.putString("postcode", postcode);
                        editor.putString("country", country);
                        editor.commit();
                        // The label is rebuilt from the new cached fields; an empty address2, for
                        // example, is left out of the joined text.
                        settings_address_text.setText(getAddress());
                    }
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    try {
                        // Same error handling as the settings save: the server's message, or
                        // "Connection Error" when there is no body.
                        Toast.makeText(SettingsActivity.this, (response == null) ? "Connection Error" : response.get("message").toString(), Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(SettingsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(SettingsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
                }
            });
        } else {
            // Offline: nothing is posted and the cached values stay unchanged.
            if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.dismiss(); }
            Toast.makeText(SettingsActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports a screen view named Settings each time the screen comes to the front, not only when
     * it is created.
     */
    @Override
    public void onResume(){
        super.onResume();
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        application.trackScreenView("Settings");
    }

    @Override
    public void onDestroy() {
        // Cancels the wait dialog if a request is still running, so it is not left showing on a
        // window that is going away.
        if (progress_dialog != null && progress_dialog.isShowing()) { progress_dialog.cancel(); }
        super.onDestroy();
    }

}
