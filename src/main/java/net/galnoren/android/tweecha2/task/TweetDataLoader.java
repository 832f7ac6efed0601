/*
 * Runs a timeline fetch off the UI thread through the support-library loader and packages the
 * outcome as a Result. The constructor copies each LoaderParams field into final fields.
 * loadInBackground delegates to loadData, which writes the request parameters, the current item
 * count and the position into the result extras, then builds and loads a Timeline from the copied
 * fields. An Exception or OutOfMemoryError is stored in the result's error instead of being
 * thrown, so callers check error before reading "request_data".
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.support.v4.content.AsyncTaskLoader;

import java.io.Serializable;

import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.model.Result;
import net.galnoren.android.tweecha2.model.Timeline;
import net.galnoren.android.ui.ListViewAdapterHolder;

public class TweetDataLoader extends AsyncTaskLoader<Object> {

    private final Activity activity;
    private final boolean notify;
    private final UserInfo source;
    private final ListViewAdapterHolder cursor;
    private final int index;
    private final TweetViewBinder.ViewMode timelineKind;
    private final String screenName;
    private final int position;
    private final TimelineSettings searchSource;
    private final long sinceId;
    private final long maxId;
    private final ListPosition tweetList;
    private final TweetViewBinder.TimelineType searchKind;

    public TweetDataLoader(LoaderParams params) {
        // params.activity is handed to the loader as its context.
        super(params.activity);

        // The whole parameter object is kept so loadData can put it in the result extras under
        // "update_tweet_params".
        this.params = params;

        this.activity = params.activity;
        this.notify = params.notify;
        this.source = params.source;
        this.cursor = params.cursor;
        this.index = params.index;
        this.timelineKind = params.timelineKind;
        this.screenName = params.screenName;
        this.position = params.position;
        this.searchSource = params.searchSource;
        this.sinceId = params.sinceId;
        this.maxId = params.maxId;
        this.tweetList = params.tweetList;
        this.searchKind = params.searchKind;
    }

    /**
     * This null initializer runs before the constructor body, so the constructor's assignment is
     * the value that stays.
     */
    private LoaderParams params = null;

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    /**
     * Extras written before a failure remain in the returned result. A null tweetList throws at
     * the "item_size" line and ends up in error, the same as a load failure.
     */
    public Result<Object> loadData() {
        final Result<Object> result = new Result("get_data", null);
        try {
            result.extras.putSerializable("update_tweet_params", this.params);

            result.extras.putInt("item_size", this.tweetList.getTags().size());

            // "index" carries the position field, not the index field.
            result.extras.putInt("index", this.position);

            Timeline timeline
                    = new Timeline(this.activity, this.notify, this.screenName,
                    this.tweetList, this.position, this.searchSource,
                    this.sinceId, this.maxId);
            timeline.load();
            result.extras.putSerializable("request_data", timeline);
        } catch (Exception e) {
            result.error = e;
        } catch (OutOfMemoryError me) {
            result.error = me;
        }

        return result;
    }

    /**
     * Fields start at the defaults shown, and the loader's constructor copies them unchanged.
     */
    public static class LoaderParams implements Serializable {
        public Activity activity = null;
        public boolean notify = false;
        public UserInfo source = null;
        public ListViewAdapterHolder cursor = null;
        public int index = 0;
        public TweetViewBinder.ViewMode timelineKind = TweetViewBinder.ViewMode.Timeline;
        public String screenName = null;
        public int position = 0;
        public TimelineSettings searchSource = null;
        public long sinceId = 0;
        public long maxId = 0;
        public ListPosition tweetList = null;
        public TweetViewBinder.TimelineType searchKind = null;
    }
}
