/*
 * Lets the user pick several timeline rows and start a reply addressed to their authors. onCreate
 * reads the column id, row keys, initially selected key and scroll position from intent extras,
 * and shows the rows through TimelineAdapter with this activity as its ViewBinder. Tapping a row
 * toggles its key in selectedItems, and bind recolours that row. The reply button joins the
 * distinct display names of the selected cached tweets into text for TweetActivity; when
 * TweetActivity returns RESULT_OK, its key_status extra becomes this activity's result.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Column;

public class SelectMultipleTweetsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TimelineAdapter.ViewBinder
{

	private String columnId = null;

	/**
	 * Keys of the rows shown, in list order, passed to TimelineAdapter as its items.
	 */
	private ArrayList<String> itemIds = null;

	private String selectedId = null;

	private int listPosition = 0;

	private int listPositionY = 0;

	private List<String> selectedItems = new ArrayList<String>();

	/**
	 * A LinkedHashSet, so repeated display names collapse while the selection order is kept; two
	 * selected tweets by one author yield that name once.
	 */
	private LinkedHashSet<String> selectedTexts = new LinkedHashSet<String>();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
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

		TweetHelper.setupActivity(this, R.layout.activity_select_multiple_tweets, R.string.title_activity_select_multiple_tweets);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null)
		{
			this.columnId = bundle.getString("column_id");
			this.itemIds = bundle.getStringArrayList("item_ids");
			this.selectedId = bundle.getString("selected_id");
			this.listPosition = bundle.getInt("list_position");
			this.listPositionY = bundle.getInt("list_position_y");
		}
		else if (savedInstanceState != null)
		{
			// Nothing is written in onSaveInstanceState, so without extras there is no list to
			// rebuild and the activity closes.
			finish();

			return;
		}

		ListView listView = (ListView)findViewById(R.id.mainListView);
		listView.setOnItemClickListener(this);

		ImageButton replyImageButton = (ImageButton)this.findViewById(R.id.replyImageButton);
		ImageButton cancelImageButton = (ImageButton)this.findViewById(R.id.cancelImageButton);

		replyImageButton.setOnClickListener(this);
		cancelImageButton.setOnClickListener(this);

		// The caller's row starts selected; it is added without the status/user key check that
		// onItemClick applies.
		this.selectedItems.add(selectedId);

		TweetViewBinder.TimelineType timelineType = TweetViewBinder.parseTimelineType(this.columnId);

		TimelineAdapter adapter = null;

		try
		{
			adapter = new TimelineAdapter(this, AccountHelper.getAccount(this), R.layout.rowset_timeline, TweetViewBinder.ViewMode.Timeline, itemIds, timelineType, this);
		}
		catch (Exception e)
		{
			DialogUtils.showErrorAlert(this, e, null);

			e.printStackTrace();

			finish();

			return;
		}

		listView.setAdapter(adapter);

		// Restores the caller's scroll position: row listPosition is placed listPositionY pixels
		// below the top.
		listView.setSelectionFromTop(listPosition, listPositionY);

		DebugLog.trace.end();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		String statusKey = (String)((ListView)parent).getAdapter().getItem(position);

		// Only keys of the status or user type can be toggled. Other rows ignore
		// clicks.
		if (!statusKey.contains(":" + TweetData.TweetType.status.name() + ":") && !statusKey.contains(":" + TweetData.TweetType.user.name() + ":"))
		{
			return;
		}

		// A second tap on a selected key removes it, so tapping the same row twice leaves it
		// unselected.
		if (this.selectedItems.contains(statusKey))
		{
			this.selectedItems.remove(statusKey);
		}
		else
		{
			this.selectedItems.add(statusKey);
		}

		// Recolours the tapped row right away to match its new selection state.
		bind(statusKey, view);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cancelImageButton:
				finish();
				return;

			case R.id.replyImageButton:
				// Ignored when nothing is selected, which happens once the initial key has been
				// toggled off.
				if (this.selectedItems.size() <= 0)
				{
					return;
				}

				this.selectedTexts.clear();

				for (String id : this.selectedItems)
				{
					TweetData tweetData = StatusCache.getSafe(this, id);

					// Keys missing from the cache are skipped; if all of them are, TweetActivity
					// still starts, with empty text.
					if (tweetData == null)
					{
						continue;
					}

					this.selectedTexts.add(tweetData.getDisplayName());
				}

				StringBuilder builder = new StringBuilder();

				for (String text : this.selectedTexts)
				{
					// Each name is followed by a space, so the names "a" and "b" give "a b ".
					builder.append(text + " ");
				}

				String text = "" + builder.toString();

				Intent intent = new Intent(this, TweetActivity.class);

				intent.putExtra("tweet_texts", text);

				// Request code 1 is the case handled in onActivityResult.
				startActivityForResult(intent, 1);

				return;

			default:
				break;
		}

		DialogUtils.showNotImplemented(this);
	}

	/**
	 * Called from onItemClick for the tapped row, where message is that row's key; this activity
	 * is also handed to TimelineAdapter as its ViewBinder.
	 */
	@Override
	public void bind(String message, View rowsetView)
	{
		int backgroundColorResId = 0;

		if (this.selectedItems.contains(message))
		{
			backgroundColorResId = Column.backgroundColorRes(AppPreferences.getBackgroundColorOfMe(this));
		}

		// A resource id of 0 removes the background, so deselected rows lose the highlight.
		rowsetView.setBackgroundResource(backgroundColorResId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1: // TweetActivity
				if (RESULT_OK == resultCode)
				{
					Intent intent = new Intent();
					intent.putExtra("key_status", data.getStringExtra("key_status"));

					setResult(RESULT_OK, intent);

					finish();
				}
				break;
		}
	}

}
