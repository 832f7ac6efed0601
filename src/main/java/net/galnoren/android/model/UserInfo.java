/*
 * A serializable profile record for a Twitter account. It is filled either field by field through
 * setters or in one pass from a twitter4j User. The User constructor stamps the fetch time and
 * copies the profile. The account constructor and initWithAccount also keep the access token pair
 * and the profile picture as PNG bytes. createAccessStore then builds a TwitterSession from
 * whatever tokens are stored at that moment, so it must run after those tokens are set.
 */
package net.galnoren.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.Date;

import net.galnoren.android.media.ImageUtils;
import twitter4j.User;

public class UserInfo implements Serializable {
    private long id;
    private String screenName = "";
    /**
     * Stays null until a User constructor, initWithAccount or a setter assigns it. Both
     * setFetchedAt and setFetchedDate write to this same field.
     */
    private Date fetchedAt = null;
    private String accessToken = "";
    private String accessTokenSecret = "";
    private String displayName = "";
    private String displayScreenName = "";
    private String description = "";
    private String descriptionHtml = "";
    private String location = "";
    private String url = null;
    public String originalProfileImageUrl = null;
    public String miniProfileImageUrl = null;
    public String profileImageUrl = null;
    public String biggerProfileImageUrl = null;
    private String bannerUrl = null;
    /**
     * Starts as an empty array rather than null. The setter stores the caller's array reference
     * and the getter returns it, so changes through either side are shared.
     */
    private byte[] imageBytes = new byte[0];
    private int statusesCount = 0;
    private int friendsCount = 0;
    private int followersCount = 0;
    private int favouritesCount = 0;
    private int listedCount = 0;
    private boolean verified = false;
    /**
     * Boxed, unlike verified, so setProtected accepts null and getProtected can then return null.
     */
    private Boolean isProtected = false;
    /**
     * Null until createAccessStore runs.
     */
    public TwitterSession accessStore = null;

    /**
     * Leaves every field at its default, ready to be filled through the setters.
     */
    public UserInfo() {
    }

    public UserInfo(User user) {
        fetchedAt = new Date();
        populateFrom(user);
    }

    public UserInfo(String accessToken, String accessTokenSecret, User user, Bitmap profileImage) {
        initWithAccount(accessToken, accessTokenSecret, user, profileImage);
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * getScreenName, getAccountName and getUserAccount all return the same field.
     */
    public String getAccountName() {
        return screenName;
    }

    public String getUserAccount() {
        return screenName;
    }

    public Date getFetchedAt() {
        return fetchedAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public Date getFetchedDate() {
        return fetchedAt;
    }

    public long getId() {
        return id;
    }

    public String getDisplayScreenName() {
        return displayScreenName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public int getStatusesCount() {
        return statusesCount;
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getFavouritesCount() {
        return favouritesCount;
    }

    public int getListedCount() {
        return listedCount;
    }

    /**
     * Boxes the primitive field, so this never returns null.
     */
    public Boolean getVerified() {
        return verified;
    }

    public Boolean getProtected() {
        return isProtected;
    }

    /**
     * Parses the stored HTML again on every call rather than caching the result.
     */
    public Spanned getDescriptionSpanned() {
        return Html.fromHtml(descriptionHtml);
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void setFetchedAt(Date fetched_at) {
        this.fetchedAt = fetched_at;
    }

    public void setAccessToken(String access_token) {
        this.accessToken = access_token;
    }

    public void setAccessTokenSecret(String access_token_secret) {
        this.accessTokenSecret = access_token_secret;
    }

    public void setFetchedDate(Date fetched_date) {
        this.fetchedAt = fetched_date;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDisplayScreenName(String display_screen_name) {
        this.displayScreenName = display_screen_name;
    }

    public void setDisplayName(String display_name) {
        this.displayName = display_name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionHtml(String description_html) {
        this.descriptionHtml = description_html;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBannerUrl(String url) {
        this.bannerUrl = url;
    }

    public void setImageBytes(byte[] image_bytes) {
        this.imageBytes = image_bytes;
    }

    public void setStatusesCount(int statuses_count) {
        this.statusesCount = statuses_count;
    }

    public void setFriendsCount(int friends_count) {
        this.friendsCount = friends_count;
    }

    public void setFollowersCount(int followers_count) {
        this.followersCount = followers_count;
    }

    public void setFavouritesCount(int favourites_count) {
        this.favouritesCount = favourites_count;
    }

    public void setListedCount(int listed_count) {
        this.listedCount = listed_count;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setProtected(Boolean is_protected) {
        this.isProtected = is_protected;
    }

    /**
     * Stamps the fetch time, keeps the token pair, encodes the bitmap as PNG bytes, then copies
     * the profile from the User. An already-built accessStore is not rebuilt with the new tokens.
     */
    public void initWithAccount(String accessToken, String accessTokenSecret, User user, Bitmap profileImage) {
        fetchedAt = new Date();
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        imageBytes = ImageUtils.bitmapToPng(profileImage);
        populateFrom(user);
    }

    /**
     * Strings are passed by value. The session therefore holds the tokens current at this call,
     * and later calls to setAccessToken do not reach it.
     */
    public void createAccessStore(Context context, String consumerKey, String consumerSecret) {
        accessStore = new TwitterSession(context, consumerKey, consumerSecret, accessToken, accessTokenSecret);
    }

    /**
     * Copies every profile field from the User, overwriting earlier values. screenName and
     * displayScreenName both take the screen name, and the site URL is taken from the expanded
     * form of the User's URL entity.
     */
    private void populateFrom(User user) {
        screenName = user.getScreenName();
        id = user.getId();
        displayScreenName = user.getScreenName();
        displayName = user.getName();
        description = user.getDescription();
        // Built from the plain description assigned just above plus its URL entities, so it must
        // stay after that assignment.
        descriptionHtml = TweetData.buildHtmlFromUrls(description, user.getDescriptionURLEntities());
        location = user.getLocation();
        url = user.getURLEntity().getExpandedURL();
        originalProfileImageUrl = user.getOriginalProfileImageURLHttps();
        miniProfileImageUrl = user.getMiniProfileImageURLHttps();
        profileImageUrl = user.getProfileImageURLHttps();
        biggerProfileImageUrl = user.getBiggerProfileImageURLHttps();
        bannerUrl = user.getProfileBannerURL();
        statusesCount = user.getStatusesCount();
        friendsCount = user.getFriendsCount();
        followersCount = user.getFollowersCount();
        favouritesCount = user.getFavouritesCount();
        listedCount = user.getListedCount();
        verified = user.isVerified();
        isProtected = user.isProtected();
    }
}
