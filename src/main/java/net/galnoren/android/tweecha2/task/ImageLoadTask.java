package net.galnoren.android.tweecha2.task;

import android.content.Context;
import android.widget.ImageView;

import net.galnoren.android.media.BitmapLoadTask;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha2.cache.UserIdCache;
import net.galnoren.android.tweecha2.edition.TweetHelper;

import twitter4j.TwitterException;

/**
 * Resolves a user by id and loads that user's profile image into an ImageView. A view that was
 * reused for another id is left alone.
 */
public class ImageLoadTask extends CompatAsyncTask<Void, Void, Boolean> {

    protected ImageView imageView;
    protected long itemId;

    public UserInfo result;

    /**
     * On a cache hit the stored user is shown at once, with no network fetch.
     */
    public static void load(Context context,
            ImageView imageView, long id) {
        ImageLoadTask task = new ImageLoadTask(context, imageView, id);
        UserInfo user = UserIdCache.get(context, id);
        if (user == null) {
            task.fetchImage();
        } else {
            task.result = user;
            task.showImage(true);
        }
    }

    private ImageLoadTask(Context context,
            ImageView imageView, long id) {
        super();
        this.context = context;
        this.imageView = imageView;
        this.itemId = id;

        // Tagに取得対象のIDを設定
        this.imageView.setTag(this.itemId);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return fetchImage();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showImage(result);
    }

    protected Boolean fetchImage() {
        try {
            result = UserIdCache.getOrFetch(context, itemId);
        } catch (TwitterException e) {
            this.exception = e;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void showImage(Boolean result) {
        if (exception != null) {
            return;
        }
        if (!result) return;

        // Tagを取得
        Object tag = imageView.getTag();
        if (tag == null) return;
        if (!(tag instanceof Long)) return;
        // 本来取得すべき項目と実際に取得した項目を比較
        long theId = (Long) tag;
        // If the view was tagged with another id after this task started, as happens with a
        // recycled row, the result is dropped and no stale image is drawn.
        if (itemId != theId) return;

        if (this.result == null) return;

        String url = TweetHelper.getAccountProfileImage(context, this.result);
        BitmapLoadTask.load(context, url, imageView, false, null);
    }

}
