/*
 * Lists the stored Twitter accounts and lets the user pick one, add one through OAuth, or delete
 * one; the chosen account goes back to the caller as the activity result. Adding starts
 * OAuthActivity with request code 0, and a successful result reloads the list and returns its
 * first entry. A browser callback arriving as an intent with an oauth_verifier is exchanged for an
 * access token in the background, saved, and returned the same way. The edition level caps how
 * many accounts are usable: AccountAdapter grays rows past the cap, and clicking them shows the
 * limit dialog instead.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TwitterAuth;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.ProgressAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.a.AccountAdapter;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.text.TextUtils;

import twitter4j.TwitterException;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Also read by AccountAdapter; positions 0 through maxAccounts - 1 are usable, and with 0 no
	 * row is usable and adding is refused.
	 */
	public int maxAccounts = 0;
	public List<UserInfo> accounts = null;
	public static String callbackUrl = "tweecha://twitterlogin";
	/**
	 * Static, so it outlives activity instances; onNewIntent does nothing while it is null.
	 */
	private static TwitterAuth twitterSession;

	@Override
	public void onResume() {
		TweetHelper.applyLanguage(this);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TweetHelper.initActivity(this);
		super.onCreate(savedInstanceState);
		TweetHelper.setupActivity(this, R.layout.activity_account, R.string.title_activity_account);

		((Button) findViewById(R.id.addAccountButton)).setOnClickListener(this);
		((Button) findViewById(R.id.addAccountButton)).setOnLongClickListener(this);

		ListView listView = (ListView) findViewById(R.id.accountListView);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		// set max account
		this.maxAccounts = EditionUtils.getEditionLevel(this);

		loadAccounts();

		// Passing the launching intent through onNewIntent lets an OAuth callback that starts this
		// activity be handled like one delivered later.
		Intent intent = getIntent();
		if (null != intent) {
			onNewIntent(intent);
		}
	}

	/** load accounts from db */
	protected void loadAccounts() {
		// A fresh list replaces the field before loading, so accounts.size() in addAccount
		// reflects the latest load; if loading throws, the error is shown and the ListView keeps
		// its previous adapter.
		this.accounts = new ArrayList<UserInfo>();
		try {
			DatabaseHelper.getInstance(AccountActivity.this).loadAccounts(null, accounts);
		} catch (Exception e) {
			DialogUtils.showErrorAlert(this, e, null);
			e.printStackTrace();
			return;
		}

		AccountAdapter adapter = new AccountAdapter(this, R.layout.row_account, accounts);
		ListView accountListView = (ListView) findViewById(R.id.accountListView);
		accountListView.setAdapter(adapter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_account, menu);
		return true;
	}

	public void showAccountLimit() {
		if (EditionUtils.isPrimePackage(this)) {
			DialogUtils.showInformation(this, "The maximum amount of usable accounts is 5. You have reached the limit.");
		} else {
			EditionUtils.showPrimeDialog(this, R.string.you_can_use_up_to_5_accounts, EditionUtils.getPrimePlusLevel(this));
		}
	}

	public void addAccount(boolean onBrowser) {

		// show
		if (maxAccounts <= accounts.size()) {
			showAccountLimit();
			return;
		}

		// start auth
		Intent intent = new Intent(this, OAuthActivity.class);
		intent.putExtra(OAuthActivity.OPEN_ON_BROWSER_KEY, onBrowser);
		// Request code 0 is the one onActivityResult acts on.
		startActivityForResult(intent, 0);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri == null)
        	return;

    	if (twitterSession == null)
    		return;

    	// show wait
    	new ProgressAsyncTask(this, "Wait...") {
        	boolean success = false;
        	UserInfo userInfo = null;
        	TwitterException error = null;

			@Override
			protected Void runInBackground(Void... params) {
				// A callback without a verifier ends the task with neither a user nor an error, so
				// dismissProgress only closes the progress display.
				String verifier = uri.getQueryParameter("oauth_verifier");
				if (TextUtils.isEmpty(verifier))
					return null;
										
	        	try {
					twitterSession.accessToken = twitterSession.authorization.getOAuthAccessToken(twitterSession.requestToken, verifier);
	        		// The new token pair is saved by OAuthActivity.updateUserAccount, and the user
	        		// it returns is what gets handed back to the caller.
	        		userInfo = OAuthActivity.updateUserAccount(context, true, null, twitterSession.accessToken.getToken(), twitterSession.accessToken.getTokenSecret());
	        		success = true;
				} catch (TwitterException e) {
                    Log.e("login", e.getMessage());
					error = e;
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void dismissProgress(Void result) {
				// Runs when the task completes: a stored account finishes the activity through
				// returnAccount, and a Twitter error shows an alert.
				if (null != userInfo)
					returnAccount(userInfo);
				else if (null != error)
					DialogUtils.showErrorAlert(AccountActivity.this, error, null);
				super.dismissProgress(result);
			}
    	}.executeCompat();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addAccountButton) {
			addAccount(false);
		} else {
			DialogUtils.showNotImplemented(this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press passes true to open authorization in the browser; a plain click passes
		// false.
		if (v.getId() == R.id.addAccountButton) {
			addAccount(true);
		}
		return true;
	}
	
	public void selectFirstAccount() {
	    loadAccounts();
		// Returns whatever account the reload places at position 0.
		UserInfo account = (UserInfo) ((ListView) findViewById(R.id.accountListView)).getItemAtPosition(0);
		returnAccount(account);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (RESULT_OK != resultCode) {
				return;
			}
			selectFirstAccount();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Item id 1 is the only one onContextItemSelected acts on; any other id shows the
		// not-implemented notice.
		menu.add(0, 1, 0, getString(R.string.label_delete_account));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ListView listView = (ListView) findViewById(R.id.accountListView);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() != 1) {
			DialogUtils.showNotImplemented(this);
			return true;
		}

		final UserInfo userInfo = (UserInfo) listView.getItemAtPosition(menuInfo.position);

		DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_delete_account, userInfo.getDisplayScreenName()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// delete default account
					if (AppPreferences.getScreenName(AccountActivity.this).equals(userInfo.getScreenName())) {
						AppPreferences.setUserId(AccountActivity.this, 0);
						AppPreferences.setScreenName(AccountActivity.this, null);
					}
					DatabaseHelper.getInstance(AccountActivity.this).deleteAccount(userInfo.getScreenName());
					// Reloading rebuilds the adapter so the deleted row disappears.
					loadAccounts();
				}
			}
		});

		return true;
	}

	public void returnAccount(UserInfo am) {
		// finish
		DatabaseHelper.getInstance(AccountActivity.this).updateAccountLoginTime(am.getScreenName());
		Intent intent = new Intent();
		intent.putExtra("user_id", am.getId());
		intent.putExtra("screen_name", am.getDisplayScreenName());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) findViewById(R.id.accountListView);

		// Example: with maxAccounts 2, clicking the third row (position 2) shows the limit dialog
		// and returns nothing.
		if (maxAccounts <= position) {
			showAccountLimit();
			return;
		}

		if (0 == listView.getCount()) {
			DialogUtils.showErrorMessage(this, "AccountActivity", "onItemClick", "No account. contact support@mail.example");
		}

		UserInfo account = (UserInfo) listView.getItemAtPosition(position);
		returnAccount(account);
	}
}
