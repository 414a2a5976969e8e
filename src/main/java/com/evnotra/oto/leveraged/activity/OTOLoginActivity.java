/*
 * Login screen. onCreate inflates the layout, configures the action bar, and then looks up and
 * wires the views. It may also show a one-time notice, controlled by a static flag on
 * VolumesWithDrawerActivity. The "Login" menu item calls login(), which checks both fields,
 * discards any existing session and then starts an asynchronous BendUserCollection login. On
 * success, the user id, username, auth token and a non-anonymous flag are written to
 * ChestSharedPreferencesStorage, and the screen closes with RESULT_OK. A null user or a failure
 * shows an error dialog instead.
 */
package com.evnotra.oto.leveraged.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evnotra.oto.R;
import com.evnotra.oto.VolumesWithDrawerActivity;
import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.evnotra.qaplatform.utils.StaticHelper;
import com.melronex.bend.BendClient;
import com.melronex.bend.BendUser;
import com.melronex.bend.BendUserCollection;
import com.melronex.bend.BendUserListener;
import com.squareup.okhttp.Response;

public class OTOLoginActivity extends ActionBarActivity {
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    /**
     * Although named as a create-account control, tapping it opens an email chooser addressed to
     * member services.
     */
    private LinearLayout mCreateAccBtn;
    private ProgressBar mProgressBar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupNavBar();
        // findViews must run before setupViews, because setupViews reads the fields it fills and
        // would otherwise dereference null.
        findViews();
        setupViews();

        if (VolumesWithDrawerActivity.sIsNeedToShowPleaseNoteDialog) {
            // The static flag is cleared before the dialog is shown, so the notice appears once
            // each time the flag is set, even if this activity is recreated.
            VolumesWithDrawerActivity.sIsNeedToShowPleaseNoteDialog = false;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.plaese_note)
                    .setMessage(R.string.oto_turned_off_message)
                    .setPositiveButton(R.string.get_the_app, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The market: URI throws ActivityNotFoundException when no app can
                            // handle it, so the catch falls back to the web URL for the same
                            // package.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.evnotra.aao")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.evnotra.aao")));
                            }
                        }
                    })
                    .setNegativeButton(R.string.dismiss, null)
                    .create()
                    .show();
        }

    }

    protected void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mUsernameEditText = (EditText) findViewById(R.id.activity_login_username);
        mPasswordEditText = (EditText) findViewById(R.id.activity_login_password);
        mCreateAccBtn = (LinearLayout) findViewById(R.id.create_acc_btn);
    }

    protected void setupViews() {
        // An anonymous session leaves the field empty; otherwise the last stored username is
        // prefilled.
        String loginUsername =
                ChestSharedPreferencesStorage.getInstance().getLoginUserAnonymous() ? null : ChestSharedPreferencesStorage.getInstance().getLoginUsername();

        mUsernameEditText.setText(loginUsername);

        mCreateAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareCompat.IntentBuilder.from(OTOLoginActivity.this)
                        .setType("message/rfc822")
                        .addEmailTo(getString(R.string.contact_member_services_address))
                        .setSubject(getString(R.string.contact_member_services_subject))
                        .setText(getString(R.string.contact_member_services_body))
                        .setChooserTitle(getString(R.string.contact_member_services_chooser_title))
                        .startChooser();
            }
        });
    }

    protected void setupNavBar() {
        // The up arrow this enables is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem mi = menu.add("Login");
        // setShowAsAction exists only from API 11, so older devices keep the item in the overflow
        // menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        mi.setTitle("Login");
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                login();
                StaticHelper.hideKeyboard(getWindow().getCurrentFocus());

                // Returning false lets normal menu handling continue. That handling reaches
                // onOptionsItemSelected, which passes any item other than home to super.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set on this path, so the caller receives the default
                // RESULT_CANCELED.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void login() {
        // TextUtils.isEmpty treats null and zero length as empty, but a whitespace-only value
        // passes through to the server.
        if (TextUtils.isEmpty(mUsernameEditText.getText()) || TextUtils.isEmpty(mPasswordEditText.getText())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login))
                    .setMessage(getString(R.string.username_password_empty_message))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
        } else {
            // The progress bar is hidden again in each callback branch. In onFailure this happens
            // only while the activity is not finishing.
            mProgressBar.setVisibility(View.VISIBLE);

			/*
             * Log out the current user and clear the stored session before logging in
			 */
            if (BendUser.getCurrentUser() != null) {
                // The previous session is torn down before the new login starts, so a failed
                // attempt leaves no earlier token or object id stored. The username and the
                // anonymous flag are kept, which is why the username field stays prefilled.
                ChestSharedPreferencesStorage.getInstance().dropUsersData();
                new BendUserCollection().logout();
                ChestSharedPreferencesStorage.getInstance().setLoginToken(null);
                ChestSharedPreferencesStorage.getInstance().setLoginUserObjectId(null);
            }

            new BendUserCollection().login(mUsernameEditText.getText().toString(),
                    mPasswordEditText.getText().toString(), new BendUserListener() {

                        @Override
                        public void onSuccess(@Nullable Response response, @Nullable BendUser bendUser, boolean b) {
                            // A success callback without a user object is reported to the user in
                            // the same way as a failure.
                            if (bendUser != null) {
                                ChestSharedPreferencesStorage.getInstance().setLoginUserObjectId(bendUser.getId());
                                ChestSharedPreferencesStorage.getInstance().setLoginUsername(bendUser.getUsername());
                                ChestSharedPreferencesStorage.getInstance().setLoginToken(BendClient.getAuthToken());
                                ChestSharedPreferencesStorage.getInstance().setLoginUserAnonymous(false);
                                ChestSharedPreferencesStorage.getInstance().dropUsersData();
                                mProgressBar.setVisibility(View.GONE);
                                // RESULT_OK must be set before onBackPressed finishes the
                                // activity, or the caller would not receive it.
                                setResult(Activity.RESULT_OK);

                                // isFinishing guards against acting on an activity that is already
                                // closing, for example when the callback arrives after the user
                                // left.
                                if (!isFinishing())
                                    onBackPressed();
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                if (!isFinishing())
                                    new AlertDialog.Builder(OTOLoginActivity.this)
                                            .setTitle(getString(R.string.login_error))
                                            .setMessage(getString(R.string.login_filed)).setPositiveButton(getString(R.string.ok), null)
                                            .show();
                            }
                        }

                        @Override
                        public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                            if (!isFinishing()) {
                                mProgressBar.setVisibility(View.GONE);
                                // The same fixed message is shown whatever the response or
                                // throwable contains.
                                String errorMessage = getString(R.string.login_filed);
                                new AlertDialog.Builder(OTOLoginActivity.this)
                                        .setTitle(getString(R.string.login_error))
                                        .setMessage(errorMessage)
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .show();
                            }
                        }
                    });
        }
    }
}
