/*
 * Builds intents that start other apps through twicca's plugin protocol and through Simeji's
 * replace protocol. Each twicca action and category string is an enum constant name with a fixed
 * prefix, and the extras are tweet or user fields, mostly as strings. Showing a tweet, showing a
 * user and opening plugin settings go through a system chooser. Editing, uploading and the Simeji
 * intercept use startActivityForResult, so the caller's onActivityResult receives the outcome
 * under the given requestCode. If no app handles one of these three, ActivityNotFoundException is
 * caught and the caller's message is shown in a dialog. TweetEditParams carries the editor input,
 * split into prefix, body and suffix by TwitterUtils.TweetText.
 */
package net.galnoren.android.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.text.TextUtils;

/**
 * twiccaにアクセスするintentのラッパークラス
 *
 */
public final class TwiccaIntents {

    /**
     * 共有する
     * @param context
     * @param tweetData
     */
    public static void shareTweet(Context context, TweetData tweetData){
        // The action becomes "jp.r246.twicca.ACTION_SHOW_TWEET" through TwiccaAction.toAction.
        Intent intent = new Intent(TwiccaAction.toAction(TwiccaAction.ACTION_SHOW_TWEET));
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("android.intent.extra.TEXT", tweetData.getText());
        // Numeric values go out as strings through TextUtils.toStringOrEmpty; created_at is the
        // millisecond value from Date.getTime(), so getCreatedAt() must not return null.
        intent.putExtra("id", TextUtils.toStringOrEmpty(tweetData.getId()));
        intent.putExtra("created_at", TextUtils.toStringOrEmpty(tweetData.getCreatedAt().getTime()));
        intent.putExtra("source", tweetData.getSourceApp());
        intent.putExtra("in_reply_to_status_id", TextUtils.toStringOrEmpty(tweetData.getInReplyToStatusId()));

        intent.putExtra("user_screen_name", tweetData.getScreenName());
        intent.putExtra("user_name", tweetData.getUserName());
        intent.putExtra("user_id", TextUtils.toStringOrEmpty(tweetData.getUserId()));
        // The four image URL extras carry the icon sizes held in TweetData's public fields.
        intent.putExtra("user_profile_image_url", tweetData.originalIcon);
        intent.putExtra("user_profile_image_url_mini", tweetData.miniIcon);
        intent.putExtra("user_profile_image_url_normal", tweetData.profileIcon);
        intent.putExtra("user_profile_image_url_bigger", tweetData.biggerIcon);

        // The chooser has a null title and lets the user pick among the apps that handle the
        // action.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * 編集する
     * @param activity
     * @param requestCode
     * @param message 起動先が見つからなかった場合に表示するメッセージ
     * @param p
     */
    public static void editTweet(Activity activity, int requestCode, String message, TweetEditParams p) {
        Intent intent = new Intent(TwiccaAction.toAction(TwiccaAction.ACTION_EDIT_TWEET));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra names match the ExtraKey values, written here as literals; cursor is the only
        // int extra, and the rest are strings.
        intent.putExtra("android.intent.extra.TEXT", p.text);
        intent.putExtra("in_reply_to_status_id", p.inReplyToStatusId);
        intent.putExtra("prefix", p.prefix);
        intent.putExtra("suffix", p.suffix);
        intent.putExtra("user_input", p.userInput);
        intent.putExtra("cursor", p.cursor);

        // If no app handles the action, the caller's message is shown instead of the exception
        // reaching the caller.
        try {
        	activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        	DialogUtils.showInformation(activity, message);
        }
    }

    /**
     * 画像をアップロードする
     * @param activity
     * @param requestCode
     * @param uri
     * @param initialText
     * @param userScreenName
     * @param replyId
     * @param message
     */
    public static void uploadImage(Activity activity, int requestCode,
    		String message, Uri uri, String initialText, String userScreenName, String replyId) {
    	Intent intent = new Intent(TwiccaAction.toAction(TwiccaAction.ACTION_UPLOAD));
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Grants the receiving app read access to the content at uri, which is set as the intent
    	// data.
    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	intent.setData(uri);
    	intent.putExtra(ExtraKey.text.extraName, initialText);
    	// ExtraKey.twicca_user_screen_name maps to "jp.r246.twicca.USER_SCREEN_NAME", not to the
    	// plain user_screen_name key.
    	intent.putExtra(ExtraKey.twicca_user_screen_name.extraName, userScreenName);
    	intent.putExtra(ExtraKey.in_reply_to_status_id.extraName, replyId);

    	try {
        	activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        	DialogUtils.showInformation(activity, message);
        }
    }


    /**
     * ユーザ情報ページを表示する
     * @param context
     * @param user
     * @param owner
     * @param isOwnPage
     */
    public static void showUser(Context context, UserInfo user, UserInfo owner, boolean isOwnPage){
        Intent intent = new Intent(TwiccaAction.toAction(TwiccaAction.ACTION_SHOW_USER));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds "jp.r246.twicca.category.OWNER" when isOwnPage is true, otherwise
        // "jp.r246.twicca.category.USER", next to the default category.
        intent.addCategory(UserCategory.toCategory(isOwnPage? UserCategory.OWNER: UserCategory.USER));
        intent.putExtra("android.intent.extra.TEXT", user.getScreenName());
        intent.putExtra("name", user.getDisplayName());
        intent.putExtra("id", TextUtils.toStringOrEmpty(user.getId()));
        intent.putExtra("location", user.getLocation());
        intent.putExtra("url", user.getUrl());
        intent.putExtra("description", user.getDescription());
        intent.putExtra("user_profile_image_url", user.originalProfileImageUrl);
        intent.putExtra("user_profile_image_url_mini", user.miniProfileImageUrl);
        intent.putExtra("user_profile_image_url_normal", user.profileImageUrl);
        intent.putExtra("user_profile_image_url_bigger", user.biggerProfileImageUrl);
        // The owner_ extras repeat the same ten user fields for the owner account, so owner must
        // be non-null like user.
        intent.putExtra("owner_screen_name", owner.getScreenName());
        intent.putExtra("owner_name", owner.getDisplayName());
        intent.putExtra("owner_id", TextUtils.toStringOrEmpty(owner.getId()));
        intent.putExtra("owner_location", owner.getLocation());
        intent.putExtra("owner_url", owner.getUrl());
        intent.putExtra("owner_description", owner.getDescription());
        intent.putExtra("owner_profile_image_url", owner.originalProfileImageUrl);
        intent.putExtra("owner_profile_image_url_mini", owner.miniProfileImageUrl);
        intent.putExtra("owner_profile_image_url_normal", owner.profileImageUrl);
        intent.putExtra("owner_profile_image_url_bigger", owner.biggerProfileImageUrl);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * プラグイン設定画面を開く
     * @param context
     */
    public static void openPluginSettings(Context context) {
        Intent intent = new Intent(TwiccaAction.toAction(TwiccaAction.ACTION_PLUGIN_SETTINGS));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * ユーザアクションカテゴリ
     */
    public enum UserCategory {
        OWNER,
        USER;

        /**
         * Builds the category string from the constant name, e.g. OWNER becomes
         * "jp.r246.twicca.category.OWNER".
         */
        public static String toCategory(UserCategory category) {
        	return "jp.r246.twicca.category." + category.name();
        }
    }

    /**
     * アクションカテゴリ
     */
    public enum TwiccaAction {
        ACTION_SHOW_TWEET,
        ACTION_EDIT_TWEET,
        ACTION_SHOW_USER,
        ACTION_UPLOAD,
        ACTION_PLUGIN_SETTINGS;

        /**
         * Builds the action string from the constant name, e.g. ACTION_UPLOAD becomes
         * "jp.r246.twicca.ACTION_UPLOAD".
         */
        public static String toAction(TwiccaAction action) {
            return "jp.r246.twicca." + action.name();
        }
    }

    /**
     * Simejiアクションカテゴリ
     *
     */
    public enum SimejiAction {
    	/**
    	 * This action string is the bare constant name; the other two carry the full
    	 * com.adamrocker.android.simeji prefix.
    	 */
    	ACTION_LAUNCH_MUSHROOM("ACTION_LAUNCH_MUSHROOM"),
        ACTION_INTERCEPT("com.adamrocker.android.simeji.ACTION_INTERCEPT"),
        REPLACE("com.adamrocker.android.simeji.REPLACE");

        public final String actionName;

        SimejiAction(String name) {
        	this.actionName = name;
        }
    }

    /**
     * The single constant's name(), "replace_key", is the extra key that interceptEditTweet uses
     * for the text.
     */
    public enum ReplaceExtra {
    	replace_key
    }

    /**
     * インテントのextraキー定義
     *
     */
    public enum ExtraKey {
    	/**
    	 * Each constant keeps the literal extra name in extraName; most equal the constant name,
    	 * but text maps to "android.intent.extra.TEXT" and twicca_user_screen_name to a
    	 * twicca-prefixed key.
    	 */
    	text("android.intent.extra.TEXT"),
    	id("id"),
        latitude("latitude"),
        longitude("longitude"),
        created_at("created_at"),
        source("source"),
    	in_reply_to_status_id("in_reply_to_status_id"),
        user_screen_name("user_screen_name"),
    	user_name("user_name"),
    	user_id("user_id"),
    	user_profile_image_url("user_profile_image_url"),
    	user_profile_image_url_mini("user_profile_image_url_mini"),
    	user_profile_image_url_normal("user_profile_image_url_normal"),
    	user_profile_image_url_bigger("user_profile_image_url_bigger"),
    	prefix("prefix"),
    	suffix("suffix"),
    	user_input("user_input"),
    	cursor("cursor"),
    	twicca_user_screen_name("jp.r246.twicca.USER_SCREEN_NAME");

        public final String extraName;

        ExtraKey(String name) {
        	this.extraName = name;
        }

    }

    /**
     * 編集画面に渡すパラメータ
     */
    public static class TweetEditParams {
        /**
         * The constructor fills every field except quotedText and replyStatusText, which keep
         * their "" defaults.
         */
        public String text = "";
        public String quotedText = "";
        public String replyStatusText = "";
        public String inReplyToStatusId = "";
        public String prefix = "";
        public String suffix = "";
        public String userInput = "";
        public int cursor = 0;

        public TweetEditParams(TwitterUtils.TweetText t, String inReplyToStatusId, int cursor) {
            this.text = t.join();
            this.inReplyToStatusId = inReplyToStatusId;
            this.prefix = t.prefix;
            this.suffix = t.suffix;
            this.userInput = t.body;
            this.cursor = cursor;
        }
    }

    /**
     * Simejiの置換インテントで編集画面を起動する。
     *
     * @param activity 呼び出し元
     * @param requestCode アクティビティリクエスト時に使用するIDコード
     * @param message 起動先が見つからなかった場合に表示するメッセージ
     * @param p 入力エディタの設定
     */
    public static void interceptEditTweet(Activity activity, int requestCode, String message, TweetEditParams p) {
        // The Simeji ACTION_INTERCEPT action is sent with REPLACE as its category, and the whole
        // joined text goes under the "replace_key" extra.
        Intent intent = new Intent(SimejiAction.ACTION_INTERCEPT.actionName);
        intent.addCategory(SimejiAction.REPLACE.actionName);
        intent.putExtra(ReplaceExtra.replace_key.name(), p.text);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        	DialogUtils.showInformation(activity, message);
        }
    }
}
