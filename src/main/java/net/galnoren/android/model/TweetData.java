/*
 * Turns twitter4j statuses, users, direct messages and notifications into flat timeline rows, and
 * builds HTML for their text from the entity data. Each constructor sets the type and then copies
 * user fields before status fields, because the mentions string built from the status needs the
 * screen name already set. buildHtmlWithEntities marks where mentions and hashtags end in the raw
 * text, escapes it, swaps URLs, mentions and hashtags for links, and fills the caller's media and
 * URL lists as it goes. Keys take the form account:type:id with an optional :index, and titles and
 * spanned text are built on first use and cached.
 */
package net.galnoren.android.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.log.DebugLog;
import net.galnoren.android.media.MediaLinkExtractor;
import net.galnoren.android.media.MediaType;
import net.galnoren.android.tweecha2.cache.UserIdCache;
import net.galnoren.text.CodePointUtils;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;

@SuppressWarnings({"all"})
public class TweetData {
    // fromValue matches on these numeric values, and an unknown number gives null rather than an
    // exception.
    public static enum TweetType {
        read_more(0),
        status(1),
        user(2),
        message(3),
        tweet(4),
        notification(5),
        spacer(999),
        ;

        private int value;

        private TweetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static TweetType fromValue(int value) {
            TweetType[] values = TweetType.values();
            for (TweetType type : values) {
                if (type.getValue() == value) return type;
            }
            return null;
        }
    }

    public static enum NotificationType {
        undefined,
        retweet,
        favorite,
        follow,
        list,
        quot,
        ;

        /**
         * Empty input and any name that is not a constant give undefined, because the
         * IllegalArgumentException from valueOf is caught here.
         */
        public static NotificationType parse(String value) {
            if (TextUtils.isEmpty(value)) return undefined;
            try {
                return NotificationType.valueOf(value);
            } catch (Exception e) {
            }
            return undefined;
        }
    }

    public static enum EntityType {
        User,
        HashTag,
    }

    // A mention or hashtag span in the raw text, whose end insertEndMarkers uses as a code point
    // offset. The natural order puts later spans first.
    public static class TweetEntity implements Comparable {
        public final EntityType type;
        public final int start;
        public final int end;
        public final String text;

        @Override
        public int compareTo(Object another) {
            return compareByStart((TweetEntity) another);
        }

        public TweetEntity(EntityType type, int start, int end, String text) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.text = text;
        }

        // Sorts by descending start position
        public int compareByStart(TweetEntity another) {
            // Example: this.start 5 against another.start 20 gives (5 - 20) * -1 = 15, so the span
            // starting at 20 sorts first.
            return (this.start - another.start) * -1;
        }

        // Inserts an "%END%" marker after each entity, working from the end of the text backwards
        public static String insertEndMarkers(String result, List<TweetEntity> entities) {
            // Sorting reorders the caller's list in place. Going from the last span back means an
            // inserted marker never shifts the offsets of spans still to do. Example: "hi @bob #x"
            // becomes "hi @bob #x%END%" and then "hi @bob%END% #x%END%".
            Collections.sort(entities);
            for (TweetEntity value : entities) {
                try {
                    result = CodePointUtils.substringCodePoints(result, 0, value.end) + "%END%" + CodePointUtils.substringCodePoints(result, value.end);
                } catch (java.lang.NegativeArraySizeException ex) {
                    // Rewraps the error with the current text and the span's offsets so the
                    // failing input can be traced.
                    throw new IllegalStateException("NegativeArraySizeException. result: " + result + "\nvalue: " + value.text + "\npos: " + value.start + ", " + value.end);
                }
            }
            return result;
        }
    }

    // Only the no-argument constructor clears this, making an empty placeholder row.
    public boolean valid = true;

    // A positive value is appended to getKey as ":index", so rows sharing an id can still get
    // distinct keys.
    public long index = 0;

    public long sortOrder = 0;

    private String account = "";

    private TweetType type = null;

    public NotificationType notificationType = NotificationType.undefined;

    private long id = 0;

    private long userId = 0;

    private String screenName = "";

    private String userName = "";

    private String text = "";

    private String html = "";

    private String summaryHtml = "";

    private String mentions = "";

    private Date createdAt = null;

    private String sourceApp = "";

    public String miniIcon = null;

    public String profileIcon = null;

    public String biggerIcon = null;

    public String originalIcon = null;

    private String inReplyToScreenName = "";

    public long inReplyToStatusId = 0l;

    public long inReplyToUserId = 0l;

    // Holds the label passed to applyStatus. A non-empty value makes isRetweet true and also
    // serves as the retweet key.
    private String extraLabel = "";

    private long retweetCount = 0l;

    private long favoriteCount = 0l;

    private String senderScreenName = "";

    private boolean verified = false;

    private Boolean protectedUser = false;

    private Boolean favorited = false;

    private Boolean enabled = true;

    // buildHtmlWithEntities appends to these lists during construction. For video and animated GIF
    // media it adds one mediaVideoUrls and mediaTypes entry per mp4 variant, so these lists need
    // not match mediaUrls in length.
    public List<String> mediaUrls = new ArrayList<String>();

    public List<MediaType> mediaTypes = new ArrayList<MediaType>();

    public List<String> expandedUrls = new ArrayList<String>();

    // Media without video get an empty string here, which keeps its entries aligned with
    // mediaTypes.
    public List<String> mediaVideoUrls = new ArrayList<String>();

    private TimelineSettings linkCache = new TimelineSettings();

    // This and the title fields below are caches filled on first use. The setters do not clear
    // them, so a setHtml after getTextSpanned has run is not reflected.
    private Spanned textSpanned = null;

    private Spanned summarySpanned = null;

    private String cachedTitle = null;

    private Spanned cachedTitleSpanned = null;

    // When non-empty, getImageCount counts these instead of mediaUrls.
    public List<MediaLinkExtractor.MediaLink> entities = null;

    public boolean selected = false;

    // Every other field keeps its default, and type stays null.
    public TweetData() {
        this.valid = false;
    }

    public TweetData(Context context, String account, Status status, String nameOrId) {
        this.account = account;
        this.type = TweetType.status;

        // User fields go first, since applyStatus builds the mentions string from screenName.
        applyUser(status.getUser());
        // When nameOrId is non-null it becomes extraLabel, which makes isRetweet true.
        applyStatus(context, account, status, nameOrId);
        this.id = status.getId();
    }

    public TweetData(Context context, String account, User user) {
        this.account = account;
        this.type = TweetType.user;

        applyUser(user);
        // The user's latest status may be null. In that case applyStatus returns at once, and the
        // text and date keep their defaults.
        applyStatus(context, account, user.getStatus(), null);
        this.id = user.getId();
    }

    public TweetData(Context context, NotificationType type, String account, User user, Status status, UserList list) {
        this.account = account;
        this.type = TweetType.notification;

        this.notificationType = type;
        applyUser(user);
        applyStatus(context, account, status, null);
        // Notification rows are stamped with the current time, and its milliseconds double as the
        // id, so two rows made in the same millisecond share a key.
        this.createdAt = new Date();
        this.id = this.createdAt.getTime();

        switch (type) {
            // For list notifications the list's name replaces text, while html keeps whatever
            // applyStatus built from the status.
            case list: {
                this.text = list.getName();
            }
            break;
            case follow:
            case retweet:
            case favorite:
            case quot:
            default: {
            }
            break;
        }
    }

    public TweetData(String account, String maxId) {
        this.account = account;
        this.type = TweetType.read_more;

        // Read-more rows have no status id, so a random id gives each row its own key. text
        // carries the max id to load from.
        this.id = createKeyId();
        this.text = maxId;
        this.linkCache = new TimelineSettings();
    }

    public TweetData(Context context, String account, DirectMessage message) throws TwitterException {
        this.account = account;
        this.type = TweetType.message;

        // UserIdCache supplies the sender's details and may fetch them, so it can throw
        // TwitterException. The recipient lookup further down works the same way.
        UserInfo sender = UserIdCache.getOrFetch(context, message.getSenderId());
        this.userId = sender.getId();
        this.screenName = sender.getScreenName();
        this.userName = sender.getDisplayName();
        this.originalIcon = sender.originalProfileImageUrl;
        this.miniIcon = sender.miniProfileImageUrl;
        this.profileIcon = sender.profileImageUrl;
        this.biggerIcon = sender.biggerProfileImageUrl;
        this.verified = sender.getVerified();
        this.protectedUser = sender.getProtected();
        this.id = message.getId();
        this.text = message.getText();
        // buildHtmlWithEntities drops mention and hashtag spans that end past the truncated text,
        // so only those inside the cut become links in html.
        this.html = buildHtmlFromEntities(
                TweetData.truncateForDisplay(this.text), this.mediaUrls, this.mediaTypes,
                this.expandedUrls, this.mediaVideoUrls, message);
        // The full-text summary exists only for texts over 200 characters. Otherwise it is empty
        // and getSummarySpanned falls back to the text. Its pass records each entity once more, so the
        // lists start again from the full text, links past the cut included.
        if (200 < this.text.length()) {
            this.mediaUrls.clear();
            this.mediaTypes.clear();
            this.expandedUrls.clear();
            this.mediaVideoUrls.clear();
        }
        this.summaryHtml = (200 < this.text.length()) ? buildHtmlFromEntities(this.text, this.mediaUrls, this.mediaTypes, this.expandedUrls, this.mediaVideoUrls, message) : "";
        this.mentions = "";
        this.createdAt = message.getCreatedAt();
        this.sourceApp = "";
        this.senderScreenName = sender.getScreenName();
        // For a message, the in-reply-to fields name the recipient rather than a replied status.
        this.inReplyToScreenName = UserIdCache.getOrFetch(context, message.getRecipientId()).getScreenName();
        this.inReplyToUserId = message.getRecipientId();
    }

    public String getAccount() {
        return account;
    }

    public TweetType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getStatusId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public String getScreenNameLabel() {
        return getDisplayName();
    }

    public String getBody() {
        return text;
    }

    public String getText() {
        return text;
    }

    public String getHtml() {
        return html;
    }

    public String getSummaryHtml() {
        return summaryHtml;
    }

    public String getMentions() {
        return mentions;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    // The source app name without its link markup, as shown after "via".
    public String getSource() {
        return TextUtils.stripTags(sourceApp);
    }

    public String getInReplyToScreenName() {
        // A status with no reply target can leave this null, so null is returned as an empty
        // string.
        return inReplyToScreenName != null ? inReplyToScreenName : "";
    }

    public long getInReplyToStatusId() {
        return inReplyToStatusId;
    }

    public long getInReplyToUserId() {
        return inReplyToUserId;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public long getRetweetCount() {
        return retweetCount;
    }

    public long getFavoriteCount() {
        return favoriteCount;
    }

    public String getSenderScreenName() {
        return senderScreenName;
    }

    public Boolean isVerified() {
        return verified;
    }

    public Boolean isProtected() {
        return protectedUser;
    }

    public Boolean isFavorited() {
        return favorited;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public List<String> getExpandedUrls() {
        return expandedUrls;
    }

    public List<String> getMediaVideoUrls() {
        return mediaVideoUrls;
    }

    public TimelineSettings getLinkCache() {
        return linkCache;
    }

    public Boolean hasExtraLabel() {
        return !TextUtils.isEmpty(this.extraLabel);
    }

    // A retweet carries the cache key of the retweeted status in extraLabel.
    public Boolean isRetweet() {
        return hasExtraLabel();
    }

    public String getRetweetKey() {
        return extraLabel;
    }

    // The enabled flag is stored as isRecently and marks a row as unread.
    public boolean isUnread() {
        return enabled;
    }

    public void setUnread(boolean value) {
        this.enabled = value;
    }

    public void setAccount(String value) {
        this.account = value;
    }

    public void setType(TweetType value) {
        this.type = value;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setKeyId(long value) {
        this.id = value;
    }

    // A random id in [0, 1000000000) that gives a read-more row its own key.
    public long createKeyId() {
        return (long) (Math.random() * 1000000000);
    }

    public void setUserId(long value) {
        this.userId = value;
    }

    public void setScreenName(String value) {
        this.screenName = value;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public void setText(String value) {
        this.text = value;
    }

    public void setHtml(String value) {
        this.html = value;
    }

    public void setSummaryHtml(String value) {
        this.summaryHtml = value;
    }

    public void setMentions(String value) {
        this.mentions = value;
    }

    public void setCreatedAt(Date value) {
        this.createdAt = value;
    }

    public void setSourceApp(String value) {
        this.sourceApp = value;
    }

    public void setInReplyToScreenName(String value) {
        this.inReplyToScreenName = value;
    }

    public void setInReplyToStatusId(long value) {
        this.inReplyToStatusId = value;
    }

    public void setInReplyToUserId(long value) {
        this.inReplyToUserId = value;
    }

    public void setExtraLabel(String value) {
        this.extraLabel = value;
    }

    public void setRetweetCount(long value) {
        this.retweetCount = value;
    }

    public void setFavoriteCount(long value) {
        this.favoriteCount = value;
    }

    public void setSenderScreenName(String value) {
        this.senderScreenName = value;
    }

    public void setVerified(boolean value) {
        this.verified = value;
    }

    public void setProtected(Boolean value) {
        this.protectedUser = value;
    }

    public void setFavorited(Boolean value) {
        this.favorited = value;
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    public void setExpandedUrls(List<String> value) {
        this.expandedUrls = value;
    }

    public void setMediaVideoUrls(List<String> value) {
        this.mediaVideoUrls = value;
    }

    public void setLinkCache(TimelineSettings value) {
        this.linkCache = value;
    }

    // Example: buildKey("acct", "status", 123, 0) gives "acct:status:123", and index 2 gives
    // "acct:status:123:2". A zero or negative index adds no suffix.
    public static String buildKey(String account, String prefix, long id, long index) {
        String sid = Long.toString(id);
        String sindex = (0 < index) ? ":" + Long.toString(index) : "";
        return account + ":" + prefix + ":" + sid + sindex;
    }

    public static String buildKeyWithoutSuffix(String account, String prefix, long id) {
        return TweetData.buildKey(account, prefix, id, 0);
    }

    public static String[] splitKey(String key) {
        return key.split(":");
    }

    // Takes the third colon-separated field, so it yields the id only when the account part holds
    // no colon. A non-numeric field throws NumberFormatException.
    public static Long parseKeyId(String key) {
        return Long.valueOf(splitKey(key)[2]);
    }

    public String getKey() {
        // type must be set first. The no-argument constructor leaves it null, so getKey throws for
        // that row.
        return TweetData.buildKey(this.account, this.type.name(), getId(), this.index);
    }

    public static String truncateForDisplay(String html) {
        // Cuts the text to 200 characters with TextUtils.truncate. The message constructor uses
        // the same limit to decide whether it builds a summary.
        return TextUtils.truncate(html, 200, null);
    }

    public void applyUser(User user) {
        if (user == null) return;
        this.userId = user.getId();
        this.screenName = user.getScreenName();
        this.userName = user.getName();
        this.originalIcon = user.getOriginalProfileImageURLHttps();
        this.miniIcon = user.getMiniProfileImageURLHttps();
        this.profileIcon = user.getProfileImageURLHttps();
        this.biggerIcon = user.getBiggerProfileImageURLHttps();
        this.verified = user.isVerified();
        this.protectedUser = user.isProtected();
    }

    // Appends to the media and URL lists instead of replacing them, so a second call on the same
    // row repeats their entries. summaryHtml is reset so the summary falls back to the full text.
    public void applyStatus(Context context, String account, Status status, String label) {
        if (status == null) return;
        this.text = status.getText();
        this.html = TweetData.buildHtmlFromEntities(text, this.mediaUrls, this.mediaTypes, this.expandedUrls, this.mediaVideoUrls, status);
        this.summaryHtml = "";
        this.mentions = TweetData.buildMentionsString(screenName, status);
        this.createdAt = status.getCreatedAt();
        this.sourceApp = status.getSource();
        this.favorited = status.isFavorited();
        this.inReplyToScreenName = status.getInReplyToScreenName();
        this.inReplyToStatusId = status.getInReplyToStatusId();
        this.inReplyToUserId = status.getInReplyToUserId();
        this.retweetCount = status.getRetweetCount();
        this.favoriteCount = status.getFavoriteCount();
        if (label != null) this.extraLabel = label;
    }

    public String getScreenNameForDisplay() {
        return TwitterUtils.toMention(this.screenName);
    }

    public String getDisplayName() {
        return getScreenNameForDisplay();
    }

    public String formatDate(String format) {
        if (this.createdAt == null) return "";
        return DateUtils.format(format, this.createdAt);
    }

    public String getFormattedDate(String format) {
        return formatDate(format);
    }

    public String formatTime(Context context, boolean isElapsed, int secondsRes, int minutesRes, int hoursRes, int dateRes) {
        if (createdAt == null) return "";
        return TwitterUtils.formatElapsedTime(context, createdAt, isElapsed, secondsRes, minutesRes, hoursRes, dateRes);
    }

    // Starts with the author's own mention, then adds each mentioned user once in entity order,
    // joined by spaces. A null status lists only the author. Example: author a with mentions b, a,
    // c gives the forms of a, b and c.
    public static String buildMentionsString(String screenName, Status status) {
        String[] values = null;
        List<String> result = new ArrayList<String>();

        result.add(TwitterUtils.toMention(screenName));
        if (status != null) {
            for (UserMentionEntity entity : status.getUserMentionEntities()) {
                if (!result.contains(TwitterUtils.toMention(entity.getScreenName()))) {
                    result.add(TwitterUtils.toMention(entity.getScreenName()));
                }
            }
        }

        values = result.toArray(new String[0]);
        return TextUtils.joinWithSeparator(values, " ");
    }

    public String removeMention(String screenName) {
        // Only a name preceded by a space matches, so the first entry, the author, is never
        // removed. Example: with "@me @bob", removing "bob" leaves "@me".
        return mentions.replace(" @" + screenName, "");
    }

    // The mentions for a reply, without the replying account's own name.
    public String getReplyMentions(String screenName) {
        return removeMention(screenName);
    }

    public static String buildHtmlFromEntities(String rawText, List<String> mediaUrls, List<MediaType> mediaTypes, List<String> expandedUrls, List<String> mediaVideoUrls, EntitySupport status) {
        // The same media array is passed as both plain and extended media, so any media is
        // collected through the video-variant branch.
        return buildHtmlWithEntities(rawText, mediaUrls, mediaTypes, expandedUrls, mediaVideoUrls, status.getMediaEntities(), status.getMediaEntities(), status.getURLEntities(), status.getUserMentionEntities(), status.getHashtagEntities());
    }

    public static String buildHtmlFromUrls(String rawText, URLEntity[] urls) {
        if (TextUtils.isEmpty(rawText)) return "";
        // Only URL entities are linked here, and the scratch lists it fills are thrown away.
        return buildHtmlWithEntities(rawText, new ArrayList<String>(), new ArrayList<MediaType>(), new ArrayList<String>(), new ArrayList<String>(), null, null, urls, null, null);
    }

    public String getTitle() {
        // Computed once and cached, so a later change of type, screen name or id does not alter
        // it.
        if (cachedTitle != null) return cachedTitle;

        String url = "";
        // Notification rows take the default branch and get a status URL built from the screen
        // name and id.
        switch (type) {
            case user: {
                url = TwitterUtils.getUserUrl(screenName);
            }
            break;
            case message: {
                url = "";
            }
            break;
            case status:
            case tweet:
            case read_more:
            default:
                url = TwitterUtils.getStatusUrl(screenName, id);
                break;
        }
        cachedTitle = url;
        return cachedTitle;
    }

    public Spanned getLinkedTitle(String label) {
        // The first non-empty label wins, and later calls return the cached text whatever label
        // they pass. An empty label returns null and caches nothing.
        if (cachedTitleSpanned != null) return cachedTitleSpanned;

        String url = getTitle();
        if (TextUtils.isEmpty(label)) return null;

        String value = "";
        switch (type) {
            case user: {
                value = String.format("<a href=\"%1$s\">%2$s</a>", url, label);
            }
            break;
            case message: {
                value = label;
            }
            break;
            case status:
            case tweet:
            case read_more:
            default: {
                value = String.format("<a href=\"%1$s\">%2$s</a>", url, label);
            }
            break;
        }
        cachedTitleSpanned = Html.fromHtml(value);
        return cachedTitleSpanned;
    }

    public static String buildHtmlWithEntities(String rawText, List<String> mediaUrls, List<MediaType> mediaTypes, List<String> expandedUrls, List<String> mediaVideoUrls, MediaEntity[] mediaEntities, MediaEntity[] extendedMediaEntities, URLEntity[] entities, UserMentionEntity[] users, HashtagEntity[] hashtags) {
        List<TweetEntity> tweetEntities = new ArrayList<TweetEntity>();

        // Only spans that end within rawText are kept, which drops marks that lie past a truncated
        // text.
        if (users != null) {
            for (int i = users.length - 1; 0 <= i; i--) {
                UserMentionEntity value = users[i];
                if (value.getEnd() <= rawText.length()) {
                    tweetEntities.add(new TweetEntity(EntityType.User, value.getStart(), value.getEnd(), value.getScreenName()));
                }
            }
        }

        if (hashtags != null) {
            for (int i = hashtags.length - 1; 0 <= i; i--) {
                HashtagEntity value = hashtags[i];
                if (value.getEnd() <= rawText.length()) {
                    tweetEntities.add(new TweetEntity(EntityType.HashTag, value.getStart(), value.getEnd(), value.getText()));
                }
            }
        }

        // Markers go in before escaping, because the span offsets refer to the raw text. Escaping
        // and link insertion then shift positions, and the marker pins each entity's end so that
        // "@bob%END%" never matches inside "@bobby%END%".
        String result = TextUtils.escapeHtml(TweetEntity.insertEndMarkers(rawText, tweetEntities));

        if (mediaEntities != null) {
            Pattern pattern;
            Matcher matcher;
            for (MediaEntity value : mediaEntities) {
                // The entity's short URL serves as a case-insensitive pattern. Every occurrence
                // becomes a link to the media file, shown with the display URL.
                pattern = Pattern.compile(value.getURL().toString(), Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    result = TextUtils.replaceAllWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", value.getMediaURLHttps().toString(), value.getDisplayURL()));
                }
            }
        }

        // Each media item adds its URL. Still images add their type with an empty video entry,
        // while video and animated GIF add one entry to both lists for each mp4 variant, so one
        // item can add several.
        if (extendedMediaEntities != null && 0 < extendedMediaEntities.length) {
            for (MediaEntity value : extendedMediaEntities) {
                mediaUrls.add(value.getMediaURLHttps().toString());
                MediaType mtype = MediaType.fromName(value.getType());
                if (MediaType.video != mtype && MediaType.animated_gif != mtype) {
                    mediaVideoUrls.add("");
                    mediaTypes.add(mtype);
                } else {
                    for (int i = 0; i < value.getVideoVariants().length; i++) {
                        MediaEntity.Variant video = value.getVideoVariants()[i];
                        if ("video/mp4".equals(video.getContentType()) && -1 <= video.getBitrate()) {
                            mediaVideoUrls.add(video.getUrl());
                            mediaTypes.add(mtype);
                        }
                    }
                }
            }
        } else if (mediaEntities != null) {
            for (MediaEntity value : mediaEntities) {
                mediaUrls.add(value.getMediaURLHttps().toString());
                mediaTypes.add(MediaType.fromName(value.getType()));
            }
        }

        if (entities != null) {
            Pattern pattern;
            Matcher matcher;
            // Each short URL links to its expanded URL and shows its display form. An entity
            // missing either stays plain text and is not added to expandedUrls.
            for (URLEntity value : entities) {
                pattern = Pattern.compile(value.getURL().toString(), Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    if (value.getDisplayURL() != null && value.getExpandedURL() != null) {
                        result = TextUtils.replaceAllWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", value.getExpandedURL().toString(), value.getDisplayURL()));
                        expandedUrls.add(value.getExpandedURL().toString());
                    }
                }
            }
        }

        if (users != null) {
            Pattern pattern;
            Matcher matcher;
            for (UserMentionEntity value : users) {
                pattern = Pattern.compile(TwitterUtils.toMention(value.getScreenName()) + "%END%", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    result = TextUtils.replaceFirstWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", "user://" + value.getScreenName(), TwitterUtils.toMention(value.getScreenName())));
                }
            }
            for (UserMentionEntity value : users) {
                pattern = Pattern.compile(TwitterUtils.toFullWidthMention(value.getScreenName()) + "%END%", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    result = TextUtils.replaceFirstWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", "user://" + value.getScreenName(), TwitterUtils.toFullWidthMention(value.getScreenName())));
                }
            }
        }

        if (hashtags != null) {
            Pattern pattern;
            Matcher matcher;
            for (HashtagEntity value : hashtags) {
                pattern = Pattern.compile("#" + value.getText() + "%END%", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    result = TextUtils.replaceFirstWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", "hashtag://" + value.getText(), "#" + value.getText()));
                }
            }
            for (HashtagEntity value : hashtags) {
                // Full-width hash sign
                pattern = Pattern.compile("\uff03" + value.getText() + "%END%", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(result);
                if (matcher.find()) {
                    try {
                        result = TextUtils.replaceFirstWith(matcher, String.format("<a href=\"%1$s\">%2$s</a>", "https://twitter.com/search?q=" + URLEncoder.encode("#" + value.getText(), "UTF-8"), "\uff03" + value.getText()));
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.error("TweetData", "ERR-TweetData-001: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    public String getCleanHtml() {
        return TextUtils.unescapeHtml(html);
    }

    public Spanned getTextSpanned() {
        if (textSpanned != null) return textSpanned;
        // A trailing space is appended before parsing, and the result is cached for the life of
        // the object.
        textSpanned = Html.fromHtml(html + " ");
        return textSpanned;
    }

    public Spanned getSummarySpanned() {
        if (summarySpanned != null) return summarySpanned;
        // Rows with no summary show the full text instead.
        if (TextUtils.isEmpty(summaryHtml)) return getTextSpanned();
        summarySpanned = Html.fromHtml(summaryHtml + " ");
        return summarySpanned;
    }

    public int getImageCount() {
        // MediaLink entities take precedence when present. Otherwise the count is the number of
        // media URLs collected.
        return (entities != null && 0 < entities.size()) ? entities.size() : mediaUrls.size();
    }
}
