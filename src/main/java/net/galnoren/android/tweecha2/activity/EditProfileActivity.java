package net.galnoren.android.tweecha2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * プロフィール編集画面 (opened by UserFragment's edit-profile button)
 */
public class EditProfileActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Result<User>>, View.OnClickListener {

    /** プログレスダイアログ */
    private ProgressDialog progressDialog;
    private EditText nameEdit;
    private EditText urlEdit;
    private EditText locationEdit;
    private EditText descriptionEdit;
    /** Whether the fields hold the fetched profile (then a re-created screen keeps their edits) */
    private boolean profileLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_edit_profile, R.string.label_edit_profile);
        nameEdit = (EditText) findViewById(R.id.nameEditText);
        urlEdit = (EditText) findViewById(R.id.urlEditText);
        locationEdit = (EditText) findViewById(R.id.locationEditText);
        descriptionEdit = (EditText) findViewById(R.id.descriptionEditText);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);
        // Without args the loader reads the current profile into the fields, unless restored
        // fields already hold it.
        if (null != savedInstanceState && savedInstanceState.getBoolean("profile_loaded")) {
            profileLoaded = true;
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("profile_loaded", profileLoaded);
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelButton) {
            finish();
            return;
        }
        DialogUtils.showConfirm(this, getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE != which) {
                    return;
                }
                Bundle args = new Bundle();
                args.putString("name", nameEdit.getText().toString());
                args.putString("url", urlEdit.getText().toString());
                args.putString("location", locationEdit.getText().toString());
                args.putString("description", descriptionEdit.getText().toString());
                getSupportLoaderManager().restartLoader(1, args, EditProfileActivity.this);
            }
        });
    }

    /**
     * プロフィール取得・保存Loader
     */
    public static class ProfileLoader extends android.support.v4.content.AsyncTaskLoader<Result<User>> {

        private final Bundle args;

        public ProfileLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        public Result<User> loadInBackground() {
            Result<User> result = new Result<User>();
            try {
                Twitter twitter = AccountHelper.getAccountSettings(getContext()).getTwitter();
                result.value = (null == args) ? twitter.verifyCredentials()
                        : twitter.updateProfile(args.getString("name"), args.getString("url"),
                                args.getString("location"), args.getString("description"));
            } catch (TwitterException e) {
                result.error = e;
            }
            return result;
        }
    }

    @Override
    public android.support.v4.content.Loader<Result<User>> onCreateLoader(int id, Bundle args) {
        progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));
        ProfileLoader loader = new ProfileLoader(this, args);
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Result<User>> loader, Result<User> result) {
        DialogUtils.dismissDialog(progressDialog);
        if (result.hasError()) {
            TweetHelper.showErrorDialog(this, result.error, null);
            return;
        }
        if (0 == loader.getId()) {
            nameEdit.setText(result.value.getName());
            urlEdit.setText(result.value.getURL());
            locationEdit.setText(result.value.getLocation());
            descriptionEdit.setText(result.value.getDescription());
            profileLoaded = true;
            return;
        }
        DialogUtils.showToast(this, getString(R.string.info_saved));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Result<User>> loader) {
    }
}
