/*
 * Runs Twitter's PIN-based OAuth sign-in. onCreate reads an intent extra: it either shows an
 * information panel or an embedded WebView, and the WebView is loaded with the authorization page
 * right away. OpenBrowserTask fetches the authorization URL off the main thread from the shared
 * TwitterAuth and loads it into the WebView or hands it to AppUtils.openUrl. PinVerifyTask then
 * exchanges the typed PIN through that same TwitterAuth for an access token. updateUserAccount
 * then fetches the account and its profile image and stores them in the database, and the activity
 * finishes with RESULT_OK.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.model.TwitterAuth;
import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.SignInWebViewClient;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.ui.image.ImageLoader;
import net.galnoren.text.DateUtils;
import net.galnoren.twitter.UserAgent;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class OAuthActivity extends AppCompatActivity {

    /**
     * Intent extra name; when the extra is true, onCreate shows the information panel instead of
     * the WebView login.
     */
    public static String OPEN_ON_BROWSER_KEY = "open_on_browser";
    /**
     * One instance serves both tasks: the authorization-URL request and the PIN-to-token exchange
     * both go through it.
     */
    private TwitterAuth oAuthManager = null;

    @Override
    public void onResume() {
        // The language is applied on resume in every edition except the Japan edition.
        if (!EditionUtils.isJapanEdition(this)) {
            TweetHelper.applyLanguage(this);
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        TweetHelper.setupActivity(this, R.layout.activity_oauth, R.string.title_activity_oauth2);
        oAuthManager = new TwitterAuth(TweetHelper.getConsumerKey(this), TweetHelper.getConsumerSecret(this));

        //- - - - - - - - - - - - - - - - - - - - - -
        // Verify PIN Code
        Button verifyButton = (Button) findViewById(R.id.oauthOkButton);
        verifyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The task reads the PIN from the text field when it is constructed, that
                        // is, at click time.
                        PinVerifyTask pinVerifyTask = new PinVerifyTask(view.getContext(), view);
                        pinVerifyTask.executeCompat();
                    }
                }
        );

        //- - - - - - - - - - - - - - - - - - - - - -
        // Open Chrome
        findViewById(R.id.open_chrome_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null WebView makes the task open the URL outside the app instead of loading it
                // here.
                OpenBrowserTask openBrowserTask = new OpenBrowserTask(OAuthActivity.this, null);
                openBrowserTask.executeCompat();
            }
        });

        if (shouldOpenOnBrowser()) {
            showExternalInfo();
        } else {
            showWebLogin();
        }
    }

    /**
     * Shows the WebView panel, hides the other two, then starts loading the authorization page.
     */
    public void showWebLogin() {
        findViewById(R.id.oauth_relativelayout).setVisibility(View.VISIBLE);
        findViewById(R.id.external_information_scroll_view).setVisibility(View.GONE);
        findViewById(R.id.fabric_layout).setVisibility(View.GONE);


        //- - - - - - - - - - - - - - - - - - - - - -
        // May be, you cannot authorize app.
        // Open information
        findViewById(R.id.if_you_cannot_authorize_app_textview).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View form = findViewById(R.id.send_the_screenshot_relativelayout);
                        // Each tap flips the screenshot form between visible and gone.
                        form.setVisibility(form.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
        );

        //- - - - - - - - - - - - - - - - - - - - - -
        // WebView - Sign In For PIN Code
        {
            // All cookies are removed and synced before the page loads, so no earlier session
            // cookie carries over into the sign-in page.
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();

            WebView webView = (WebView) findViewById(R.id.oauthWebView);
            webView.setWebViewClient(new SignInWebViewClient());
            // Cache, saved form data and saved passwords are cleared or turned off for the sign-in
            // page.
            webView.clearCache(true);
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);

            TextView user_agent_textview = (TextView) findViewById(R.id.user_agent_textview);
            String originalUserAgent = webView.getSettings().getUserAgentString();
            // The adjusted user agent is both shown on screen and set on the WebView, and the
            // logged line records the original and adjusted strings.
            String arrangedUserAgent = UserAgent.fixUserAgent(originalUserAgent);
            user_agent_textview.setText(arrangedUserAgent);
            SinLogger.debug("Original User Agent: " + originalUserAgent + ", Arranged User Agent: " + arrangedUserAgent);

            webView.getSettings().setUserAgentString(arrangedUserAgent);

            // Loading starts as soon as the panel is shown, without any user action.
            OpenBrowserTask openBrowserTask = new OpenBrowserTask(this, webView);
            openBrowserTask.executeCompat();
        }
    }

    public void showExternalInfo() {

        findViewById(R.id.oauth_relativelayout).setVisibility(View.GONE);
        findViewById(R.id.external_information_scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.fabric_layout).setVisibility(View.GONE);
    }

    /**
     * Returns false when there is no intent or the extra is absent.
     */
    public boolean shouldOpenOnBrowser() {
        Intent intent = getIntent();
        if (intent == null) return false;

        return intent.getBooleanExtra(OPEN_ON_BROWSER_KEY, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_oauth, menu);
        return true;
    }

    private class OpenBrowserTask extends CompatAsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;
        private Exception exception = null;
        private Activity activity = null;
        private WebView webView = null;

        /**
         * Set in doInBackground and read in onPostExecute; it stays null when the request fails.
         */
        private String requestUrl = null;

        public OpenBrowserTask(Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgress(activity, activity.getString(R.string.info_connecting));

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any exception is kept and reported on the UI thread, and the task returns false.
            try {
                //レスポンスからリクエストトークンを取得して、OAuth認証要求URLを作成
                this.requestUrl = oAuthManager.requestAuthorizationUrl(activity);
            } catch (Exception e) {
                exception = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress dialog is dismissed first. An error alert is shown if an exception was
            // stored, and nothing is opened unless the request succeeded.
            DialogUtils.dismissDialog(progressDialog);
            if (exception != null) {
                DialogUtils.showErrorAlert(activity, exception, null);
            }
            if (!success) return;
            if (this.webView != null) {
                this.webView.loadUrl(this.requestUrl);
                this.webView.requestFocus(View.FOCUS_DOWN);
            } else {
                AppUtils.openUrl(activity, this.requestUrl);
            }
        }
    }


    private class PinVerifyTask extends CompatAsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;
        private Exception exception = null;
        private Context context = null;
        /**
         * Read from the view while the task is built on the UI thread, because doInBackground runs
         * off it.
         */
        private String pinCode = ((EditText) findViewById(R.id.oauthPinEditText)).getText().toString();

        public PinVerifyTask(Context ctx, View view) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgress(context, context.getString(R.string.info_connecting));

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // An empty PIN returns false with no exception, so onPostExecute shows nothing and
                // the screen stays open.
                if ("".equals(pinCode)) {
                    return false;
                } else {
                    //アクセストークンを取得
                    oAuthManager.fetchAccessToken(pinCode);
                    String accessToken = oAuthManager.getAccessToken().getToken();
                    String accessTokenSecret = oAuthManager.getAccessToken().getTokenSecret();
                    // A null userInfo makes updateUserAccount always verify credentials and create
                    // a new account record.
                    updateUserAccount(context, true, null, accessToken, accessTokenSecret);
                }
            } catch (Exception e) {
                exception = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            DialogUtils.dismissDialog(progressDialog);
            if (exception != null) {
                // A NullPointerException is replaced by one carrying the
                // error_due_to_filtering_service message before the dialog shows it.
                if (exception instanceof NullPointerException)
                    exception = new NullPointerException(context.getString(R.string.error_due_to_filtering_service));
                TweetHelper.showErrorDialog(context, exception, null);
            }
            // On success the caller receives RESULT_OK with an empty intent.
            if (success) {
                Intent result_intent = new Intent();
                setResult(RESULT_OK, result_intent);
                finish();
            }
        }

    }

    /**
     * Combines the app's consumer key and secret with the user's token pair.
     */
    public static Twitter createTwitter(Context context, String accessToken, String accessTokenSecret) {
        return TwitterSession.createTwitter(context, TweetHelper.getConsumerKey(context), TweetHelper.getConsumerSecret(context)
                , new AccessToken(accessToken, accessTokenSecret));
    }

    /**
     * Blocking network and image work, so callers run it off the main thread, as PinVerifyTask
     * does. It verifies credentials unless a verify timestamp stored for this user passes the
     * 60-minute check. It then fetches the profile image, fills or creates the UserInfo, and saves
     * it with insertAccount.
     */
    public static UserInfo updateUserAccount(Context context, Boolean alwaysUpdate, UserInfo userInfo, String accessToken, String accessTokenSecret) throws TwitterException {

        //- - - - - - - - - - - - - - -
        // Verify
        Twitter twitter = createTwitter(context, accessToken, accessTokenSecret);
        User format = null;
        boolean updateUser = true;
        // With no userInfo, or when the stored string yields no date, updateUser stays true and
        // credentials are verified.
        if (userInfo != null) {
            String lastVerifiedString = PrefUtils.getString(context, "verify:" + String.valueOf(userInfo.getId()), null);
            Date lastVerified = DateUtils.parse("yyyy-MM-dd HH:mm:ss", lastVerifiedString);
            if (lastVerified != null) {
                // Verification is skipped when compareWithNow, given a 60-minute span, returns
                // zero or more for the stored time.
                if (DateUtils.compareWithNow(lastVerified, Calendar.MINUTE, 60) >= 0) {
                    updateUser = false;
                }
            }
        }
        if (updateUser) {
            format = twitter.verifyCredentials();
            PrefUtils.putString(context, "verify:" + String.valueOf(format.getId()), DateUtils.format("yyyy-MM-dd HH:mm:ss", new Date()));
            Log.e("verifyCredentials", "verifyCredentials");
        } else {
            // When verification is skipped, the user is fetched by the stored screen name instead.
            format = twitter.showUser(userInfo.getDisplayScreenName());
        }

        Bitmap profileImage = ImageLoader.fetchBitmap(context, format.getProfileImageURLHttps().toString());
        // A new UserInfo is built only when none was passed; otherwise the given one is refreshed
        // in place and the same object is returned.
        if (userInfo == null) {
            userInfo = new UserInfo(accessToken, accessTokenSecret, format, profileImage);
        } else {
            userInfo.initWithAccount(accessToken, accessTokenSecret, format, profileImage);
        }


        DatabaseHelper.getInstance(context).insertAccount(userInfo);

        return userInfo;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
