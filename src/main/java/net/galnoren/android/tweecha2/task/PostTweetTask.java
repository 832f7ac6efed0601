/*
 * Posts a status update with an optional reply target, attachment URL and uploaded media IDs,
 * retries some HTTP failures, and closes the compose screen on success. The constructor only
 * stores its inputs. The background step builds a StatusUpdate from them and calls updateStatus in
 * a loop that ends on success, on cancellation or on a final error. On success handleResult
 * returns the posted text to the caller under "key_status", finishes the screen, deletes the
 * account's saved draft and shows a sent toast. The context must be an Activity, because
 * handleResult casts it to one.
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.text.TextUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class PostTweetTask extends CompatAsyncTask<Void, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private Exception error;
    private Context context;
    private Twitter twitter;
    private AppPreferences.ImageUploadService draft;
    private String text;
    private long replyToId;
    private String imageUrl;
    private String accountKey;
    private String successMessage;
    /**
     * Its size is read unconditionally, so this must not be null; an empty list adds no media.
     */
    private ArrayList<Long> mediaIds;

    public PostTweetTask(Context context, Twitter twitter,
            AppPreferences.ImageUploadService draftImage, String tweet,
            long inReplyToStatusId, String imageUrl, ArrayList<Long> mediaIds, String accountKey) {
        super();
        this.context = context;
        this.twitter = twitter;
        this.draft = draftImage;
        this.text = tweet;
        this.replyToId = inReplyToStatusId;
        this.imageUrl = imageUrl;
        this.mediaIds = mediaIds;
        this.accountKey = accountKey;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgressNoCancel(context, context.getString(R.string.dialog_post_tweet_text));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StatusUpdate status = new StatusUpdate(text);
        // An ID of zero or below means the post is not a reply.
        if (0 < replyToId) {
            status.inReplyToStatusId(replyToId);
        }
        if (TextUtils.isNotEmpty(imageUrl)) {
            status.setAttachmentUrl(imageUrl);
        }
        if (mediaIds.size() > 0) {
            // Copies the boxed list into the primitive array that setMediaIds takes; for example,
            // [10, 20] becomes {10, 20}.
            long[] media_ids = new long[mediaIds.size()];
            for (int i = 0; i < mediaIds.size(); i++) {
                media_ids[i] = mediaIds.get(i);
            }
            status.setMediaIds(media_ids);
        }

        // 4xx/5xxエラーの場合は最大3回まで試行する
        int timeoutCount = 3;
        // Each 4xx or 5xx status decrements the counter and loops again, so the third such failure
        // stores the error and returns false after at most three calls. Any other status code
        // fails on the first try.
        while (!isCancelled()) {
            try {
                twitter.updateStatus(status);
            } catch (TwitterException e) {
                Integer statusCode = e.getStatusCode();
                // The status code is checked by its first digit as text, so both 404 and 503 count
                // as retryable.
                if (statusCode.toString().startsWith("5")
                        || statusCode.toString().startsWith("4")) {
                    timeoutCount--;
                    if (timeoutCount <= 0) {
                        error = e;
                        return false;
                    }
                    continue;
                } else {
                    error = e;
                    return false;
                }
            }
            // Reached only when updateStatus returns without throwing.
            break;
        }

        successMessage = context.getString(R.string.info_tweet_sent);
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation dismisses the dialog and calls showResult(false), which picks the cancelled
        // message because isCancelled is true.
        DialogUtils.dismissDialog(progressDialog);
        showResult(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        DialogUtils.dismissDialog(progressDialog);
        if (error != null) {
            TweetHelper.showErrorDialog(context, error, null);
        }

        if (!result) return;

        Intent intent = new Intent();
        intent.putExtra("key_status", text);
        ((Activity)context).setResult(Activity.RESULT_OK, intent);
        ((Activity)context).finish();
        // The draft is deleted only after a successful post, so a failed post keeps it.
        DatabaseHelper.getInstance(context).deleteDraft(accountKey);
        showResult(result);
    }

    protected void showResult(Boolean result) {
        // Only a cancelled, unsuccessful run replaces the message; otherwise the text set by the
        // background step is shown.
        if (!result && isCancelled()) {
            successMessage = context.getString(R.string.info_cancelled);
        }
        // 完了メッセージ表示
        DialogUtils.showToast(context, successMessage);
    }

}
