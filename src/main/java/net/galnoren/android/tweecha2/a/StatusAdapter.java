/*
 * Shows a list of saved filters as tweet-style rows. getView reuses a TweetViewHolder kept in the
 * row's tag. It turns the filter into a synthetic TweetData with buildStatus and hands that to
 * TweetViewBinder in timeline mode. Between calls the adapter remembers the list's first visible
 * position, which tells it whether the requested row lies at or above the previously visible top.
 */
package net.galnoren.android.tweecha2.a;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TweetData.TweetType;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewBinder.TimelineType;
import net.galnoren.android.tweecha2.TweetViewBinder.ViewMode;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.model.Filter;

public class StatusAdapter extends ArrayAdapter<Filter> {
	private int layoutResource;
	private List<Filter> statuses;
	private LayoutInflater inflater;
	private Activity activity;
	private UserInfo account;

	/**
	 * Set by each getView from the scroll-direction check; true means the requested row is at or
	 * above the first visible position recorded on the previous call, and only then does the
	 * binder receive the ListView.
	 */
	private Boolean scrolling = false;
	/**
	 * First visible position of the parent ListView as read during the previous getView; it starts
	 * at 0.
	 */
	private int firstVisible;

	public StatusAdapter(Activity activity, UserInfo account, int textViewResourceId, List<Filter> statuses) {
		super(activity, textViewResourceId, statuses);
		this.activity = activity;
		this.account = account;
		this.layoutResource = textViewResourceId;
		this.statuses = statuses;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TweetViewHolder viewHolder = null;
		// A null view means there is nothing to recycle, so a row is inflated and its holder is
		// stored as the tag; recycled rows already carry that tag.
		if (null == view) {
			// create view holder
			view = inflater.inflate(layoutResource, null);
            viewHolder = new TweetViewHolder(getContext(), view);
			view.setTag(viewHolder);
		} else {
            viewHolder = (TweetViewHolder)view.getTag();
		}

		Filter filter = statuses.get(position);
		TweetData tweet = buildStatus(account, filter);
        viewHolder.applyViewType(TweetViewHolder.ViewType.Tweet);

		if (null == filter) {
			return view;
		}

		// with scroll direction
		if (firstVisible >= position) {
			scrolling = true;
		} else if (firstVisible < position) {
			scrolling = false;
		}

		ListView listView = (ListView) parent;
		firstVisible = listView.getFirstVisiblePosition();
		if (!scrolling) {
			listView = null;
		}

		(new TweetViewBinder(activity, account, listView, view, viewHolder, tweet, ViewMode.Timeline, TimelineType.OtherFunction, R.drawable.ic_action_search))
                .bindTweet();
		return view;
	}

	/** Builds a status row that represents the given filter for the account. */
	public TweetData buildStatus(UserInfo userInfo, Filter filter) {
		// The result has id -1 and in-reply-to user id -1. It carries the filter's query as text
		// and the filter's display form as HTML, and it takes the account's names and its four
		// icon URLs. The filter's target and since id fill the in-reply-to fields, and the edition
		// name is the source app.
		TweetData status = new TweetData();

		status.setAccount(userInfo.getDisplayScreenName());
		status.setType(TweetType.status);
		status.setId(-1);
		status.setUserId(userInfo.getId());
		status.setScreenName(userInfo.getDisplayScreenName());
		status.setUserName(userInfo.getDisplayName());
		status.setText(filter.getQuery());
		status.setHtml(filter.getDisplayQuery());
		status.setMentions("");
		status.setCreatedAt(filter.getCreatedAt());
		status.setSourceApp(EditionUtils.getEditionName(activity));
		status.originalIcon = userInfo.originalProfileImageUrl;
		status.miniIcon = userInfo.miniProfileImageUrl;
		status.profileIcon = userInfo.profileImageUrl;
		status.biggerIcon = userInfo.biggerProfileImageUrl;
		status.setInReplyToScreenName(filter.getTarget());
		status.setInReplyToStatusId(filter.getSinceId());
		status.setInReplyToUserId(-1);
		status.setExtraLabel("");
		status.setRetweetCount(0);
		status.setSenderScreenName("");

		status.setProtected(false);
		status.setFavorited(false);
		status.setEnabled(false);
		status.setLinkCache(null);
		
		return status;
	}
}
