/*
 * Builds the long-press menu for a timeline row and carries out the chosen entry. buildContextMenu
 * adds entries with hard-coded item ids. onContextItemSelected switches on the same ids, so the
 * two must be changed together. List items are cache keys resolved through StatusCache. Row 0 and
 * the last row are not treated as tweets. The static selectedPosition holds the pressed row
 * between calls, because a selected item may arrive without menu info.
 */
package net.galnoren.android.tweecha2.edition;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.SelectMultipleTweetsActivity;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.ColumnCache;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.model.Column;
import net.galnoren.android.tweecha2.model.Source;
import net.galnoren.android.tweecha2.database2.DatabaseHelper.TweetsSaveTask;
import net.galnoren.android.tweecha2.task.DeleteTweetTask;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TweetData.TweetType;
import net.galnoren.android.model.TwiccaIntents;
import net.galnoren.text.TextUtils;

public final class TweetContextMenu {
  /**
   * Shared across calls and activities. It is overwritten only when a selected item carries
   * AdapterContextMenuInfo.
   */
  public static int selectedPosition = 0;
  
  @SuppressWarnings("unused")
  public static void buildContextMenu(final MainActivity activity, final ContextMenu menu, final ListView listView, String columnId, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    // A menu that already has entries is left alone, so a repeated call adds no duplicates.
    if (0 < menu.size()) {
      return;
    }

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Equivalent to position < 1: row 0 never gets a menu.
    if (0 > info.position - 1) {
      return;
    }

    final TweetData selectedItem = StatusCache.getSafe(activity, (String) listView.getItemAtPosition(info.position));
    final TweetData tweet;
    // A status with an extra label is resolved to the tweet that label names. The mute and share
    // entries use that tweet, while the gift and delete checks use the pressed row itself.
    if (null != selectedItem && TweetType.status == selectedItem.getType() && selectedItem.hasExtraLabel()) {
      tweet = StatusCache.getSafe(activity, selectedItem.getExtraLabel());
    } else {
      tweet = selectedItem;
    }

    int id = v.getId();
    
    if (null != selectedItem && TweetType.status == selectedItem.getType()) {
      // The gift entry appears only when the pressed status text carries the gift tag.
      if (GiftHelper.isGiftTag(selectedItem.getText())) {
        menu.add(0, 0, 0, activity.getString(R.string.label_accept_a_tweecha_gift));
      }
    }

    // Ids 7 and 9 below hold submenus, 701–710 are colors, 901–904 are mute kinds, and the others
    // map one-to-one to cases in onContextItemSelected.
    menu.add(0, 1, 0, activity.getString(R.string.label_move_to_firlst));
    menu.add(0, 2, 0, activity.getString(R.string.label_move_to_last));
    
    menu.add(0, 3, 0, activity.getString(R.string.label_move_to_unread));
    menu.add(0, 4, 0, activity.getString(R.string.label_mark_as_read));
    menu.add(0, 5, 0, activity.getString(R.string.label_mark_as_unread));
    
    final SubMenu labelMenu = menu.addSubMenu(0, 7, 0, R.string.label_select_color_label);
    labelMenu.add(0, 701, 0, activity.getString(R.string.label_color_default));
    labelMenu.add(0, 702, 0, activity.getString(R.string.label_color_red));
    labelMenu.add(0, 703, 0, activity.getString(R.string.label_color_orange));
    labelMenu.add(0, 704, 0, activity.getString(R.string.label_color_yellow));
    labelMenu.add(0, 705, 0, activity.getString(R.string.label_color_light_green));
    labelMenu.add(0, 706, 0, activity.getString(R.string.label_color_green));
    labelMenu.add(0, 707, 0, activity.getString(R.string.label_color_skyblue));
    labelMenu.add(0, 708, 0, activity.getString(R.string.label_color_blue));
    labelMenu.add(0, 709, 0, activity.getString(R.string.label_color_purple));
    labelMenu.add(0, 710, 0, activity.getString(R.string.label_color_pink));
    
    menu.add(0, 1001, 0, activity.getString(R.string.label_translate));
    
    // The mute submenu is always added but is filled only when a tweet was resolved.
    SubMenu muteMenu = menu.addSubMenu(0, 9, 0, R.string.label_mute);
    
    

    // ミュート入力
    if (null != tweet) {
      muteMenu.setHeaderTitle(R.string.label_mute);

      muteMenu.add(0, 901, 0, activity.getString(R.string.label_user) + ": " + tweet.getDisplayName());

      String sourceApp = TextUtils.unescapeHtml(tweet.getSourceApp());

      if (!TextUtils.isEmpty(sourceApp)) {
        muteMenu.add(0, 902, 0, activity.getString(R.string.label_app) + ": " + sourceApp);
      }

      // Every hashtag entry shares id 903. The handler tells them apart by reading the entry
      // title. A full-width ＃ is shown as #.
      for (final String hashtag : TextUtils.findHashtags(tweet.getText())) {
        muteMenu.add(0, 903, 0, activity.getString(R.string.label_text2) + ": " + hashtag.replace("＃", "#"));
      }

      // selectedItem is non-null here, because tweet can be non-null only when selectedItem is.
      muteMenu.add(0, 904, 0, activity.getString(R.string.mute_rts, selectedItem.getDisplayName()));
    }

    menu.add(0, 1101, 0, activity.getString(R.string.label_select_multiple_tweets));

    // Protected tweets get no share entry.
    if (null != tweet && !tweet.isProtected()) {
      menu.add(0, 1301, 0, activity.getString(R.string.label_share_to_twicca_plugin));
    }

    menu.add(0, 6, 0, activity.getString(R.string.label_refresh_column));

    // The delete entry appears only when the pressed status was written by the current account.
    if (null != selectedItem && TweetType.status == selectedItem.getType()) {
      String userScreenName = activity.getAccount().getScreenName();
      if (userScreenName.equals(selectedItem.getScreenName())) {
        menu.add(0, 8, 0, activity.getString(R.string.label_delete_tweet));
      }
    }

    // A substring match, so any column id containing either DM column name gets the delete entry.
    if (columnId.contains("sys:direct_messages") || columnId.contains("sys:sent_direct_messages")) {
      menu.add(0, 1201, 0, activity.getString(R.string.label_delete));
    }
  }
  
  public interface OnRefreshListener {
    void onRefresh();
  }

  /**
   * Always returns true, so the selection counts as handled even when nothing happens.
   */
  public static boolean onContextItemSelected(
      final MainActivity activity, 
      final ListView listView, 
      final ListAdapter adapter, 
      final String columnId, 
      final ListPosition listPosition, 
      final OnRefreshListener listener, 
      MenuItem item) {

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    List<TweetData> statuses = new ArrayList<TweetData>();
    final TimelineAdapter timelineAdapter = (TimelineAdapter) adapter;

    // Items with no menu info reuse the position stored by an earlier call.
    if (null != info) {
      selectedPosition = info.position;
    }

    final TweetData selectedItem = StatusCache.getSafe(
        activity, (String) listView.getItemAtPosition(selectedPosition));

    if (null == selectedItem) {
      return true;
    }

    // Every action below works on the tweet returned by TweetHelper.getOriginalTweet. Nothing
    // happens if it cannot be resolved.
    final TweetData tweet = TweetHelper.getOriginalTweet(activity, selectedItem);

    if (null == tweet) {
      return true;
    }

    switch (item.getItemId()) {
      case 7:
      case 9:
        // do nothing
        break;
      case 0:
        GiftHelper.acceptGift(activity, activity.account.getScreenName(), tweet);
        break;
      case 1:
        // Row 1 is the first tweet row, since row 0 is skipped.
        listView.setSelection(1);
        break;
      case 2:
        listView.setSelection(listView.getCount() - 1);
        break;
      case 3:
        // Scans upward from count-2 to 1 and selects the lowest row that is enabled and not
        // read_more. For example, with count 10 it checks rows 8 down to 1. A row that fails to
        // load shows an error, and the scan goes on.
        for (int i = listView.getCount() - 2; i >= 1; i--) {
          try {
            TweetData currentItem = StatusCache.get(activity, (String)listView.getItemAtPosition(i));

            if (TweetType.read_more != currentItem.getType() && currentItem.getEnabled()) {
              listView.setSelection(i - 1 + 1);
              break;
            }
          } catch (Exception e) {
            DialogUtils.showError(activity, e, null);
          }
        }
        break;
      case 4:
        // Marks the pressed row and every row below it, up to count-2, as not enabled. The changed
        // items are collected for saving.
        for (int i = info.position; i < listView.getCount() - 1; i++) {
          try {
            TweetData currentItem = StatusCache.get(activity, (String)listView.getItemAtPosition(i));
            
            if (TweetType.read_more != currentItem.getType() && currentItem.getEnabled()) {
              currentItem.setEnabled(false);
              statuses.add(currentItem);
            }
          } catch (Exception e) {
            DialogUtils.showError(activity, e, null);
          }
        }
        // The rows are redrawn before the background save, so the change shows immediately.
        timelineAdapter.notifyDataSetChanged();

        new TweetsSaveTask(
            activity, (TweetData[]) statuses.toArray(new TweetData[] {})).runInBackground(new Void[0]);

        break;
      case 5:
        // Re-enables rows 1 through the pressed row inclusive. Only items that were disabled are
        // collected.
        for (int i = 1; i <= info.position; i++) {
          try {
            TweetData currentItem = StatusCache.get(activity, (String)listView.getItemAtPosition(i));

            if (TweetType.read_more != currentItem.getType() && !currentItem.getEnabled()) {
              currentItem.setEnabled(true);
              statuses.add(currentItem);
            }
          } catch (Exception e) {
            DialogUtils.showError(activity, e, null);
          }
        }
        timelineAdapter.notifyDataSetChanged();

        new TweetsSaveTask(
            activity, (TweetData[]) statuses.toArray(new TweetData[] {})).runInBackground(new Void[0]);

        break;
      case 6:
        // The refresh listener runs only when the positive button is pressed.
        DialogUtils.showConfirm(activity, 
            activity.getString(R.string.dialog_confirm_refresh_list), 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE != which) {
                  return;
                }
                listener.onRefresh();
              }
              
        });
        break;
      case 701:
        // label
        ColumnCache.remove(activity, Column.makeKey(activity.getAccount().getScreenName(), tweet.getUserId()));
        timelineAdapter.notifyDataSetChanged();
        break;
      case 702: // red
      case 703: // orange
      case 704: // yellow
      case 705: // light_green
      case 706: // green
      case 707: // skyblue
      case 708: // blue
      case 709: // purple
      case 710: // pink
        // read_more rows get no color.
        if (null == tweet || TweetType.read_more == tweet.getType()) {
          return true;
        }
        String color = "";
        switch (item.getItemId()) {
          case 702: // red
            color = "red";
            break;
          case 703: // orange
            color = "orange";
            break;
          case 704: // yellow
            color = "yellow";
            break;
          case 705: // light_green
            color = "light_green";
            break;
          case 706: // green
            color = "green";
            break;
          case 707: // skyblue
            color = "skyblue";
            break;
          case 708: // blue
            color = "blue";
            break;
          case 709: // purple
            color = "purple";
            break;
          case 710: // pink
            color = "pink";
            break;
        }

        // label
        Column column = new Column(activity.getAccount().getScreenName(), tweet.getUserId(), tweet.getScreenName(), color);

        // A save failure is reported, and the adapter is still refreshed below.
        try {
          ColumnCache.save(activity, column);
        } catch (Exception e) {
          DialogUtils.showErrorAlert(activity, e, null);
          e.printStackTrace();
        }
        
        timelineAdapter.notifyDataSetChanged();
        break;

      case 901: {
        // user mute Input
        if (TweetHelper.checkMuteLimit(activity)) {
          Source.showUserDialog(activity, listView, R.string.dialog_confirm_mute, R.string.info_muted, tweet.getScreenName());
        }
        break;
      }
      case 902: {
        // app mute Input
        if (TweetHelper.checkMuteLimit(activity)) {
          Source.showAppDialog(activity, listView, R.string.dialog_confirm_mute, R.string.info_muted, TextUtils.unescapeHtml(tweet.getSourceApp()));
        }
        break;
      }
      case 903: {
        // text mute Input
        if (TweetHelper.checkMuteLimit(activity)) {
          // The whole entry title, including its label prefix, is passed to the dialog.
          Source.showTextDialogFromLine(activity, listView, R.string.dialog_confirm_mute, R.string.info_muted, item.getTitle().toString());
        }
        break;
      }
      case 904: {
        // user RTs mute
        if (TweetHelper.checkMuteLimit(activity)) {
          Source.showRetweetsDialog(activity, listView, R.string.mute_rts_conf, R.string.mute_rts_info, item.getTitle().toString());
        }
        break;
      }

      case 1001: {
        // translate
        AppUtils.translateAuto(activity, activity.getString(R.string.dialog_confirm_install_translate), tweet.getCleanHtml());
        break;
      }
      case 1101: {
        final String key = tweet.getKey();

        // Multi-select starts only for keys containing the status or user type name.
        if (key.contains(TweetType.status.name()) || key.contains(TweetType.user.name())) {
          //  複数ツイート選択
          Intent intent = new Intent(activity, SelectMultipleTweetsActivity.class);
          intent.putExtra("column_id", columnId);
          intent.putStringArrayListExtra("item_ids", timelineAdapter.getItems());
          intent.putExtra("selected_id", (String) listView.getItemAtPosition(selectedPosition));
          // Subtracts one for row 0. Together with the first child's top offset, this lets the new
          // activity reproduce the current scroll position.
          intent.putExtra("list_position", listView.getFirstVisiblePosition() - 1);
          intent.putExtra("list_position_y", listView.getChildAt(0).getTop());
          activity.startActivityForResult(intent, 1);
        }
        break;
      }

      case 1201:
        // delete DM
        final String key = tweet.getKey();
        DialogUtils.showConfirm(activity, activity.getString(R.string.dialog_confirm_delete), 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE != which) {
                  return;
                }
                activity.deleteDirectMessage(timelineAdapter, key);
              }
            });
        break;

      case 8:
        // delete Tweet
        DialogUtils.showConfirm(activity, 
            activity.getString(R.string.dialog_confirm_delete_tweet), 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (DialogInterface.BUTTON_POSITIVE != which) {
                  return;
                }
                
                try {
                  // The row key is read from selectedPosition when the user confirms, not when the
                  // menu item was chosen.
                  new DeleteTweetTask(
                      activity, timelineAdapter, listPosition, (String) listView.getItemAtPosition(selectedPosition)).deleteTweet(new Void[0]);
                } catch (Exception e) {
                  DialogUtils.showErrorAlert(activity, e, null);
                }
              }
            });
        break;

      case 1301: {
        // Stops here when requireTwicca returns false.
        if (!TweetHelper.requireTwicca(activity)) {
          return true;
        }
        TwiccaIntents.shareTweet(activity, tweet);
        break;
      }
    // Any id not listed shows the not-implemented dialog.
    default:
      DialogUtils.showNotImplemented(activity);
    }

    
    return true;
  }
}
