/*
 * Shows the accounts that retweeted one status. onCreate takes the status id from the launching
 * intent's extras, or from saved state when there are no extras, and restarts loader 0 with it.
 * onCreateLoader shows a progress dialog and starts a RetweetedByLoader. On a background thread,
 * that loader fetches the status and its retweets, caches each retweet and returns only their
 * cache keys. onLoadFinished dismisses the dialog, puts the retweet count in the title and hands
 * the keys to UserNameAdapter, whose rows read the cached tweet data back by key; tapping a row
 * opens SubActivity for that retweeter unless it is the current account.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;
import net.galnoren.android.tweecha2.model.Timeline;

import twitter4j.Status;

public class RetweetedByActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Result<Result.Holder>>, AdapterView.OnItemClickListener
{

	/**
	 * Id of the status whose retweeters are listed; it stays 0 unless the extras carry a positive
	 * id or, with no extras, saved state holds one.
	 */
	private long statusId = 0;

	private ProgressDialog progressDialog = null;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate only when the launching intent has no extras.
		outState.putLong("status_id", this.statusId);
	}

	@Override
	public void onResume()
	{
		TweetHelper.applyLanguage(this);

		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		DebugLog.trace.begin(true);

		TweetHelper.initActivity(this);

		super.onCreate(savedInstanceState);

		TweetHelper.setupActivity(this, R.layout.activity_retweeted_by, R.string.title_activity_retweeted_by);

		Bundle bundle = getIntent().getExtras();

		// Extras take precedence: if extras exist but lack a positive status_id, the field stays 0
		// and saved state is not consulted.
		if (bundle != null)
		{
			final long statusId = bundle.getLong("status_id");

			if (0L < statusId)
			{
				this.statusId = statusId;
			}
		}
		else if (savedInstanceState != null)
		{
			this.statusId = savedInstanceState.getLong("status_id");
		}

		ListView listView = (ListView)findViewById(R.id.mainListView);
		listView.setOnItemClickListener(this);

		Bundle loaderArgs = new Bundle();
		loaderArgs.putLong("status_id", statusId);

		// restartLoader discards any loader kept from an earlier instance, so every creation of
		// the activity fetches again.
		getSupportLoaderManager().restartLoader(0, loaderArgs, this);

		DebugLog.trace.end();
	}

	@Override
	protected void onDestroy()
	{
		DialogUtils.dismissDialog(this.progressDialog);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_retweeted_by, menu);

		return true;
	}

	/**
	 * Created only in onLoadFinished, and only when the retweet count is positive.
	 */
	private UserNameAdapter adapter = null;

	@Override
	public Loader<Result<Result.Holder>> onCreateLoader(int loaderId, Bundle args)
	{
		long statusId = args.getLong("status_id");

		Timeline timeline = new Timeline(this, statusId);

		// Dismissed in onLoadFinished, or in onDestroy if the activity goes away first.
		this.progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));

		RetweetedByLoader loader = new RetweetedByLoader(timeline);

		// RetweetedByLoader does not override onStartLoading, so loadInBackground runs only
		// because of this call.
		loader.forceLoad();

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Result<Result.Holder>> loader, Result<Result.Holder> result)
	{
		DialogUtils.dismissDialog(progressDialog);

		// hasError covers any exception raised during the fetch, which RetweetedByLoader stores in
		// result.error.
		if (result.hasError())
		{
			TweetHelper.showErrorDialog(this, result.error, null);
		}
		else
		{
			// The title uses the count reported on the status, formatted by formatLocalizedValue;
			// a count of 12 appends " (12)" in that format. The list itself holds whatever keys
			// getRetweets produced.
			long retweetCount = result.value.status.getRetweetCount();

			EditionUtils.setTitle(this, getString(R.string.title_activity_retweeted_by) + " (" + TweetHelper.formatLocalizedValue(this, Long.valueOf(retweetCount)) + ")");

			// With a zero count the loader never called getRetweets, so a toast is shown instead
			// of a list.
			if (0 < retweetCount)
			{
				try
				{
					adapter = new UserNameAdapter(this, AccountHelper.getAccount(this), R.layout.rowset_user, result.value.ids, TweetViewBinder.TimelineType.Others);
				}
				catch (Exception e)
				{
					TweetHelper.showErrorDialog(this, e, null);

					// Returning here leaves the list without an adapter.
					return;
				}

				ListView listView = (ListView)findViewById(R.id.mainListView);
				listView.setAdapter(adapter);
			}
			else
			{
				DialogUtils.showToast(this, getString(R.string.info_no_retweets));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Result<Result.Holder>> loader)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Adapter items are the cache keys produced by the loader.
		String statusKey = (String)((ListView)parent).getAdapter().getItem(position);

		TweetData tweetData = StatusCache.getSafe(this, statusKey);

		// Any exception in this block, including one from the account lookup or the cached data,
		// is shown in an alert instead of crashing.
		try
		{
			// A row for the signed-in account's own screen name does nothing when tapped.
			if (!AccountHelper.getAccount(this).getDisplayScreenName().equals(tweetData.getScreenName()))
			{
				Intent intent = new Intent(this, SubActivity.class);
				intent.putExtra("screen_name", tweetData.getScreenName());
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			DialogUtils.showErrorAlert(this, e, null);

			e.printStackTrace();
		}
	}

	/**
	 * Declared with the raw AsyncTaskLoader type, so loadInBackground returns Object, which
	 * reaches the callbacks typed as Result<Result.Holder>.
	 */
	public static class RetweetedByLoader extends AsyncTaskLoader
	{

		/**
		 * Supplies the context and the twitter client; its sinceId is used as the id of the status
		 * to look up.
		 */
		private final Timeline args;

		@Override
		public Object loadInBackground()
		{
			return fetchRetweeters();
		}

		public RetweetedByLoader(Timeline args)
		{
			super(args.context);
			this.args = args;
		}

		/**
		 * Never throws: every exception ends up in result.error. result.value is set only once
		 * showStatus has succeeded, so an early failure leaves it unset.
		 */
		public Result<Result.Holder> fetchRetweeters()
		{
			Result<Result.Holder> result = new Result<Result.Holder>();

			try
			{
				// Requested first because every TweetData built below needs the signed-in screen
				// name.
				String myScreenName = args.twitter.getScreenName();

				Status status = args.twitter.showStatus(args.sinceId);

				result.value = new Result.Holder(status);

				// ステータスをキャッシュする。
				TweetData tweetData = TweetHelper.createTweetData(args.context, myScreenName, status);

				if (0 < status.getRetweetCount())
				{
					TweetData cachedData = StatusCache.get(getContext(), tweetData.getKey());

					// The parent status is written to the cache and the database only when it is
					// not cached yet or its retweet count changed; for example, a cached count of
					// 4 against a fetched 5 triggers the write.
					if (cachedData == null || cachedData.getRetweetCount() != tweetData.getRetweetCount())
					{
						StatusCache.putByTweet(tweetData);

						DatabaseHelper.getInstance(getContext()).insertTweets(new TweetData[] { tweetData });
					}

					List<Status> retweets = args.twitter.getRetweets(args.sinceId);

					// Keys are added in the order getRetweets returns them, and putByTweet's
					// return value is the key that later reads use.
					for (Status retweet : retweets)
					{
						// キャッシュする。
						TweetData retweetData = TweetHelper.createTweetData(args.context, myScreenName, retweet);

						// ID だけをレスポンスの一覧に追加する。
						result.value.ids.add(StatusCache.putByTweet(retweetData));
					}
				}
			}
			catch (Exception e)
			{
				result.error = e;
			}

			return result;
		}

	}

	/**
	 * ArrayAdapter over cache keys; each row resolves its key to TweetData at display time instead
	 * of holding the tweet itself.
	 */
	public static class UserNameAdapter extends ArrayAdapter<String>
	{

		private Activity activity;

		private UserInfo dataSource;

		private int resourceId;

		private List<String> items;

		private TweetViewBinder.TimelineType displayMode;

		private LayoutInflater inflater;

		public UserNameAdapter(Activity activity, UserInfo dataSource, int resourceId, List<String> list, TweetViewBinder.TimelineType displayMode)
		{
			super(activity, resourceId, list);

			this.activity = activity;
			this.dataSource = dataSource;
			this.resourceId = resourceId;
			this.items = list;
			this.displayMode = displayMode;
			this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DebugLog.trace.begin();

			View rowsetView = convertView;
			TweetViewHolder holder = null;

			// Inflates only when there is no recycled view; the holder is kept in the view's tag
			// so recycled rows skip the findViewById work.
			if (rowsetView == null)
			{
				rowsetView = this.inflater.inflate(this.resourceId, null);

				holder = new TweetViewHolder(getContext(), rowsetView);
				rowsetView.setTag(holder);
			}
			else
			{
				holder = (TweetViewHolder)rowsetView.getTag();
			}

			String id = this.items.get(position);

			TweetData tweetData = StatusCache.getSafe(this.activity, id);

			// Applied before the null check, so a row whose key is missing from the cache still
			// gets the RetweetedBy view type but no bound content.
			holder.applyViewType(TweetViewHolder.ViewType.RetweetedBy);

			if (tweetData == null)
			{
				return rowsetView;
			}

			// A new binder is built on every getView call; it fills the holder's views from the
			// cached tweet.
			TweetViewBinder binder = new TweetViewBinder(this.activity, this.dataSource, null, rowsetView, holder, tweetData, TweetViewBinder.ViewMode.RetweetedBy, displayMode, R.drawable.ic_action_search);

			binder.bindTweet();

			return rowsetView;
		}

	}

}
