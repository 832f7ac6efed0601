/*
 * Composes and sends a tweet or a direct message. The edit box is filled from a share intent, from
 * an in-app bundle (reply, quote, DM, draft) or from saved state, and each text change updates a
 * remaining-character counter and @-mention autocomplete chips. Up to four attached images are
 * held as URI strings in the tags of four ImageViews. A post runs onClick, then
 * checkPostPermission, confirmAndPost and sendTweet. If images are attached, sendTweet first
 * uploads them on a worker thread into mediaIds, and the last upload calls sendTweet(true) back on
 * the UI thread. The draft Filter mirrors the reply target and text, and it is saved on state
 * save, before sending, and on back if the user agrees. Picker, draft, keyword, plugin, speech and
 * posting-app results all return through onActivityResult by request code.
 */
package net.galnoren.android.tweecha2.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.common.SpeechUtils;
import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.media.BitmapLoadTask;
import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwiccaIntents;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.AppInfo;
import net.galnoren.android.tweecha2.PermissionUtils;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database.ScreenNameDao;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.AccessToken2;
import net.galnoren.android.tweecha2.model.Filter;
import net.galnoren.android.tweecha2.task.PostTweetTask;
import net.galnoren.android.tweecha2.task.SendDirectMessageTask;
import net.galnoren.android.receiver.NowPlayingPrefs;
import net.galnoren.text.TextUtils;

import twitter4j.Twitter;

public class TweetActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Extra keys read from the launching bundle when the intent is neither ACTION_SEND nor
     * ACTION_SEND_MULTIPLE. The quoted tweet URL and the draft key are read there by literal
     * strings instead.
     */
    private static final String KEY_TEXT = "tweet_texts";
    private static final String KEY_INREPLYTO_STATUSID = "in_reply_to_status_id";
    private static final String KEY_INREPLYTO_SCREENNAME = "in_reply_to_screen_name";
    private static final String KEY_SENDER_SCREENNAME = "sender_screen_name";

    /**
     * Instance-state keys. Each one written in onSaveInstanceState must match the key read back in
     * onCreate, or that value is lost when the activity is recreated.
     */
    private static final String STATE_INREPLYTO_STATUSID = "_inReplyToStatusId";
    private static final String STATE_INREPLYTO_SCREENNAME = "_inReplyToScreenName";
    private static final String STATE_TEXT = "_text";
    private static final String STATE_SENDER_SCREENNAME = "_senderScreenName";
    private static final String STATE_PHOTO_PATH = "_photoPath";
    private static final String STATE_PHOTO_URIS = "photoUris";
    private static final String STATE_IS_DIRECT_MESSAGE = "_isDirectMessage";
    private static final String STATE_IS_TWITLONGER_ENABLED = "_isTwitlongerEnabled";
    private static final String STATE_DRAFT_DATA = "_draftData";
    private static final String STATE_QUOTED_TWEET_URL = "_quotedTweetUrl";
    private static final String STATE_INITIAL_TEXT = "_initialText";

    /**
     * Set in onPrepareOptionsMenu and handed to AppUtils.handleMenuKey in dispatchKeyEvent. It
     * stays null in direct-message mode because onPrepareOptionsMenu returns before storing it.
     */
    private Menu optionsMenu = null;

    // インテントからのデータ
    private long inReplyToStatusId = 0;
    /**
     * Reply target, copied into the draft and template targets. inReplyToStatusId of 0 means not a
     * reply, and setTextAndPhotoWithReply shows the reply card only when the id is above 0.
     */
    private String inReplyToScreenName = "";
    /**
     * Snapshot of the edit box. It is refreshed by setTweetText, onSaveInstanceState,
     * saveAsTemplate and the twicca upload item, and can lag the EditText in between. Code that
     * needs the current text calls getTweetText() instead.
     */
    private String tweetText = "";
    /**
     * DM recipient. A non-empty value in the launching bundle is what turns on direct-message
     * mode.
     */
    private String senderScreenName = "";
    /**
     * Single file path for an attached photo, used by camera capture and the twicca upload item;
     * empty or null means none. It is separate from the URI tags on the photo views: hasPhoto and
     * template saving look only at this field.
     */
    private String photoPath = "";
    /**
     * Boxed Boolean that is auto-unboxed in every condition. Once set in onCreate it decides the
     * DM branches throughout the activity.
     */
    private Boolean isDirectMessage = false;

    /**
     * Draft record. Its key is passed to deleteDraft and to PostTweetTask, and its since-id,
     * target and query are refreshed from the fields by saveDraft. It is created as "draft" on a
     * fresh start and restored from state otherwise.
     */
    private Filter draft;

    /**
     * Computed once from isTwitlongerAvailable on a fresh start and carried across recreation
     * through instance state.
     */
    private boolean isTwitlongerEnabled = false;
    /**
     * Text given by the launching bundle. The back key finishes without a prompt while the edit
     * box still equals it.
     */
    private String initialText = "";

    /**
     * A non-empty value marks quote mode: it retitles the action bar, makes canAttachImages refuse
     * images, and is passed to PostTweetTask.
     */
    private String quotedTweetUrl = null;
    /**
     * Media ids returned by uploads, appended on the upload worker thread. It is cleared when each
     * upload run starts. Its size, compared with the URI count, ends the upload chain and numbers
     * the progress dialog.
     */
    private ArrayList<Long> mediaIds = new ArrayList<>();

    /**
     * Single dialog slot. Each new progress or error dialog dismisses the one stored here first,
     * so at most one of them is tracked at a time.
     */
    private Dialog progressDialog = null;

    /**
     * Loaded near the end of onCreate. appendAnalysis reads its display name and screen name.
     */
    private UserInfo account = null;

    /**
     * Suffix that getFullText adds to the sent text. It stays empty until appendPromotion runs.
     */
    private String promotionText = "";

    /**
     * Character cost of promotionText, subtracted from the remaining count in updateCharCount. It
     * is 0 until appendPromotion runs.
     */
    private int promotionLength = 0;

    /**
     * Autocomplete views cached in onCreate, so the text watcher and the chip handlers avoid a
     * lookup on each keystroke.
     */
    private LinearLayout autoCompleteLayout;

    private EditText tweetEditText;

    private HorizontalScrollView autoCompleteScrollView;

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        tweetText = getTweetText();
        saveDraft();
        savedInstanceState.putLong(STATE_INREPLYTO_STATUSID, inReplyToStatusId);
        savedInstanceState.putString(STATE_INREPLYTO_SCREENNAME, inReplyToScreenName);
        savedInstanceState.putString(STATE_TEXT, tweetText);
        savedInstanceState.putString(STATE_SENDER_SCREENNAME, senderScreenName);
        savedInstanceState.putString(STATE_PHOTO_PATH, photoPath);
        savedInstanceState.putParcelableArrayList(STATE_PHOTO_URIS, getPhotoUris());
        savedInstanceState.putBoolean(STATE_IS_DIRECT_MESSAGE, isDirectMessage);
        savedInstanceState.putBoolean(STATE_IS_TWITLONGER_ENABLED, isTwitlongerEnabled);
        savedInstanceState.putSerializable(STATE_DRAFT_DATA, draft);
        savedInstanceState.putString(STATE_QUOTED_TWEET_URL, quotedTweetUrl);
        savedInstanceState.putString(STATE_INITIAL_TEXT, initialText);
    }

    /**
     * Returns the live EditText content, which can differ from the tweetText field.
     */
    public String getTweetText() {
        final EditText tweetEditText = (EditText)findViewById(R.id.tweetEditText);
        return tweetEditText.getText().toString();
    }

    /**
     * Runs only once, since a non-empty promotionText returns early. The store URL is counted as
     * 23 characters, like every URL in the count, so promotionLength is 16 + 23 = 39.
     */
    public void appendPromotion() {
        if (TextUtils.isNotEmpty(promotionText)) {
            return;
        }
        // The edition name lookup runs, but its result is not used here.
        EditionUtils.getEditionName(this);
        promotionText = " #tweechapromo  " + AppUtils.getPlayStoreUrlForApp(this);
        promotionLength = " #tweechapromo  ".length() + 23;
        // Appends the promote label to the current title. The empty-promotion guard above stops
        // the label from being added twice.
        EditionUtils.setActionBarTitle(this, "" + EditionUtils.getActionBarTitle(this) + " (" + getString(R.string.promote) + ")");
        // Recounts at once so the counter includes promotionLength, because adding the promotion
        // does not change the edit box and so the text watcher does not fire.
        updateCharCount(getTweetText());
    }

    /**
     * Text as it will be posted: the edit box plus any promotion suffix. The tweet button's length
     * check and sendTweet use this, not getTweetText.
     */
    public String getFullText() {
        final String tweetText = getTweetText();
        return getTweetText() + promotionText;
    }

    /**
     * Selection anchors are reversed when the user selects backwards, so min and max put them in
     * order. For example, start 8 and end 3 give substring(3, 8). A collapsed cursor yields "".
     */
    public String getSelectedText() {
        final EditText text = (EditText)findViewById(R.id.tweetEditText);
        final String tweetText = text.getText().toString();
        final int start = Math.min(text.getSelectionStart(), text.getSelectionEnd());
        final int end = Math.max(text.getSelectionStart(), text.getSelectionEnd());
        if (end <= start) {
            return "";
        }
        return tweetText.substring(start, end);
    }

    /**
     * Replaces the current selection with text via ViewUtils and returns the resulting full text.
     * Speech and mushroom results pass that value to setTweetText.
     */
    public String processText(final String text) {
        final EditText editText = (EditText)findViewById(R.id.tweetEditText);
        return ViewUtils.replaceSelection(editText, text);
    }

    /**
     * Never true for direct messages; otherwise follows the Twitlonger preference.
     */
    public boolean isTwitlongerAvailable() {
        if (isDirectMessage) {
            return false;
        }
        return AppPreferences.isUseTwitlonger(this);
    }

    /**
     * Shows one of two button layouts depending on the "left" preference, hides the other, and
     * returns the visible button. isTweetButtonId accepts either id.
     */
    public Button getTweetButton() {
        if ("left".equals(AppPreferences.getViewTweetButton(this))) {
            findViewById(R.id.tweetButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.tweetButtonLayout2).setVisibility(View.VISIBLE);
            return (Button)findViewById(R.id.tweetButton2);
        }
        findViewById(R.id.tweetButtonLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.tweetButtonLayout2).setVisibility(View.GONE);
        return (Button)findViewById(R.id.tweetButton);
    }

    @Override
    public void onResume() {
        // Applies the language setting before super.onResume.
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // TweetHelper.initActivity runs before super.onCreate, and setupActivity inflates the
        // layout before any findViewById below.
        TweetHelper.initActivity(this);

        super.onCreate(savedInstanceState);

        ImageLoaderHelper.initImageLoaderDefault(this);

        TweetHelper.setupActivity(this, R.layout.activity_tweet, R.string.title_activity_tweet);

        final EditText tweetEditText = (EditText)findViewById(R.id.tweetEditText);
        // Collects images from share intents. They are shown only after all listeners are wired,
        // further down.
        final ArrayList<Uri> photoUris = new ArrayList<>();

        this.tweetEditText = tweetEditText;
        autoCompleteScrollView = (HorizontalScrollView)findViewById(R.id.autoCompleteHorizontalScrollView);
        autoCompleteLayout = (LinearLayout)findViewById(R.id.autoCompleteLinearLayout);

        // Starts with every photo slot's tag cleared, so getPhotoUris begins empty.
        initPhotoViews();

        findViewById(R.id.remove_photos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String message = getString(R.string.remove_all_attached_pictures_q);
                DialogUtils.showConfirmYesNo(TweetActivity.this, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only the positive button clears the slots. The photoPath field is left
                        // as it is.
                        if (DialogInterface.BUTTON_POSITIVE != which) {
                            return;
                        }
                        clearPhotoViews();
                    }
                });
            }
        });

        // The preference is stored as a string. A non-numeric value makes Long.valueOf throw, and
        // the default is 18. The long is widened to float for setTextSize.
        final long textSize = Long.valueOf(PrefUtils.getString(this, "tweet_size_text", "18"));
        tweetEditText.setTextSize(textSize);

        if (savedInstanceState != null) {
            // Restoring after recreation: every field written by onSaveInstanceState is read back,
            // and the intent is ignored.
            inReplyToStatusId = savedInstanceState.getLong(STATE_INREPLYTO_STATUSID);
            inReplyToScreenName = savedInstanceState.getString(STATE_INREPLYTO_SCREENNAME);
            tweetText = savedInstanceState.getString(STATE_TEXT);
            senderScreenName = savedInstanceState.getString(STATE_SENDER_SCREENNAME);
            photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            final ArrayList<Uri> savedPhotoUris = savedInstanceState.getParcelableArrayList(STATE_PHOTO_URIS);
            isDirectMessage = savedInstanceState.getBoolean(STATE_IS_DIRECT_MESSAGE);
            isTwitlongerEnabled = savedInstanceState.getBoolean(STATE_IS_TWITLONGER_ENABLED);
            draft = (Filter)savedInstanceState.getSerializable(STATE_DRAFT_DATA);
            quotedTweetUrl = savedInstanceState.getString(STATE_QUOTED_TWEET_URL);
            initialText = savedInstanceState.getString(STATE_INITIAL_TEXT, "");

            // showPhotos clears all slots first, so the saved URI list replaces whatever
            // addPhotoFromPath just added.
            addPhotoFromPath(photoPath);
            showPhotos(savedPhotoUris);
        } else {
            // Fresh start: a new draft record, then the text and images come from whichever kind
            // of intent launched the activity.
            draft = new Filter("draft");
            Intent intent = getIntent();
            Bundle bundle = getIntent().getExtras();
            // For a share, the subject goes in front of the text with a space. Subject "Hi" and
            // text "there" give "Hi there"; with no text the result is "Hi ".
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Object obj = bundle.getCharSequence(Intent.EXTRA_TEXT);
                if (obj != null) {
                    tweetText = obj.toString();
                }
                obj = bundle.getCharSequence(Intent.EXTRA_SUBJECT);
                if (obj != null) {
                    tweetText = obj.toString() + " " + tweetText;
                }
                obj = bundle.get(Intent.EXTRA_STREAM);
                if (obj != null) {
                    // EXTRA_STREAM is reparsed from its string form. URIs pointing into this app's
                    // own storage or provider are dropped rather than attached.
                    Uri uri = Uri.parse(obj.toString());
                    if (!isAppPrivateUri(uri)) {
                        photoUris.add(uri);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                Object obj = bundle.getCharSequence(Intent.EXTRA_TEXT);
                if (obj != null) {
                    tweetText = obj.toString();
                }
                obj = bundle.getCharSequence(Intent.EXTRA_SUBJECT);
                if (obj != null) {
                    tweetText = obj.toString() + " " + tweetText;
                }
                // Multi-share: the same text handling, with each streamed URI filtered through
                // isAppPrivateUri.
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (final Uri sharedUri : uris) {
                        if (!isAppPrivateUri(sharedUri)) {
                            photoUris.add(sharedUri);
                        }
                    }
                }
            } else if (bundle != null) {
                // In-app launch: reply, DM, quote and draft values come from the bundle. Missing
                // keys leave the reply id at 0 and the strings null.
                inReplyToStatusId = bundle.getLong(KEY_INREPLYTO_STATUSID);
                inReplyToScreenName = bundle.getString(KEY_INREPLYTO_SCREENNAME);
                final String text = bundle.getString(KEY_TEXT);
                // Only a non-empty text replaces initialText, so it stays "" when no text is
                // supplied.
                if (TextUtils.isNotEmpty(text)) {
                    initialText = text;
                }
                tweetText = initialText;
                senderScreenName = bundle.getString(KEY_SENDER_SCREENNAME);
                quotedTweetUrl = bundle.getString("quoted_tweet_url");
                // The activity is in DM mode exactly when a sender screen name was supplied.
                isDirectMessage = !TextUtils.isEmpty(senderScreenName);
                final String key = bundle.getString("draft_key");
                if (!TextUtils.isEmpty(key)) {
                    draft.setKey(key);
                }
            }

            // The draft is seeded with the reply id, target and starting text, so an immediate
            // save stores what was opened.
            isTwitlongerEnabled = isTwitlongerAvailable();
            draft.setSinceId(inReplyToStatusId);
            draft.setTarget(inReplyToScreenName);
            draft.setQuery(tweetText);

            if (TextUtils.isNotEmpty(quotedTweetUrl)) {
                EditionUtils.setActionBarTitle(this, getString(R.string.label_quote_tweet));
            }
        }

        // The counter updates on every change and the autocomplete chips after it. setText calls
        // elsewhere trigger both.
        tweetEditText.addTextChangedListener(new TextWatcher() {
                                                 public void beforeTextChanged(CharSequence s, int start, int count,
                                                         int after) {
                                                 }

                                                 public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                     updateCharCount(s);
                                                 }

                                                 public void afterTextChanged(Editable s) {
                                                     updateAutoComplete();
                                                 }
                                             }
        );

        final Button sendButton = getTweetButton();
        final ImageButton photoButton = (ImageButton)findViewById(R.id.photoImageButton);
        final ImageButton draftButton = (ImageButton)findViewById(R.id.draftImageButton);
        final ImageButton hashtagButton = (ImageButton)findViewById(R.id.hashtagsImageButton);
        final ImageButton mentionButton = (ImageButton)findViewById(R.id.screenNameImageButton);
        // DM mode hides the photo, draft and location buttons, retitles the screen with the
        // recipient, and relabels the send button without its icon.
        if (isDirectMessage) {
            final String title = getString(R.string.twitter_direct_messages_short) + " to @" + senderScreenName;
            EditionUtils.setTitle(this, title);
            photoButton.setVisibility(View.GONE);
            draftButton.setVisibility(View.GONE);
            photoButton.setOnClickListener(this);
            hashtagButton.setOnClickListener(this);
            mentionButton.setOnClickListener(this);
            findViewById(R.id.rocateImageButton).setVisibility(View.GONE);
            sendButton.setText(R.string.twitter_send_direct_message);
            sendButton.setCompoundDrawables(null, null, null, null);
        } else {
            photoButton.setOnClickListener(this);
            draftButton.setOnClickListener(this);
            hashtagButton.setOnClickListener(this);
            mentionButton.setOnClickListener(this);
            // Long-pressing the photo button opens the context menu built in onCreateContextMenu.
            registerForContextMenu(photoButton);
            findViewById(R.id.rocateImageButton).setOnClickListener(this);
        }
        sendButton.setOnClickListener(this);

        // Shows images that came with a share intent. On recreation this list is empty.
        if (0 < photoUris.size()) {
            showPhotos(photoUris);
        }

        // Sets the text, the photoPath and the reply card. setPhotoPath adds the path's photo
        // again, so on recreation showPhotos below resets the slots to exactly the saved URI list.
        setTextAndPhotoWithReply(tweetText, photoPath);
        if (savedInstanceState != null) {
            showPhotos(savedInstanceState.<Uri>getParcelableArrayList(STATE_PHOTO_URIS));
        }

        if (!TextUtils.isEmpty(tweetText)) {
            int position = tweetText.indexOf(" ");
            // A text that starts with a space, such as " #tag" passed with a reply, puts the
            // cursor at 0 so the user types in front of it. Otherwise the cursor goes to the end.
            if (0 == position) {
                tweetEditText.setSelection(0, tweetText.length());
                tweetEditText.setSelection(0);
            } else {
                tweetEditText.setSelection(tweetText.length());
            }
        }

        // If the account cannot be loaded, an error is shown and the sender avatar setup is
        // skipped.
        try {
            account = AccountHelper.getAccount(this);
        } catch (Exception e) {
            DialogUtils.showErrorAlert(this, e, null);
            e.printStackTrace();
            return;
        }
        final String bigProfileImageUrl = account.biggerProfileImageUrl;

        final ImageView senderImageView = (ImageView)findViewById(R.id.senderImageView);
        senderImageView.setOnLongClickListener(this);
        // Long-pressing the avatar starts speech input (see onLongClick).
        BitmapLoadTask.load(this, bigProfileImageUrl.toString(), senderImageView, false, null);
    }

    /**
     * Returns true, meaning the URI is not attached, for: a null URI; a file or scheme-less URI
     * with no path, an unresolvable path, or a canonical path equal to or inside this app's data
     * directory; and a content URI with no authority or one that resolves to a provider in this
     * package. Every other scheme returns false.
     */
    private boolean isAppPrivateUri(final Uri uri) {
        if (uri == null) {
            return true;
        }
        final String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            final String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                // Canonical paths resolve ".." segments and symlinks before comparing. For
                // example, a path written as "D/../D/files/a.jpg" becomes "D/files/a.jpg".
                final String canonical = new File(path).getCanonicalPath();
                final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // With data dir D, "D" and "D/files/a.jpg" match. "Dx/a.jpg" does not, because the
                // prefix test includes the separator.
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            final String authority = uri.getAuthority();
            if (authority == null) {
                return true;
            }
            final ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            // A provider that cannot be resolved gives null here and the URI is kept; only
            // providers owned by this package are rejected.
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }

    /**
     * Replaces the whole text, puts the cursor at the end, syncs the tweetText field and recounts.
     * The text must be non-null because of the length() call.
     */
    public void setTweetText(final String tweetText) {
        final EditText tweetEditText = (EditText)findViewById(R.id.tweetEditText);
        tweetEditText.setText(tweetText);
        tweetEditText.setSelection(tweetText.length());
        this.tweetText = tweetText;
        updateCharCount(tweetText);
    }

    /**
     * Sets text and photoPath, then builds the quoted reply card when a reply id is set. The card
     * uses the status cached under a key made from the account's display screen name, "message" or
     * "status", and the id. On a cache miss it returns early and leaves the reply views'
     * visibility unchanged.
     */
    public void setTextAndPhotoWithReply(final String text,
            final String photoPath) {
        setTweetText(text);
        setPhotoPath(photoPath);

        final LinearLayout inReplyToLayout = (LinearLayout)findViewById(R.id.inReplyToLayout);
        final ImageButton showInReplyToImageButton = (ImageButton)findViewById(R.id.showInReplyToImageButton);
        if (0L < inReplyToStatusId) {
            final TweetViewHolder viewHolder = new TweetViewHolder(this, inReplyToLayout);
            UserInfo userInfo;
            try {
                userInfo = AccountHelper.getAccount(this);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showErrorAlert(this, e, null);
                return;
            }
            final String tweetType = (isDirectMessage) ? TweetData.TweetType.message.name() : TweetData.TweetType.status.name();
            final String key = TweetData.buildKeyWithoutSuffix(userInfo.getDisplayScreenName(), tweetType, inReplyToStatusId);
            final TweetData tweetData = StatusCache.getSafe(this, key);
            if (tweetData == null) {
                return;
            }

            final TweetViewBinder viewSetter = new TweetViewBinder(this, userInfo, null, inReplyToLayout, viewHolder, tweetData,
                    TweetViewBinder.ViewMode.Timeline,
                    TweetViewBinder.TimelineType.OtherFunction, R.drawable.ic_action_search);
            viewSetter.bindTweet();
            inReplyToLayout.setOnClickListener(this);
            showInReplyToImageButton.setOnClickListener(this);
            // A preference decides whether the reply card starts expanded. The toggle button is
            // always shown, and onClick flips the card.
            final int visibility = (AppPreferences.isDisplayOriginalInReply(this)) ? View.VISIBLE : View.GONE;
            inReplyToLayout.setVisibility(visibility);
            showInReplyToImageButton.setVisibility(View.VISIBLE);
        } else {
            inReplyToLayout.setVisibility(View.GONE);
            showInReplyToImageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // DM mode shows no options menu at all.
        if (!isDirectMessage) {
            getMenuInflater().inflate(R.menu.activity_tweet, menu);
        }
        return true;
    }

    /**
     * Opens the draft or template list with request code 3. onActivityResult case 3 loads the
     * chosen entry.
     */
    private void openDraftActivity(final String category) {
        final Intent intent = new Intent(this, DraftActivity.class);
        intent.putExtra("draftType", category);
        startActivityForResult(intent, 3);
    }

    /**
     * Appends the database's analysis of the given source to the text. A null result shows a
     * "nobody" notice instead.
     */
    public void appendAnalysis(final String sourceId) {
        final String tweetText = getTweetText();
        final String analysisText =
                DatabaseHelper.getInstance(this).buildSourceAnalysis(account.getDisplayName(),
                        account.getDisplayScreenName(), sourceId);
        if (analysisText == null) {
            DialogUtils.showInformation(this, getString(R.string.info_tweecha_analysis_nobody));
        } else {
            // Trailing whitespace is trimmed and one space added. "hello  " with analysis "X"
            // becomes "hello X", and an empty text gives just "X".
            final String sep = TextUtils.isEmpty(tweetText) ? tweetText : TextUtils.trimTrailing(tweetText) + " ";
            setTweetText(sep + analysisText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Returns false, leaving the menu item unhandled here.
        if (id == R.id.action_menu) {
            return false;
        } else if (id == R.id.menu_load_draft || id == R.id.menu_load_template) {
            // Both items open the same list; only the category extra differs.
            openDraftActivity(R.id.menu_load_template == item.getItemId() ? "template" : "draft");
        } else if (id == R.id.menu_save_as_template) {
            if (saveAsTemplate()) {
                DialogUtils.showToast(this, getString(R.string.info_saved_template));
            }
        } else if (id == R.id.menu_get_system_info) {
            final String currentText = getTweetText();
            // System info goes on a new line after any existing text.
            final String sep = TextUtils.isEmpty(currentText) ? currentText : currentText + "\n";
            setTweetText(sep + AppUtils.getAppInfoString(this, EditionUtils.getEditionName(this)));
        } else if (id == R.id.menu_tweet_now_playing) {
            final String nowPlayingText;
            try {
                nowPlayingText = NowPlayingPrefs.getNowPlayingText(this);
            } catch (final IllegalStateException e) {
                DialogUtils.showAlert(this, getString(R.string.error_cannot_get_playing_info));
                return false;
            }
            final String tweetText = getTweetText();
            final String sep = TextUtils.isEmpty(tweetText) ? tweetText : TextUtils.trimTrailing(tweetText) + " ";
            setTweetText(sep + nowPlayingText);

            // Album art is attached only when no photoPath is set, the album id is 0 or more, and
            // the art resolves to a file path.
            if (!TextUtils.isEmpty(photoPath)) {
                return true;
            }
            final long albumId = NowPlayingPrefs.getAlbumId(this);
            if (0 <= albumId) {
                Uri albumArtUri = ImageUtils.getAlbumArtUri(this, albumId);
                String filePath = ImageUtils.getFilePathFromUri(this, albumArtUri);
                if (filePath != null) {
                    addPhoto(albumArtUri);
                }
            }
        } else if (id == R.id.menu_tweet_timeline_analysis) {
            appendAnalysis("sys:timeline");
        } else if (id == R.id.menu_tweet_mentions_analysis) {
            appendAnalysis("sys:mentions");
        } else if (id == R.id.menu_launch_twicca_plugin) {
            // Needs the twicca app. The plugin gets the whole text, the reply id and the cursor,
            // and its result (code 5) replaces the text.
            if (!TweetHelper.requireTwicca(this)) {
                return true;
            }
            final TwitterUtils.TweetText text = new TwitterUtils.TweetText(getTweetText());
            final TwiccaIntents.TweetEditParams params = new TwiccaIntents.TweetEditParams(
                    text, TextUtils.toStringOrEmpty(inReplyToStatusId),
                    tweetEditText.getSelectionStart()
            );
            TwiccaIntents.editTweet(this, 5,
                    getString(R.string.info_application_not_found_for_this_action), params);
        } else if (id == R.id.menu_launch_mushroom) {
            // Only the selected text goes to the mushroom plugin. Its result (code 7) replaces
            // that selection through processText.
            final TwitterUtils.TweetText text = new TwitterUtils.TweetText(getSelectedText());
            final TwiccaIntents.TweetEditParams params = new TwiccaIntents.TweetEditParams(
                    text, TextUtils.toStringOrEmpty(inReplyToStatusId),
                    tweetEditText.getSelectionStart()
            );
            TwiccaIntents.interceptEditTweet(this, 7,
                    getString(R.string.info_application_not_found_for_this_action), params);
        } else if (id == R.id.menu_rotate_text) {
            // Rewrites the current text as vertical text and sets it back.
            final String vText = TextUtils.alignVerticalText(getTweetText(), true);
            setTweetText(vText);
        } else if (id == R.id.menu_promote_tweecha) {
            appendPromotion();
            DialogUtils.showInformation(this, getString(R.string.promote_tweecha_description));
        } else {
            DialogUtils.showNotImplemented(this);
            return false;
        }
        return true;
    }

    /**
     * Returns false without touching the database when there is no draft or in DM mode. Otherwise
     * it refreshes the draft from the fields and the live text before saving.
     */
    public boolean saveDraft() {
        if (draft == null) {
            return false;
        }
        if (isDirectMessage) {
            return false;
        }
        draft.setSinceId(inReplyToStatusId);
        draft.setTarget(inReplyToScreenName);
        draft.setQuery(getTweetText());
        return DatabaseHelper.getInstance(this).saveDraft(this, draft);
    }

    /**
     * Saves only if there is a reply target, text or a photoPath. Photos held only as view tags do
     * not count.
     */
    public boolean saveAsTemplate() {
        tweetText = getTweetText();
        boolean saveable = 0L < inReplyToStatusId || !TextUtils.isEmpty(tweetText) ||
                !TextUtils.isEmpty(photoPath);
        if (!saveable) {
            DialogUtils.showWarningToast(this, getString(R.string.label_nothing_to_save));
            return false;
        }
        Filter template = new Filter("template", tweetText,
                inReplyToStatusId, inReplyToScreenName, null);
        return DatabaseHelper.getInstance(this).saveDraft(this, template);
    }

    /**
     * A non-empty path is added as a photo slot; an empty or null one restores the camera icon.
     * Recounting follows because hasPhoto affects the counter color.
     */
    public void setPhotoPath(final String photoPath) {
        final ImageButton photoImageButton = (ImageButton)findViewById(R.id.photoImageButton);

        if (!TextUtils.isEmpty(photoPath)) {
            addPhotoFromPath(photoPath);
        } else {
            photoImageButton.setImageResource(android.R.drawable.ic_menu_camera);
        }
        this.photoPath = photoPath;
        updateCharCount(getTweetText());
    }

    /**
     * Single image pick through a chooser, request code 10.
     */
    public void openGallery() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, null), 10);
    }

    /**
     * Multi-select content picker, request code 11. Its results may come as ClipData.
     */
    public void openMultiPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        final String typeImages = "image/*";
        intent.setType(typeImages);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent = Intent.createChooser(intent, null);
        startActivityForResult(intent, 11);
    }

    public void openCameraCapture() {
        // Camera capture with request code 2. onActivityResult case 2 keeps or deletes the
        // captured image.
        TweetHelper.startCameraCapture(this, 2, "tweecha");
    }

    /**
     * Clears only photoPath. Images shown through view tags remain attached.
     */
    public void clearPhoto() {
        setPhotoPath(null);
    }

    public boolean hasPhoto() {
        return TextUtils.isNotEmpty(photoPath);
    }

    /**
     * The array order defines the slot index: showPhotos fills slot i with the i-th URI and
     * getPhotoUris reads them back in that order.
     */
    protected ImageView[] getPhotoViews() {
        final ImageView[] photoViews = {
                (ImageView)findViewById(R.id.photo0_image_view),
                (ImageView)findViewById(R.id.photo1_image_view),
                (ImageView)findViewById(R.id.photo2_image_view),
                (ImageView)findViewById(R.id.photo3_image_view)
        };
        return photoViews;
    }

    /**
     * A null tag is what removes an image from getPhotoUris. Hiding the layout alone would not.
     */
    protected void clearPhotoViews() {
        for (final ImageView imageView : getPhotoViews()) {
            imageView.setTag(null);
            imageView.setImageDrawable(null);
        }
        findViewById(R.id.photos_layout).setVisibility(View.GONE);
    }

    /**
     * Clears every slot, then gives each view a click listener that ignores slots whose tag is not
     * a String.
     */
    protected void initPhotoViews() {
        clearPhotoViews();
        final ImageView[] photoViews = getPhotoViews();
        for (int i = 0; i < photoViews.length; i++) {
            final ImageView imageView = photoViews[i];
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Object tag = imageView.getTag();
                    if (!(tag instanceof String)) {
                        return;
                    }
                    final String picturePath = tag.toString();

                    final ArrayList<String> uriList = new ArrayList<>();
                    for (final Uri imageUri : getPhotoUris()) {
                        uriList.add(imageUri.toString());
                    }
                }
            });
        }
    }

    /**
     * Returns a new list in slot order and skips empty slots, so callers such as addPhotos may
     * change it freely.
     */
    public ArrayList<Uri> getPhotoUris() {
        final ArrayList<Uri> uris = new ArrayList<>();
        for (final ImageView imageView : getPhotoViews()) {
            final Object tag = imageView.getTag();
            if (tag == null) continue;
            final String tagUri = tag.toString();
            uris.add(Uri.parse(tagUri));
        }
        return uris;
    }

    /**
     * Quoted tweets cannot carry images. Shows a notice and returns false in quote mode.
     */
    protected boolean canAttachImages() {
        if (TextUtils.isNotEmpty(quotedTweetUrl)) {
            DialogUtils.showInformation(this, getString(R.string.cannot_attach_images_into_quoted_tweets));
            return false;
        }
        return true;
    }

    /**
     * Asks for storage read permission, then opens the picker. A result that arrives through
     * onRequestPermissionsResult with the same code also opens the picker.
     */
    protected void requestPhotoPermission() {
        PermissionUtils.requestPermission(this, PermissionUtils.PermissionType.read_external_storage,
                AppInfo.RequestCode.camera_permission.code, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        openImagePicker();
                    }
                });
    }

    /**
     * Picks JPEG or PNG images, up to 4 (1 in DM mode), with the current attachments preselected.
     * A capture option is also offered.
     */
    protected void openImagePicker() {
        com.laevatein.Laevatein.from(this)
                .choose(com.laevatein.MimeType.of(com.laevatein.MimeType.JPEG, com.laevatein.MimeType.PNG))
                .count(0, isDirectMessage ? 1 : 4)
                .resume(getPhotoUris())
                .capture(true)
                .forResult(AppInfo.RequestCode.laevatein.code);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
            // Tapping the photo button needs quote mode off and storage permission before the
            // picker opens.
            if (id == R.id.photoImageButton) {
                if (!canAttachImages()) {
                    return;
                }
                requestPhotoPermission();
            } else if (id == R.id.draftImageButton) {
                openDraftActivity("draft");
            } else if (id == R.id.hashtagsImageButton) {
                final Intent intent = new Intent(this, KeywordsActivity.class);
                intent.putExtra("category", "hashtags");
                // Keyword list in hashtag mode. Result code 4 appends the chosen tag.
                startActivityForResult(intent, 4);
            } else if (isTweetButtonId(id)) {
                // Remaining = max − visible length of the full text, with URLs counted at the
                // fixed 23 used elsewhere. Negative means too long. Remaining equal to max means
                // empty text, which is allowed only with images attached.
                final String tweetText = getFullText();
                final int maxLength = isDirectMessage ? 10000 : TwitterUtils.getMaxTweetLength();
                final int status = maxLength - TextUtils.visibleLength(tweetText, 23);
                if (status < 0) {
                    return;
                }
                if (status < 0) return;
                if (maxLength <= status && 0 >= getPhotoUris().size()) {
                    return;
                }
                final EditText tweetEditText = (EditText)findViewById(R.id.tweetEditText);
                final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the permission or confirmation dialogs appear.
                imm.hideSoftInputFromWindow(tweetEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                checkPostPermission();
            } else if (id == R.id.inReplyToLayout || id == R.id.showInReplyToImageButton) {
                final LinearLayout inReplyToLayout = (LinearLayout)findViewById(R.id.inReplyToLayout);
                // Toggles the reply card between visible and gone.
                final int visibility = (View.GONE == inReplyToLayout.getVisibility()) ? View.VISIBLE : View.GONE;
                inReplyToLayout.setVisibility(visibility);
            } else if (id == R.id.screenNameImageButton) {
                onClickAutoCompleteButton(v);
            } else if ("auto_complete".equals(v.getTag())) {
                onClickAutoCompleteText(v);
                return;
            } else {
                DialogUtils.showNotImplemented(this);
            }
    }

    /**
     * Replaces all slots with the first four URIs and shows the photo row. For example, 6 URIs
     * show the first four and drop the rest. An empty list leaves the row hidden. Each tag holds
     * the URI string that getPhotoUris parses back.
     */
    protected void showPhotos(final List<Uri> uris) {
        final ImageView[] photoViews = getPhotoViews();
        clearPhotoViews();
        final int length = uris.size();
        if (0 >= length) return;
        final int maxNum = 4;
        final int viewLen = Math.min(uris.size(), maxNum);
        for (int i = 0; i < viewLen; i++) {
            final String path = uris.get(i).toString();
            ImageLoaderHelper.displayImage(path, photoViews[i], ImageLoaderHelper.createDefaultOptions(true), null);
            photoViews[i].setTag(path);
        }
        findViewById(R.id.photos_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Appends to the current attachments and redraws. With 3 attached and 2 added, only the first
     * new one fits, because showPhotos caps at four.
     */
    protected void addPhotos(final List<Uri> uris) {
        if (uris == null) return;
        final ArrayList<Uri> allUris = getPhotoUris();
        allUris.addAll(uris);
        showPhotos(allUris);
    }

    protected void addPhoto(final Uri uri) {
        if (uri == null) return;
        final ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        addPhotos(uris);
    }

    /**
     * Maps a file path to its MediaStore URI. An empty path or a lookup that finds nothing adds
     * nothing.
     */
    protected void addPhotoFromPath(final String path) {
        if (!TextUtils.isNotEmpty(path)) return;
        final Uri uri = ImageUtils.findMediaStoreUri(this, path);
        addPhoto(uri);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void addPhotosFromIntent(final Intent data) {
        final ArrayList<Uri> imageUris = new ArrayList<>();
        final ClipData clipData;
        clipData = data.getClipData(); // API Lv 16
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                final ClipData.Item item = clipData.getItemAt(i);
                imageUris.add(item.getUri());
            }
        } else {
            final Uri uri = data.getData();
            if (uri != null) {
                imageUris.add(uri);
            }
        }
        addPhotos(imageUris);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those passed when each activity was started. The Laevatein code
        // comes from AppInfo.RequestCode.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                // Picker results replace all attachments rather than adding to them.
                final List<Uri> uris = com.laevatein.Laevatein.obtainResult(data);
                showPhotos(uris);
                break;

            case 10:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                final Uri uri = data.getData();
                if (uri != null) {
                    addPhoto(uri);
                }
                break;

            case 11:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                addPhotosFromIntent(data);
                break;

            case 2:
                // Camera result: on success the captured image's file path becomes photoPath. On
                // cancel the file and its content row are both deleted.
                final Uri contentUri = TweetHelper.resolveImageUri(this, data);
                if (Activity.RESULT_OK == resultCode) {
                    if (contentUri != null) {
                        setPhotoPath(ImageUtils.getFilePathFromUri(this, contentUri));
                    }
                } else {
                    final File file = new File(contentUri.getPath());
                    file.delete();
                    getContentResolver().delete(contentUri, null, null);
                }
                break;

            case 3:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                // Only a draft entry adopts its key, so later saves and deletes act on that draft.
                // A template keeps the current draft key.
                final Bundle picked = data.getExtras();
                if ("draft".equals(picked.getString("category"))) {
                    draft.setKey(picked.getString("draftKey"));
                }
                inReplyToStatusId = picked.getLong("inReplyToStatusId");
                inReplyToScreenName = picked.getString("inReplyToScreenName");

                // Loading an entry clears photoPath, since null is passed as the path.
                setTextAndPhotoWithReply(picked.getString("text"), null);
                break;

            case 4:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                // The hashtag is appended after the trimmed text with one space. "hi " plus "#x"
                // gives "hi #x".
                final String hashtag = data.getExtras().getString("keyword");
                String text = getTweetText().trim();
                if (!TextUtils.isEmpty(text)) {
                    text += " ";
                }
                text += hashtag;
                setTweetText(text);
                break;

            case 5:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                final Bundle bundle_edit_tweet = data.getExtras();
                final String receivedText = bundle_edit_tweet.getString(TwiccaIntents.ExtraKey.text.extraName);

                if (!TextUtils.isEmpty(receivedText)) {
                    setTweetText(receivedText);
                }
                break;

            case 6:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }

                // 画像アップロード Intent の ActivityResult からの URL
                final String url = data.getData().toString();

                if (url.contains("api.twitter.com")) {
                    DialogUtils.showInformation(this, getString(R.string.info_sorry_this_twicca_plugin_not_be_used));
                    break;
                }

                // Uses the tweetText field, which the 1004 context item refreshed just before it
                // launched the upload.
                TwitterUtils.TweetText myTweet = new TwitterUtils.TweetText(tweetText);

                // 改行かスペースで終わっている場合はそのまま、
                // そうでなければスペースを挟む
                final String prevText = myTweet.body;
                // "abc" becomes "abc " followed by the URL. "abc\n", "abc " or empty text get no
                // extra space.
                String endingsp = (TextUtils.isEmpty(prevText) || prevText.endsWith("\n")
                        || prevText.endsWith(" ")) ? "" : " ";

                myTweet.body = prevText + endingsp + url;

                setTweetText(myTweet.join());
                // Clears photoPath once the upload plugin has returned a URL for the image.
                setPhotoPath(null);
                DialogUtils.showToast(this, getString(R.string.info_upload));
                break;

            case 7:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                final Bundle bundle_intercept_edit_tweet = data.getExtras();
                // The plugin's replacement goes in place of the current selection.
                final String receivedKey = bundle_intercept_edit_tweet.getString(TwiccaIntents.ReplaceExtra.replace_key.name());

                if (!TextUtils.isEmpty(receivedKey)) {
                    setTweetText(processText(receivedKey));
                }
                break;

            case 9:
                if (RESULT_OK != resultCode) {
                    return;
                }
                // Speech results also replace the selection. The premium flag is passed to
                // SpeechUtils.
                setTweetText(processText(
                                SpeechUtils.getSpeechResult(data, EditionUtils.isPremium(this))
                        )
                );
                break;

            case 8:
                // Returning from the other posting app, with any result code, ends the activity
                // and deletes the draft.
                finish();
                DatabaseHelper.getInstance(this).deleteDraft(draft.getKey());
                break;

        }
    }

    /**
     * Remaining = max − visible length − promotionLength, with max 10000 for DMs. The normal color
     * needs remaining above 10, and also below max or a photoPath set. So with max M, M−11 typed
     * characters show 11 in normal color, 10 show in red, and empty text shows red unless
     * hasPhoto.
     */
    public void updateCharCount(final CharSequence text) {
        final TextView countTextView = (TextView)findViewById(R.id.countTextView);
        final int tweetLen = TextUtils.visibleLength(text.toString(), 23);
        final int maxLength = isDirectMessage ? 10000 : TwitterUtils.getMaxTweetLength();
        final int status = maxLength - tweetLen - promotionLength;
        final String count = String.valueOf(status);

        int colorId = R.color.red;
        if (0 <= status && (maxLength > status || hasPhoto()) && 10 < status) {
            colorId = AppUtils.isLightTheme(this).booleanValue() ?
                    android.R.color.primary_text_light : android.R.color.primary_text_dark;
        }

        countTextView.setText(count);
        countTextView.setTextColor(getResources().getColor(colorId));
    }

    /**
     * Runs on the worker thread and uploads one URI per call. It shows "n of total" progress,
     * uploads the URI, records the media id, then either calls itself for the next cursor or, once
     * every URI has an id, posts sendTweet(true) to the UI thread. With 3 URIs the chain goes
     * cursor 0, 1, 2, then posts.
     */
    protected void uploadImage(final List<Uri> uris, final int cursor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = DialogUtils.showProgressNoCancel(TweetActivity.this,
                        getString(R.string.sending_images,
                                mediaIds.size() + 1, uris.size())
                );
            }
        });

        final Twitter twitter = AccountHelper.getAccountSettings(this).getTwitter();
        final Uri uri = uris.get(cursor);

        // A known file path is uploaded as a resized image. Otherwise the content stream is opened
        // directly.
        final String path = ImageUtils.getFilePathFromUri(this, uri);
        InputStream is = null;

        try {
            if (path != null) {
                is = TwitterUtils.loadResizedImage(path);
                SinLogger.info("path: " + path);
            } else {
                is = getContentResolver().openInputStream(uri);
                SinLogger.info("uri: string: " + uri.toString() + ", path: " + uri.getPath());
            }
            // Stream uploads get an empty file name.
            final String name = (null != path) ? new File(path).getName() : "";

            final long mediaId = twitter.uploadMedia(name, is).getMediaId();

            mediaIds.add(mediaId);

            if (uris.size() <= mediaIds.size()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendTweet(true);
                    }
                });
            } else {
                // next file
                uploadImage(uris, cursor + 1);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = DialogUtils.showErrorAlert(TweetActivity.this, e, null);
                }
            });
        } finally {
            // The stream is closed after each upload, whether it succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears previous ids and starts the upload chain on a new thread. Returns false when nothing
     * is attached, so sendTweet continues at once.
     */
    protected boolean uploadImagesInBackground() {
        mediaIds.clear();
        final List<Uri> uris = getPhotoUris();
        if (uris.size() <= 0) {
            return false;
        }

        final Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadImage(uris, 0);
            }
        });
        upload.start();
        return true;
    }

    /**
     * Storage permission is requested only when images are attached. Otherwise it goes straight to
     * confirmation.
     */
    protected void checkPostPermission() {
        if (getPhotoUris().size() > 0) {
            PermissionUtils.requestPermission(this, PermissionUtils.PermissionType.read_external_storage,
                    AppInfo.RequestCode.post_tweet_permission.code, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            confirmAndPost();
                        }
                    });
        } else {
            confirmAndPost();
        }
    }

    protected void confirmAndPost() {
        // A DM with more than one image is not sent.
        if (isDirectMessage && 1 < getPhotoUris().size()) {
            return;
        }

        final String key = isDirectMessage ? "confirmation_send_direct_message" : "confirmation_tweet";
        final int messageId = isDirectMessage ? R.string.dialog_confirm_send_message : R.string.dialog_confirm_tweet;
        // Confirmation preferences default to on. When a preference is off, sending starts without
        // a dialog.
        if (!PrefUtils.getBoolean(this, key, true)) {
            sendTweet(false);
            return;
        }
        DialogUtils.showConfirm(this,
                getString(messageId),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (DialogInterface.BUTTON_POSITIVE != which) {
                            return;
                        }
                        sendTweet(false);
                    }
                }
        );
    }

    /**
     * Runs in two passes when images are attached. The first call starts the uploads and returns;
     * the last upload calls back with true. Without images it posts in one pass. DMs go through
     * SendDirectMessageTask. Tweets save the draft, record mentions and hashtags, then go either
     * to the other posting app (code 8) or to PostTweetTask with the media ids and draft key.
     */
    public void sendTweet(final boolean skipUploadImages) {
        if (!skipUploadImages) {
            if (uploadImagesInBackground()) {
                return;
            }
        }
        final String tweetText = getFullText();
        if (isDirectMessage) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            final String tweetTexts[] = {senderScreenName, tweetText};
            final SendDirectMessageTask sendDirectMessageTask =
                    new SendDirectMessageTask(this, AccountHelper.getAccountSettings(this).getTwitter(), mediaIds);
            sendDirectMessageTask.sendMessage(tweetTexts);
        } else {
            draft.setQuery(tweetText);
            saveDraft(); // 送信前に一時保存
            // Mentioned screen names, except the user's own, are stored for later autocomplete.
            final Set<String> mentions = TwitterUtils.extractMentions(tweetText);
            final String myScreenName = AppPreferences.getScreenName(this);
            mentions.remove(myScreenName);
            ScreenNameDao.saveScreenNames(
                    DatabaseHelper.getInstance(this).getDatabase(), true, true, mentions);
            // Each hashtag is stored as a keyword, the list the hashtag button opens.
            final List<String> hashtags = TwitterUtils.extractHashtags(tweetText);
            for (String hashtag : hashtags) {
                AccessToken2 keywordItem = new AccessToken2("hashtags", hashtag);
                DatabaseHelper.getInstance(this).insertKeyword(keywordItem);
            }

            // Only the text and reply id go to the other app; media ids and the quote URL are not
            // passed.
            if (AppPreferences.PostClient.tweecha_app_twitter_app == AppPreferences.getPostTweetOn(this)) {
                TwitterUtils.openOfficialTweetForResult(this,
                        8, tweetText, inReplyToStatusId);
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            final PostTweetTask postTwitterTask =
                    new PostTweetTask(this, AccountHelper.getAccountSettings(this).getTwitter(),
                            null, tweetText, inReplyToStatusId,
                            quotedTweetUrl, mediaIds, draft.getKey());
            postTwitterTask.executeCompat(new Void[0]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in DM mode just finishes. An unchanged text finishes without touching the draft. An
        // empty text deletes the draft. Anything else asks whether to keep it, and every branch
        // consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isDirectMessage) {
                finish();
                return true;
            }
            if (initialText.equals(getTweetText())) {
                finish();
                return true;
            }
            if (TextUtils.isEmpty(getTweetText())) {
                DatabaseHelper.getInstance(this).deleteDraft(draft.getKey());
                finish();
                return true;
            }
            final String message = getString(R.string.dialog_confirm_save_as_draft);
            DialogUtils.showConfirmYesNo(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final Activity t = TweetActivity.this;
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        // 下書き保存
                        saveDraft();
                        DialogUtils.showToast(t, getString(R.string.info_saved_draft));
                    } else {
                        DatabaseHelper.getInstance(t).deleteDraft(draft.getKey());
                    }
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only the photo button gets items. Their ids are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        if (id == R.id.photoImageButton) {
            menu.add(Menu.NONE, 1007, Menu.NONE,
                    getString(R.string.select_multiple_photos_internal));    // インポート
            menu.add(Menu.NONE, 1008, Menu.NONE,
                    getString(R.string.select_a_photo_external));    // インポート
            menu.add(Menu.NONE, 1002, Menu.NONE,
                    getString(R.string.label_take_photo));    // 撮影
            menu.add(Menu.NONE, 1006, Menu.NONE,
                    getString(R.string.tweet_on_official_twitter_app));    // 公式アプリで投稿
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles each item id by case; any id without a case returns false.
        switch (item.getItemId()) {
            case 1002:    // 撮影
                if (!canAttachImages()) {
                    return true;
                }
                openCameraCapture();
                return true;

            // 1007 opens the in-app picker after permission. 1008 uses the system picker,
            // multi-select from Jelly Bean up. The remaining ids in this group post through
            // TweetHelper.openTweetLink with request code 8.
            case 1005:
            case 1006:    // 公式アプリで投稿
            case 1007:
            case 1008:
                if (1007 == item.getItemId()) {
                    if (!canAttachImages()) {
                        return true;
                    }
                    requestPhotoPermission();
                    return true;
                } else if (1008 == item.getItemId()) {
                    if (!canAttachImages()) {
                        return true;
                    }
                    if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        openMultiPhotoPicker();
                    } else {
                        openGallery();
                    }
                    return true;
                }

                TweetHelper.openTweetLink(this, 8,
                        getTweetText(), inReplyToStatusId);
                return true;

            case 1004: {
                if (!TweetHelper.requireTwicca(this)) {
                    return true;
                }
                // The twicca upload needs a photoPath. Its returned URL arrives as request code 6.
                if (TextUtils.isEmpty(photoPath)) {
                    DialogUtils.showInformation(this,
                            getString(R.string.info_first_select_from_gallery));
                    return true;
                }
                final Uri uri = ImageUtils.findMediaStoreUri(this, photoPath);
                final String screenName = AppPreferences.getScreenName(this);

                tweetText = getTweetText();
                TwiccaIntents.uploadImage(this, 6,
                        getString(R.string.info_application_not_found_for_this_action), uri,
                        tweetText, screenName,
                        TextUtils.toStringOrEmpty(inReplyToStatusId));
                return true;
            }

            case 1003:
                clearPhoto();
                return true;
        }
        return false;
    }

    public void setAutoCompleteVisible(final boolean visible) {
        final int newShowing = visible ? LinearLayout.VISIBLE : LinearLayout.GONE;
        // Skips the visibility change when the layout already has the requested state.
        if (autoCompleteLayout.getVisibility() == newShowing) {
            return;
        }
        autoCompleteLayout.setVisibility(newShowing);
    }

    public void onClickAutoCompleteText(View text) {
        final TextView textView = (TextView)text;
        final String input = tweetEditText.getText().toString();
        final int cursorPos = tweetEditText.getSelectionStart();

        final String[] sourceList = input.split(" ");

        String out = "";
        int pos = 0;
        for (int index = 0; index < sourceList.length; index++) {
            final String source = sourceList[index];
            if (source.length() == 0) continue;
            pos += source.length() + ((index > 0) ? 1 : 0);

            if (pos >= cursorPos) {
                out = source;
                String sep = (sourceList.length - 1 == index) ? " " : "";
                sourceList[index] = textView.getText().toString() + sep;
                pos += sourceList[index].length() - out.length();
                break;
            }
        }

        final String newInput = TextUtils.joinWithSeparator(sourceList, " ");
        tweetEditText.setText(newInput);
        tweetEditText.setSelection(pos);
        setAutoCompleteVisible(false);
    }

    /**
     * Inserts "@" at the cursor and trims space on both sides. "hi|there" becomes "hi @ there"
     * with the cursor at 4, right after "@". Then it lists candidates for a null name.
     */
    public void onClickAutoCompleteButton(View text) {
        final String input = tweetEditText.getText().toString();
        final int cursorPos = tweetEditText.getSelectionStart();
        final String beforeCursor = input.substring(0, cursorPos).trim();
        final String afterPosition = input.substring(cursorPos).trim();

        String newInput = beforeCursor;
        newInput += (beforeCursor.length() == 0) ? "@" : " @";
        final int charIndex = newInput.length();

        if (afterPosition.length() > 0) {
            newInput += " " + afterPosition;
        }

        tweetEditText.setText(newInput);
        tweetEditText.setSelection(charIndex);
        setAutoCompleteVisible(true);

        final String name = null;
        showAutoCompleteCandidates(name);
    }

    /**
     * Rebuilds the chip row from stored screen names matching name and hides it when none match.
     * Each chip is tagged "auto_complete" and routed through onClick to onClickAutoCompleteText.
     */
    public void showAutoCompleteCandidates(final String name) {
        autoCompleteLayout.removeAllViews();

        final List<String> screenNames = ScreenNameDao.searchScreenNames(
                DatabaseHelper.getInstance(this).getDatabase(), name);
        if (screenNames.size() == 0) {
            setAutoCompleteVisible(false);
            return;
        }

        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        autoCompleteScrollView.scrollTo(0, 0);
        for (String screenName : screenNames) {
            final TextView textView = (TextView)layoutInflater.inflate(R.layout.auto_complete_text, null);
            textView.setOnClickListener(this);
            textView.setTag("auto_complete");
            textView.setText(TwitterUtils.toMention(screenName));
            autoCompleteLayout.addView(textView);
        }
    }

    public void updateAutoComplete() {
        final String input = tweetEditText.getText().toString();
        final int cursorPos = tweetEditText.getSelectionStart();

        final String[] sourceList = input.split(" ");

        String out = "";
        for (int index = 0, pos = 0; index < sourceList.length; index++) {
            final String source = sourceList[index];
            if (source.length() == 0) continue;
            pos += source.length() + ((index > 0) ? 1 : 0);

            if (pos >= cursorPos) {
                out = sourceList[index];
                break;
            }
        }
        if (out.length() == 0) {
            setAutoCompleteVisible(false);
            return;
        }

        boolean needShow = ('@' == out.charAt(0));
        setAutoCompleteVisible(needShow);
        if (!needShow) {
            return;
        }

        String query = (1 == out.length()) ? "" : out.substring(1);
        showAutoCompleteCandidates(query);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In DM mode it returns false without storing the menu.
        if (isDirectMessage) {
            return false;
        }
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hands the key event to AppUtils.handleMenuKey with the stored menu first. If that
        // returns true, the event is consumed here.
        if (AppUtils.handleMenuKey(optionsMenu, event, R.id.action_menu)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();
        // Long-pressing the sender avatar starts speech input. Result code 9 inserts the spoken
        // text.
        if (R.id.senderImageView == id) {
            SpeechUtils.startSpeechRecognition(this, 9, getString(R.string.please_speech));
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for the two permission request codes. A grant continues the interrupted action;
        // a denial shows a toast.
        if (AppInfo.RequestCode.camera_permission.code == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                DialogUtils.showToast(this, getString(R.string.grant_permission_required_for_read_external_storage));
            }
        } else if (AppInfo.RequestCode.post_tweet_permission.code == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                confirmAndPost();
            } else {
                DialogUtils.showToast(this,
                        getString(R.string.grant_permission_required_for_read_external_storage));
            }
        }
    }

    /**
     * Matches either placement of the send button chosen by getTweetButton.
     */
    public static boolean isTweetButtonId(final int id) {
        if (id == R.id.tweetButton) return true;
        if (id == R.id.tweetButton2) return true;
        return false;
    }

}
