/*
 * Signs the user in and remembers them for the rest of the app. When both fields pass isFormValid,
 * RunLoginService posts the email and password, but only if NetworkAvailability reports a
 * connection. On success it copies the user's id, the USER_FIELDS strings and logged_in = 1 into
 * the "User" preferences, then starts HomeActivity with a cleared back stack. The progress dialog
 * opens before the network check, and each path closes it: success, JSON error, non-JSON error and
 * no network. Failures appear as toasts.
 */
package com.nordano.smarttimesheet.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.string_helper;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Signs in with email and password and stores the user in the "User" preferences that every other
 * screen reads.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Each field is stored as a string. A missing key or JSON null becomes "" through
     * string_helper. TaskFragment reads api_key as its X-API-KEY header and currency as its
     * symbol.
     */
    private static final String[] USER_FIELDS = {"api_key", "currency", "firstname", "lastname",
            "address1", "address2", "city", "state", "postcode", "country"};

    private EditText login_email_edit;
    private EditText login_password_edit;
    private MaterialDialog progressDialog;
    private AsyncHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Sign in");
        setSupportActionBar(toolbar);

        client = new AsyncHttpClient();
        // The version header goes with every request this client sends.
        client.addHeader("app-version", String.valueOf(10));
        // The dialog can't be cancelled, so the user can't act again while a request runs; each
        // outcome dismisses it instead.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();

        login_email_edit = (EditText) findViewById(R.id.login_email_edit);
        login_password_edit = (EditText) findViewById(R.id.login_password_edit);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    RunLoginService();
                }
            }
        });
    }

    /**
     * Both fields are checked even after the first fails, so both errors can show at once. The
     * email is trimmed but the password is not, so an email of "  " is rejected while a password
     * of "  " passes.
     */
    public boolean isFormValid() {
        boolean isValid = true;
        if (login_email_edit.getText().toString().trim().length() == 0) {
            login_email_edit.setError("Email required");
            isValid = false;
        } else
            login_email_edit.setError(null);
        if (login_password_edit.getText().toString().length() == 0) {
            login_password_edit.setError("Password required");
            isValid = false;
        } else
            login_password_edit.setError(null);
        return isValid;
    }

    /**
     * The dialog is shown before the connectivity check, so the offline branch must dismiss it
     * right away.
     */
    public void RunLoginService() {
        RequestParams api_parameter = new RequestParams();
        api_parameter.put("email", login_email_edit.getText().toString().trim());
        api_parameter.put("password", login_password_edit.getText().toString());
        progressDialog.show();
        if (NetworkAvailability.chkStatus(this)) {
            client.post("https://api.worklog.example/index.php/api/user/login", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A missing "data" object, or a missing "id" (read with getInt, which
                        // throws), leads to the catch below with nothing committed.
                        JSONObject user = response.getJSONObject("data");
                        SharedPreferences.Editor editor = getSharedPreferences("User", 0).edit();
                        editor.putInt("id", user.getInt("id"));
                        for (String field : USER_FIELDS) {
                            editor.putString(field, string_helper.optString(user, field));
                        }
                        // logged_in is written with the other fields in one commit, which runs
                        // synchronously, so HomeActivity's check sees it once it starts.
                        editor.putInt("logged_in", 1);
                        editor.commit();

                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        ((AnalyticsApplication) getApplication()).trackException(ex);
                        Toast.makeText(LoginActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    // Runs after both the success and the caught-error paths.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // A null body becomes "Connection Error"; otherwise the server's "message"
                        // is shown. A body without "message" makes get throw, and the generic text
                        // is shown instead.
                        Toast.makeText(LoginActivity.this, (errorResponse == null ? "Connection Error" : errorResponse.get("message").toString()), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(LoginActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // This overload handles error bodies that are not JSON objects.
                    Toast.makeText(LoginActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is closed before the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        super.onDestroy();
    }
}
