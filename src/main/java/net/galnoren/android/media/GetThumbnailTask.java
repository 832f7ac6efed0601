/*
 * Loads the media thumbnails for one tweet row in two phases. The background phase runs
 * expandShortUrls, which resolves shortened links in the tweet's media and expanded URLs and
 * caches the resulting media links on the TweetData. The UI phase, displayThumbnails, loads one
 * image per link at a size chosen from the image-quality preference and shows a play badge for
 * video-like media. It then posts a 5 ms delayed runnable that corrects the list scroll position,
 * using the position it saved before loading. The tag written onto containerView by the
 * constructor must still match at display time, or nothing is shown.
 */
package net.galnoren.android.media;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.cache.UrlCache;
import net.galnoren.text.TextUtils;

public class GetThumbnailTask extends CompatAsyncTask {
	private ImageView[] thumbnailViews;
	private View[] loadingIndicators;
	private ImageView[] videoIcons;
	private ImageView placeholderView;
	private Boolean isDetail;
	private TweetData sourceData;
	private ImageLoadTask.DisplayMode listener;
	private ListView listView;
	/**
	 * The first visible index and the pixel top of the first child, captured before thumbnails
	 * change row heights; both stay 0 when not captured, and the delayed runnables read them.
	 */
	private int savedFirstVisible = 0, savedTop = 0;
	private View containerView;
	private String tag;
	/**
	 * Cleared when the tweet already had entities, so the delayed scroll correction is posted only
	 * after a fresh extraction.
	 */
	private boolean shouldRepost = true;
	private final Runnable restoreScrollRunnable = new Runnable() {
		public void run() {
			restoreScrollPosition();
		}
	};
	private final Runnable updateLayoutRunnable = new Runnable() {
		public void run() {
			showAndRestoreScroll();
		}
	};
	private Context context;
	private TweetViewBinder appState;

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Both return paths of expandShortUrls give true, and onPostExecute casts the result back
		// to Boolean.
		return expandShortUrls();
	}

	@Override
	protected void onPostExecute(Object result) {
		displayThumbnails((Boolean) result);
	}

	public GetThumbnailTask(
		Context context, ListView listView, TweetData sourceData, Boolean isDetail,
		View containerView, String tag, TweetViewBinder appState,
		ImageView[] thumbnailViews, ImageView[] videoIcons, ImageView placeholderView,
		ImageLoadTask.DisplayMode listener
	) {
		this.context = context;
		this.listView = listView;
		this.sourceData = sourceData;
		this.isDetail = isDetail;
		this.containerView = containerView;
		this.appState = appState;
		// Indicators for the mode matching isDetail, indexed in parallel with thumbnailViews.
		this.loadingIndicators = appState.viewHolder.getLoadingIndicators(isDetail ? TweetViewBinder.ViewMode.Detail : TweetViewBinder.ViewMode.Timeline);
		this.thumbnailViews = thumbnailViews;
		this.videoIcons = videoIcons;
		this.placeholderView = placeholderView;
		this.listener = listener;
		this.tag = tag;
		// If the container is rebound to another task before this one finishes, its tag changes
		// and displayThumbnails returns without touching the views.
		this.containerView.setTag(tag);
	}

	public Boolean expandShortUrls(Void... params) {
		// Entities computed by an earlier task are reused as they are.
		if (sourceData.entities != null) {
			shouldRepost = false;
			return true;
		}

		// Builds two aligned lists: media URLs with their own types, then expanded URLs each typed
		// unknown. For example, 2 media URLs and 1 expanded URL give 3 URLs with types [t0, t1,
		// unknown].
		List<MediaType> allTypes = new ArrayList<MediaType>(sourceData.mediaTypes);
		List<String> allUrls = new ArrayList<String>(sourceData.mediaUrls);
		allUrls.addAll(sourceData.expandedUrls);
		for (int i = 0; i < sourceData.expandedUrls.size(); i++) {
			allTypes.add(MediaType.unknown);
		}

		for (int i = 0; i < allUrls.size(); i++) {
			String url = allUrls.get(i);
			// Each match is expanded through UrlCache, and the result replaces the whole list
			// entry i, not just the matched part of the string.
			Pattern p = Pattern.compile("https?://(t.co|bit.ly|goo.gl)/\\w+");
			Matcher m = p.matcher(url);
			while (m.find()) {
				String expanded = "";
				try {
					expanded = UrlCache.expandUrl(m.group());
				} catch (ProtocolException e) {
					DebugLog.error("tweecha", "ERR-GetThumbnailTask-003: " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					DebugLog.error("tweecha", "ERR-GetThumbnailTask-004: " + e.getMessage());
					e.printStackTrace();
				}
				allUrls.set(i, expanded);
			}
		}
		// Stored on the tweet, so any later task for the same TweetData takes the early return
		// above.
		sourceData.entities = MediaLinkExtractor.extract(
			(MediaType[]) allTypes.toArray(new MediaType[] {}),
			(String[]) allUrls.toArray(new String[] {}),
			sourceData.mediaVideoUrls.toArray(new String[] {})
		);
		return true;
	}

	protected void displayThumbnails(Boolean succeeded) {
		if (succeeded == false) return;
		if (!tag.equals(containerView.getTag())) {
			return;
		}
		if (sourceData.entities.size() == 0) {
			return;
		}
		// savedFirstVisible and savedTop is the position before update
		if (listView != null) {
			savedFirstVisible = listView.getFirstVisiblePosition();
			// savedTop stays 0 when the list is empty or has no child view.
			if (listView.getCount() > 0) {
				View top = listView.getChildAt(0);
				if (top != null) {
					savedTop = top.getTop();
				}
			}
		}
		for (int i = 0; i < sourceData.entities.size(); i++) {
			MediaLinkExtractor.MediaLink entity = sourceData.entities.get(i);
			// Entities beyond the number of thumbnail slots are not shown.
			if (i >= thumbnailViews.length) break;
			// Medium stays in effect when the stored preference is not a valid enum name and
			// valueOf throws.
			AppPreferences.ImageQuality quality = AppPreferences.ImageQuality.medium;
			try {
				quality = isDetail ? AppPreferences.ImageQuality.valueOf(AppPreferences.getImageQualityOnDetailScreen(context))
					: AppPreferences.ImageQuality.valueOf(AppPreferences.getImageQualityOnTimeline(context));
			} catch (Exception e) {
				// nop
			}
			String thumbnailUrlString;
			// Each quality level picks the next size up: high uses fullUrl, medium largeUrl, low
			// mediumUrl, and any other level smallUrl.
			if (AppPreferences.ImageQuality.high == quality) {
				thumbnailUrlString = entity.fullUrl;
			} else if (AppPreferences.ImageQuality.medium == quality) {
				thumbnailUrlString = entity.largeUrl;
			} else if (AppPreferences.ImageQuality.low == quality) {
				thumbnailUrlString = entity.mediumUrl;
			} else {
				thumbnailUrlString = entity.smallUrl;
			}

			// The badge is hidden first because the view may still show a previous tweet's state.
			// It is shown again for video, animated GIF, or URLs matching the YouTube, Vine or
			// GifAnimation patterns.
			videoIcons[i].setVisibility(View.GONE);
			ImageView videoIconView = null;
			if (MediaType.video == entity.type) {
				videoIconView = videoIcons[i];
			} else if (MediaType.animated_gif == entity.type) {
				videoIconView = videoIcons[i];
			} else if (entity.url.matches(MediaLinkExtractor.MediaService.YouTube.pattern)) {
				videoIconView = videoIcons[i];
			} else if (entity.url.matches(MediaLinkExtractor.MediaService.Vine.pattern)) {
				videoIconView = videoIcons[i];
			} else if (entity.url.matches(MediaLinkExtractor.MediaService.GifAnimation.pattern)) {
				videoIconView = videoIcons[i];
			}
			try {
				if (null != videoIconView) {
					videoIconView.setVisibility(View.VISIBLE);
				}
				// With no thumbnail URL, the entity is still attached to the view under
				// tag_thumbnail_url and the image is cleared. Video-like entries keep their
				// loading indicator visible.
				if (TextUtils.isEmpty(thumbnailUrlString)) {
					// setting thumbnail dummy object
					thumbnailViews[i].setTag(R.string.tag_thumbnail_url, entity);
					thumbnailViews[i].setImageBitmap(null);
					if (null != videoIconView) {
						// force loading indicator
						loadingIndicators[i].setVisibility(View.VISIBLE);
					}
				} else {
					// force load picture
					URL url = new URL(thumbnailUrlString);
					try {
						// If display throws, a warning alert is shown and the loop moves to the
						// next entity, so that view's visibility is left unchanged.
						ImageLoadTask.display(
							context, appState, entity, url, loadingIndicators[i],
							thumbnailViews[i], videoIconView, isDetail, placeholderView, listener
						);
					} catch (Exception e) {
						DialogUtils.showWarningAlert(context, e, context.getString(R.string.info_rejected_async_task));
						continue;
					}
				}
			} catch (MalformedURLException e) {
				DialogUtils.showWarning(context, e, thumbnailUrlString);
				e.printStackTrace();
				continue;
			}

			// Only detail mode makes the view visible here; in the timeline, visibility is left as
			// it was.
			if (isDetail) thumbnailViews[i].setVisibility(View.VISIBLE);

		}

		if (shouldRepost) {
			if (!isDetail) {
				// postDelayed queues the correction on the calling thread's looper, 5 ms later,
				// after the current message has finished.
				new Handler().postDelayed(restoreScrollRunnable, 5);
			} else {
				new Handler().postDelayed(updateLayoutRunnable, 5);
			}
		}

		// Empty hook, called after every pass that gets past the three early returns.
		onThumbnailsShown();
	}

	public void restoreScrollPosition() {
		// The overflow height is subtracted from the saved top. For example, savedFirstVisible 4,
		// savedTop -30 and overflow 120 give setSelectionFromTop(4, -150).
		int handheld = appState.measureThumbnailOverflow();

		// keep the scroll position only when away from the top of the list
		if (1 >= savedFirstVisible) return;
		// Returns when either condition holds, unlike showAndRestoreScroll, which skips only when
		// both hold.
		if (savedTop == 0) return;

		listView.setSelectionFromTop(savedFirstVisible, savedTop - handheld);
		return;
	}

	public void showAndRestoreScroll() {
		// In detail mode this sums height plus vertical margins of each non-GONE thumbnail: two
		// visible thumbnails of height 200 with 4 px margins give 416. In the timeline it uses the
		// container's own layout params.
		int reservedHeight = 0;
		if (isDetail) {
			ImageView[] thumbnailImages = thumbnailViews;
			for (View thumbnailImage : thumbnailImages) {
				if (View.GONE != thumbnailImage.getVisibility()) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbnailImage.getLayoutParams();
					reservedHeight += lp.height + lp.topMargin + lp.bottomMargin;
				}
			}
		} else {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
			reservedHeight += lp.height + lp.topMargin + lp.bottomMargin;
		}

		// Acts only when the container was hidden; an already visible container gets no scroll
		// change.
		if (View.GONE == containerView.getVisibility()) {
			containerView.setVisibility(View.VISIBLE);
			// keep the scroll position only when away from the top of the list
			if (1 >= savedFirstVisible && 0 == savedTop) {
				// do nothing
			} else {
				listView.setSelectionFromTop(savedFirstVisible, savedTop - reservedHeight);
			}
			containerView.invalidate();
		}
	}

	protected void onThumbnailsShown() {
		return;
	}
}
