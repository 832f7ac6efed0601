/*
 * Static helpers for Twitter text and navigation. They split a tweet into its leading reply
 * mentions, body and trailing " RT @"/" QT @" part; pull hashtags, mentions and status ids out of
 * text; format elapsed time; and build twitter.com and favstar.fm URLs. The open methods turn
 * those URLs into ACTION_VIEW intents. Each method that pins its intent to the com.twitter.android
 * package first calls isOfficialAppInstalled and does nothing, or returns null, when that check
 * fails. TweetText depends on stripReplyPrefix and extractRetweetComment.
 */
package net.galnoren.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

/**
 * Twitterに関する共通処理
 *
 */
public final class TwitterUtils {

	/**
	 * ツイートテキストを表す
	 *
	 */
	public static class TweetText {
		public String prefix;
		public String body;
		public String suffix;

		public TweetText(String text) {
			this.prefix = stripReplyPrefix(text);
			this.suffix = extractRetweetComment(text);
			//取り出さなかったテキスト群
			if(text.length() < this.prefix.length()+this.suffix.length()) {
				// Prefix and suffix can share a space and so together be longer than the text. In
				// "@a RT @b x", prefix "@a " (3) plus suffix " RT @b x" (8) is 11 against a length
				// of 10, so body becomes "".
				this.body = "";
			} else {
				this.body = text.substring(this.prefix.length(), text.length()-this.suffix.length());
			}
		}

		/**
		 * 返信、本文、引用文を結合して返す
		 * @return
		 */
		public String join(){
			return prefix + body + suffix;
		}
	}

	public static String toMention(String name) {
		return "@" + name;
	}

	public static String toFullWidthMention(String name) {
		return "＠" + name;
	}

	public static String stripMentionPrefix(String name) {
		String result = name;
		if(result.startsWith("@")) {
			result = result.substring(1);
		}
		if(result.startsWith("＠")) {
			result = result.substring(1);
		}
		return result;
	}

	public static String profileUrlWithoutScheme(String screenName){
		return "twitter.com/" + screenName;
	}

	public static String getUserUrl(String screenName){
		return "https://" + profileUrlWithoutScheme(screenName);
	}


	/**
	 * テキストからハッシュタグを列挙する
	 * @param text ツイートテキスト
	 * @return ハッシュタグリスト（＃付）
	 */
	public static List<String> extractHashtags(String text) {
		List<String> results = new ArrayList<String>();
		text = text.replace("\u3000", " ");
		Pattern pattern = Pattern.compile("#[\\S]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {
		  String result = matcher.group();
		  results.add(result);
		}
		return results;
	}

	/**
	 * テキストからメンションを列挙する。重複は取り除く。
	 * @param text
	 * @return
	 */
	public static Set<String> extractMentions(String text){
		Set<String> results = new HashSet<String>();
		text = text.replace("\u3000", " ");
		// Names are returned without "@". The set removes exact duplicates only, so "@Bob @bob"
		// keeps both, and the HashSet gives no order.
		Pattern pattern = Pattern.compile("@[a-zA-Z0-9_]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()){
			results.add(matcher.group().substring(1));
		}
		return results;
	}

	/**
	 * 経過時間を表示する
	 * @param context
	 * @param date
	 * @param showDate
	 * @param secondsRes
	 * @param minutesRes
	 * @param hoursRes
	 * @param dateRes
	 * @return
	 */
	public static String formatElapsedTime(Context context, Date date, boolean showDate
			, int secondsRes, int minutesRes, int hoursRes, int dateRes) {
		long now = new Date().getTime();
       	long created = date.getTime();

       	String prefix="";
       	long diff=0;

       	// Ranges are under 60 s, under 1 h and under 24 h, each using integer division. For
       	// example, 90 minutes is 5,400,000 ms, which lands in the hours branch and passes 1. A
       	// date in the future gives a negative difference and falls in the seconds branch.
       	if(60 * 1000 > now - created) {
           	diff = (now - created) / 1000;
           	prefix = context.getString(secondsRes, diff);
        }
        else if(60 * 60 * 1000 > now - created) {
           	diff = (now - created) / (60 * 1000);
           	prefix = context.getString(minutesRes, diff);
        }
        else if(24 * 60 * 60 * 1000 > now - created) {
           	diff = (now - created) / (60 * 60 * 1000);
           	prefix = context.getString(hoursRes, diff);
        }
        else if(showDate){
           	// Beyond 24 hours the date is formatted with the dateRes pattern only when showDate is
           	// true; otherwise the result is "".
           	prefix = DateUtils.format(context.getString(dateRes), date);
        }

		return prefix;
	}

	/**
	 * ユーザページをfavstar.fm経由で開く
	 * @param context
	 * @param screenName
	 */
	public static void openFavstarUser(Context context, String screenName){
		Uri uri = Uri.parse("http://favstar.fm/users/"+screenName+"/recent");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		context.startActivity( intent );
	}

	/**
	 * ツイートをfavstar.fm経由で開く
	 * @param context
	 * @param screenName
	 * @param statusId
	 */
	public static void openFavstarStatus(Context context, String screenName, long statusId){
		Uri uri = Uri.parse("http://favstar.fm/users/"+screenName+"/status/"+statusId);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		context.startActivity( intent );
	}

	public static void openFavstar(Context context, String screenName, long statusId){
		openFavstarStatus(context, screenName, statusId);
	}

	/**
	 * ツイートの画面遷移URLを取得する
	 * @param useMobiel
	 * @param showFavoritesList
	 * @param screenName ユーザ名
	 * @param tweetId ツイートID
	 * @return ツイートURL
	 */
	public static String buildTweetUrl(boolean useMobiel, boolean showFavoritesList, String screenName, long tweetId) {
		return "https://" + (useMobiel ? "mobile." : "") +"twitter.com/"+ screenName
				+ (0 < tweetId ? "/status/"+ tweetId +(showFavoritesList? "/favorites":""):"");
	}

    public static String buildRetweetUrl(long statusId){
        return "https://twitter.com/intent/retweet?tweet_id="+Long.toString(statusId);
    }

    public static String buildFavoriteUrl(long statusId){
        return "https://twitter.com/intent/favorite?tweet_id="+Long.toString(statusId);
    }

	public static String buildTweetIntentUrl(String text, long inReplyTo){
        String url = "";
        try{
	        // The reply form is used only when text is empty and inReplyTo is positive. Otherwise
	        // text is URL-encoded as UTF-8 and inReplyTo is dropped, which matches the reply,
	        // quote and plain cases described for openOfficialTweetForResult.
	        if(TextUtils.isEmpty(text) && 0 < inReplyTo){
	            url = "https://twitter.com/intent/tweet?in_reply_to="+Long.toString(inReplyTo);
	        }
	        else{
	            url = "https://twitter.com/intent/tweet?text="+URLEncoder.encode(text, "UTF-8");
	        }
        }catch(UnsupportedEncodingException ex){
        	ex.printStackTrace();
        }
        return url;
    }

	/**
	 * Twitterを開く
	 * @param useMobiel
	 * @param showFavoritesList
	 * @param context
	 * @param screenName
	 * @param statusId
	 */
	public static void openInBrowser(boolean useMobiel, boolean showFavoritesList, Activity context, String screenName, long statusId){
        String url = buildTweetUrl(useMobiel, showFavoritesList, screenName, statusId);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		context.startActivity( intent );
	}

	/**
	 * ツイートを公式アプリで開く
	 * @param activity
	 * @param screenName
	 * @param statusId
	 */
	public static void openOfficialTweet(Activity activity, String screenName, long statusId){
		if(!isOfficialAppInstalled(activity)){
			return;
		}
		String url = buildTweetUrl(false, false, screenName, statusId);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Pinning the package sends the view to the official app instead of the browser; if
		// starting it throws, an alert is shown.
		intent.setPackage("com.twitter.android");
		try{
			activity.startActivity(intent);
		}catch(Exception ex){
			DialogUtils.showAlert(activity, "Cannot open tweet on the official twitter app.");
		}
	}

	public static void openStatus(Activity activity, String screenName, long statusId){
		openOfficialTweet(activity, screenName, statusId);
	}

	public static void openFavorite(Activity activity, long statusId){
		if(!isOfficialAppInstalled(activity)){
			return;
		}
		String url = buildFavoriteUrl(statusId);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.twitter.android");
		activity.startActivity(intent);
	}

   public static void openRetweet(Activity activity, long statusId){
	   if(!isOfficialAppInstalled(activity)){
		   return;
	   }
	   String url = buildRetweetUrl(statusId);
	   Uri uri = Uri.parse(url);
	   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
       intent.setPackage("com.twitter.android");

       activity.startActivity(intent);
   }

	/**
	 * ツイッターの公式アプリをIntent経由で呼び出す。
	 * 返信：inReplyToSet=IDセット、tweetText=empty
	 * 引用ツイート：inReplyToSet=empty,tweetText=~~~~
	 * 通常のツイート：inReplyToSet=empty,tweetText=~~~~
	 * @param activity
	 * @param requestCode
	 * @param path インテントの入力パラメータ
	 * @param tweetStatusId リプライ先
	 */
	public static void openOfficialTweetForResult(Activity activity, int requestCode, String path, long tweetStatusId) {
		if(!isOfficialAppInstalled(activity)){
			return;
		}
		// path is the tweet text, not a URL path; it and tweetStatusId go to buildTweetIntentUrl,
		// which picks the reply or text form.
		String url = buildTweetIntentUrl(path, tweetStatusId);

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		intent.setPackage("com.twitter.android");
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openForResult(Activity activity, int requestCode, String path, long tweetStatusId) {
		openOfficialTweetForResult(activity, requestCode, path, tweetStatusId);
	}

	/**
	 * 公式Twitterアプリがインストールされているか
	 * @param activity
	 * @return
	 */
	public static boolean isOfficialAppInstalled(Activity activity){
		// Passes the official app's package name and its display name from the string resources to
		// AppUtils.confirmInstallApp.
		return AppUtils.confirmInstallApp(activity, "com.twitter.android",
				activity.getString(ResourceIds.StringIds.twitter_official_app));
	}

	/**
	 * プロフィールを公式アプリで開くIntentを作る。
	 * @param activity 呼び出し元
	 * @param screenName プロフィールを開くユーザスクリーン名
	 */
	public static Intent buildOfficialProfileIntent(Activity activity, String screenName){
		if(!isOfficialAppInstalled(activity)){
			// null means the app check failed; openUserForResult relies on this and returns
			// without starting anything.
			return null;
		}
		String url = getUserUrl(screenName);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		intent.setPackage("com.twitter.android");
		return intent;
	}

	public static void openUserForResult(Fragment fragment, int requestCode, String screenName){
		Intent intent = buildOfficialProfileIntent(fragment.getActivity(), screenName);
		if(intent == null)
			return;
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * 先頭の返信を意味するメンション群を取り出す
	 * @param text 対象テキスト
	 * @return 先頭の返信メンション群
	 */
	public static String stripReplyPrefix(String text) {
		// Group 1 keeps only the run of "@name " tokens at the start, each of which needs a
		// trailing space. "@a @b hi" gives "@a @b ", while "@a" alone or "hi @a" gives "".
		return text.replaceAll(
				"^((@[\\S]+ )*)((.|\\n)*)",
				"$1"
				);
	}

	/**
	 * 引用ツイートからコメント部分を取得する
	 * @param text 対象テキスト
	 * @return 引用コメント
	 */
	public static String extractRetweetComment(String text){
		// $2 is the last repetition of " RT @…" or " QT @…" that runs to the end, e.g. " RT @b: x"
		// from "@a hi RT @b: x". A space is required before RT, so text that begins with "RT @b"
		// yields "".
		String retweet = text.replaceAll(
				"^(.|\\n)*?( (RT|QT) @(.|\\n)*)*$",
				"$2"
				);

		//RTがない場合、入力がnullとなる
		if(retweet == null || "null".equals(retweet))
		{
			retweet = "";
		}

        //可変長の本文指定なので、改行だけの場合は無視する
        if("\n".equals(retweet)){
            retweet = "";
        }

        if("null\n".equals(retweet)){
            retweet = "";
        }

		return retweet;
	}

	/**
	 * メンション群を抽出する
	 * @param text
	 * @return ユーザ名
	 */
	public static List<String> findMentionList(String text) {
		// Unlike extractMentions, this pattern also accepts hyphens and keeps duplicates in a
		// list.
		return TextUtils.findAllMatches(text, "@[\\d\\w\\-]+", 0);
	}

	/**
	 * 複数のURLからツイートステータスIDを抽出する。
	 * @param urls
	 * @return
	 */
	public static long parseStatusId(String... urls){
		String statusRegex = "twitter.com/[^/]+/status/([0-9]+)";
		long statusId = -1;
		for(String url : urls){
			Pattern statusPattern = Pattern.compile(statusRegex, Pattern.CASE_INSENSITIVE);
			Matcher m = statusPattern.matcher(url);
			if(m.find()){
				statusId = Long.parseLong(m.group(1));
				break;
			}
		}
		return statusId;
	}

	/**
	 * ツイートのパスを作る
	 * @param screenName
	 * @param statusId
	 * @return
	 */
	public static String buildStatusPath(String screenName, long statusId){
        // A statusId of 0 or less gives the profile path "twitter.com/name"; otherwise the result
        // is "twitter.com/name/status/id", without a scheme.
        return statusId <= 0 ? profileUrlWithoutScheme(screenName) : "twitter.com/"+screenName+"/status/"+Long.toString(statusId);
	}

	/**
	 * ツイートのURLを作る
	 * @param screenName
	 * @param statusId
	 * @return
	 */
	public static String getStatusUrl(String screenName, long statusId){
		return "https://" + buildStatusPath(screenName, statusId);
	}

	/**
	 * 引用ツイートを探す検索クエリを作る
	 * @param screenName
	 * @param statusId
	 * @return
	 */
	public static String buildQuotedTweetsQuery(String screenName, long statusId){
		String url = 0 < statusId ? getStatusUrl(screenName, statusId) : profileUrlWithoutScheme(screenName);
		return "-RT -/photo/ " + url;
	}

	/**
	 * 画像をリサイズして取得する
	 * @param url
	 * @return
	 */
	public static InputStream loadResizedImage(String url){
		int maxWidth = 2048;
		int maxHeight = 2048;
		int quality = 95;
		// Passes a 2048 by 2048 bound and a quality of 95 to ImageUtils.openScaledImageStream and
		// returns its stream unchanged.
		InputStream in =net.galnoren.android.media.ImageUtils.openScaledImageStream(
		  url, maxWidth, maxHeight, quality);
		return in;
	}

	public static int getMaxTweetLength() {
		return 280;
	}
}
