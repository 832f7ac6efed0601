/*
 * Displays a timeline whose items are string keys into StatusCache, and each key is resolved to a
 * TweetData when its row is drawn. Keys containing the read_more or spacer type render as
 * placeholder rows. Other rows get a view type chosen from the ViewMode, are bound by
 * TweetViewBinder and are then passed to an optional ViewBinder hook. In Timeline mode with the
 * quoted-tweets preference on, a bound row triggers fetchStatusAt, which loads the quoted tweet in
 * the background, stores it and inserts its key right after the quoting row.
 */
package net.galnoren.android.tweecha2.a;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.DelegatingAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewBinder.TimelineType;
import net.galnoren.android.tweecha2.TweetViewBinder.ViewMode;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.text.TextUtils;

import twitter4j.TwitterException;

public class TimelineAdapter extends ArrayAdapter<String> {
	private int layoutResource;
	private ArrayList<String> items;
	private LayoutInflater inflater;
	private Activity activity;
	private UserInfo account;
	public ViewMode mode;
	private TimelineType option;

	/**
	 * True when the row being drawn is at or above the first visible position recorded on the
	 * previous getView call; only then does the binder receive the ListView.
	 */
	private boolean scrollingUp = false;
	private int firstVisible;

	/**
	 * Optional hook; the six-argument constructor leaves it null and getView then skips it.
	 */
	private ViewBinder listener;

	public TimelineAdapter(Activity activity, UserInfo account, int textViewResourceId, ViewMode mode, ArrayList<String> items, TimelineType option) {
		this(activity, account, textViewResourceId, mode, items, option, null);
	}

	public TimelineAdapter(Activity activity, UserInfo account, int textViewResourceId, ViewMode mode, ArrayList<String> items, TimelineType option,
			ViewBinder listener) {
		super(activity, textViewResourceId, items);
		this.activity = activity;
		this.account = account;
		this.layoutResource = textViewResourceId;
		this.mode = mode;
		this.items = items;
		this.option = option;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	/** Fetches the tweet quoted by the status at the given position and inserts it right below. */
	public void fetchStatusAt(final int position, final int firstVisibleFixed) {
		String key = items.get(position);
		TweetData nowStatus = StatusCache.getSafe(activity, key);
		if (null == nowStatus) {// cache has been removed.
			return;
		}

		// already got info
		if (0 < nowStatus.index) {
			return;
		}

		// no quoted status in the urls
		long quotedStatusId = TwitterUtils.parseStatusId(nowStatus.expandedUrls.toArray(new String[0]));
		// A result of zero or less is treated as no quoted status in the expanded URLs.
		if (0 >= quotedStatusId) {
			return;
		}

		// quoted tweet already follows
		int nextPosition = position + 1;
		// Example: if the quoting row is at 4 and the key at 5 resolves to a tweet whose id equals
		// the quoted id, nothing is fetched.
		if (nextPosition < items.size()) {
			String nextKey = items.get(nextPosition);
			TweetData nextStatus = StatusCache.getSafe(activity, nextKey);
			if (null != nextStatus) {
				if (quotedStatusId == nextStatus.getId()) {
					return;
				}
			}
		}

		// fetch
		new DelegatingAsyncTask(activity, null, new DelegatingAsyncTask.Callback() {
			@Override
			public Object call(Object[] args) {
				// params
				long quotedStatusId = Long.parseLong(args[0].toString());
				// Arguments arrive in the order passed to executeCompat(): quoted id, quoting id, user id.
				long nowStatusId = Long.parseLong(args[1].toString());
				long userId = Long.parseLong(args[2].toString());

				TweetData quotedStatus = null;
				// Twitter errors and executor rejections are only logged; either one leaves
				// quotedStatus null, the task returns null and handleResult ignores it.
				try {
					quotedStatus = StatusCache.getOrFetch(activity,
							TweetData.buildKey(account.getDisplayScreenName(), TweetData.TweetType.status.name(), quotedStatusId, nowStatusId));
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}

				if (null == quotedStatus) {
					return null;
				}

				// the quoting status id is kept as index so that the key refers to it
				if (quotedStatus.valid) {
					quotedStatus.index = nowStatusId;
					quotedStatus.sortOrder = userId;
					DatabaseHelper.getInstance(activity).insertTweets(new TweetData[] { quotedStatus });
				}

				return quotedStatus;
			}

			@Override
			public void handleResult(Object result) {
				if (null == result) {
					return;
				}
				TweetData quotedStatus = (TweetData) result;

				String prefix = TweetData.buildKeyWithoutSuffix(account.getDisplayScreenName(), TweetData.TweetType.status.name(), quotedStatus.index);
				// The prefix is rebuilt from quotedStatus.index, the quoting status id, and must
				// equal an item for getPosition to find it; -1 means that row is no longer in the
				// list.
				int nowStatusPosition = getPosition(prefix);
				if (0 > nowStatusPosition) {
					return;
				}
				// scroll check
				if (firstVisibleFixed > firstVisible) {
					return;
				}

				int quotedStatusPosition = nowStatusPosition + 1;

				// already inserted
				if (quotedStatusPosition < getCount()) {
					if (TextUtils.equalsNullSafe(getItem(quotedStatusPosition), quotedStatus.getKey())) {
						return;
					}
				}

				insert(quotedStatus.getKey(), quotedStatusPosition);
				notifyDataSetChanged();
			}
		}).executeCompat(quotedStatusId, nowStatus.getId(), nowStatus.getUserId());
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DebugLog.PerformanceLog.begin();
		TweetViewHolder viewHolder = null;
		if (null == view) {
			view = inflater.inflate(layoutResource, null);
			DebugLog.PerformanceLog.step("view inflated");
			viewHolder = new TweetViewHolder(getContext(), view);
			DebugLog.PerformanceLog.step("viewHolder created");
			view.setTag(viewHolder);
			DebugLog.PerformanceLog.step("viewHolder set tag");
		} else {
            viewHolder = (TweetViewHolder)view.getTag();
			DebugLog.PerformanceLog.step("viewHolder got from tag");
		}

		String key = items.get(position);
		TweetData tweet = StatusCache.getSafe(activity, key);

		// Placeholder keys hold their type between colons; a read_more key in the last position
		// gets the bottom variant.
		if (key.contains(":" + TweetData.TweetType.read_more.name() + ":")) {
			if (items.size() == position + 1) {
				viewHolder.applyViewType(TweetViewHolder.ViewType.ReadMoreAtBottom);
			} else {
				viewHolder.applyViewType(TweetViewHolder.ViewType.ReadMore);
			}
			return view;
		}

		if (key.contains(":" + TweetData.TweetType.spacer.name() + ":")) {
			viewHolder.applyViewType(TweetViewHolder.ViewType.Spacer);
			return view;
		}

		if (ViewMode.ListMember == mode || ViewMode.ListMemberOthers == mode) {
            viewHolder.applyViewType(TweetViewHolder.ViewType.ListMember);
		} else if (ViewMode.RetweetedBy == mode) {
            viewHolder.applyViewType(TweetViewHolder.ViewType.RetweetedBy);
		} else if (ViewMode.Detail == mode) {
            viewHolder.applyViewType(TweetViewHolder.ViewType.Detail);
		} else {
            viewHolder.applyViewType(TweetViewHolder.ViewType.Tweet);
		}
		DebugLog.PerformanceLog.step("viewMode set");

		// The view type is applied before this check, so a key whose cache entry is gone still
		// gets a row of the right type, just without being bound.
		if (null == tweet) {// cache has been removed.
			return view;
		}

		// with scroll direction
		if (firstVisible >= position) {
			scrollingUp = true;
		} else if (firstVisible < position) {
			scrollingUp = false;
		}

		ListView listView = (ListView) parent;
		firstVisible = listView.getFirstVisiblePosition();
		if (!scrollingUp) {
			listView = null;
		}

		// volume up/down scroll
		if (null != listView && AppPreferences.isVolumeKeyPressed(activity)) {
			AppPreferences.setVolumeKeyPressed(activity, false);
			listView = null;
		}
		DebugLog.PerformanceLog.step("scroll direction checked");

		boolean dataSet = (new TweetViewBinder(activity, account, listView, view, viewHolder, tweet, mode, option, R.drawable.ic_action_search))
                .bindTweet();

		if (null != listener) {
			listener.bind(key, view);
		}

		DebugLog.PerformanceLog.end();

		// QuotedTweet check
		if (dataSet) {
			if (ViewMode.Timeline == mode && AppPreferences.isDisplaysQuotedTweets(activity)) {
				this.fetchStatusAt(position, firstVisible);
			}
		}

		return view;
	}

	/**
	 * Called after each bound tweet row with its key and view; placeholder rows and rows missing
	 * from the cache never reach it.
	 */
	public interface ViewBinder {
		public void bind(String key, View view);
	}
}
