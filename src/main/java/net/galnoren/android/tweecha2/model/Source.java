package net.galnoren.android.tweecha2.model;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;

public class Source implements Serializable {
  private String key = "";
  private Date createdAt = null;
  private String name;
  private String query;
  private Boolean selected;

  public static enum Kind {
    /**
     * Each constant's name() is stored as a Source name, so renaming a constant changes what is
     * written.
     */
    user, app, text, retwees
  }

  public Source() {
  }

  public Source(String name, String query, Boolean selected) {
    this.name = name;
    this.query = query;
    this.selected = selected;
    this.createdAt = new Date();
    // Kind user with query "abc" gives the key "user:abc".
    this.key = new StringBuilder().append(this.name).append(":").append(this.query).toString();
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  public String getKey() {
    return this.key;
  }

  public Date getCreatedAt() {
    return this.createdAt;
  }

  public String getName() {
    return this.name;
  }

  public String getQuery() {
    return this.query;
  }

  public Boolean getSelected() {
    return this.selected;
  }

  /**
   * Shows a confirmation whose title is titleResId formatted with param. On confirm it stores a
   * mute built from kind and query and shows resultResId formatted with param.
   */
  public static void showDeleteDialog(final Context context, final ListView view, int titleResId, final int resultResId, Kind kind, String query, final String param) {
    // The Source is built with selected set to true before the dialog appears, so it exists even
    // if the user cancels.
    final Source source = new Source(kind.name(), query, true);
    DialogUtils.showConfirm(context, context.getString(titleResId, param), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        // Every button closes the dialog, but only the positive one writes the mute and refreshes
        // the list.
        dlg.dismiss();
        if (DialogInterface.BUTTON_POSITIVE == which) {
          DatabaseHelper.getInstance(context).insertMute(source);
          // invalidateViews makes the list redraw its rows.
          view.invalidateViews();
          DialogUtils.showToast(context, context.getString(resultResId, param));
        }
      }
    });
  }

  public static void showDeleteDialogSame(Context context, ListView view, int titleResId, int resultResId, Kind kind,
                                          String param) {
    showDeleteDialog(context, view, titleResId, resultResId, kind, param, param);
  }

  public static void showUserDialog(Context context, ListView view, int titleResId, int resultResId, String param) {
    showDeleteDialog(context, view, titleResId, resultResId, Kind.user, param, TwitterUtils.toMention(param));
  }

  public static void showAppDialog(Context context, ListView view, int titleResId, int resultResId, String param) {
    showDeleteDialogSame(context, view, titleResId, resultResId, Kind.app, param);
  }

  public static void showTextDialog(Context context, ListView view, int titleResId, int resultResId, String param) {
    showDeleteDialogSame(context, view, titleResId, resultResId, Kind.text, param);
  }

  public static void showTextDialogFromLine(Context context, ListView view, int titleResId, int resultResId, String line) {
    // The line must contain ": ". "a: b: c" splits into three parts and yields "b", while a line
    // without the separator throws ArrayIndexOutOfBoundsException.
    showTextDialog(context, view, titleResId, resultResId, line.split(": ")[1]);
  }

  public static void showRetweetsDialog(Context context, ListView view, int titleResId, int resultResId, String via) {
    List<String> mentions = TwitterUtils.findMentionList(via);
    // A via string with no mention shows no dialog.
    if (null == mentions || 0 == mentions.size()) {
      return;
    }
    String mention = mentions.get(0);
    // The stored query is the mention with its prefix stripped, and the full mention is what the
    // messages show.
    showDeleteDialog(context, view, titleResId, resultResId, Kind.retwees, TwitterUtils.stripMentionPrefix(mention),
        mention);
  }
}
