package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.HashMap;

import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.model.Column;

/**
 * saveAll stores entries under Column.getKey(), which has the form "name:id". So get and remove
 * expect keys in that form.
 */
public final class ColumnCache {
  private static HashMap<String, Column> columnsById = new HashMap<String, Column>();

  public static Column get(Context context, String screenName) {
    Column entry = columnsById.get(screenName);
    if (null == entry) {
      return loadFromDatabase(context, screenName);
    } else {
      return entry;
    }
  }

  public static Column loadFromDatabase(Context context, String screenName) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    Column colorLabel = db.getColorLabel(screenName);
    if (null != colorLabel) {
      columnsById.put(screenName, colorLabel);
    }
    return colorLabel;
  }

  public static void save(Context context, Column colorLabel) {
    saveAll(context, new Column[] { colorLabel });
  }

  /**
   * The database insert runs before the map is updated. If the insert throws, memory is left
   * untouched.
   */
  public static void saveAll(Context context, Column[] colorLabels) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    db.insertColorLabels(colorLabels);

    for (int i = 0; i < colorLabels.length; i++) {
      columnsById.put(colorLabels[i].getKey(), colorLabels[i]);
    }
  }

  public static void remove(Context context, String screenName) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    db.deleteColorLabel(screenName);
    // Stores null under the key instead of removing it. get treats null as a miss and goes back to
    // the database.
    columnsById.put(screenName, null);
  }

  public static void clear() {
    columnsById = null;
    columnsById = new HashMap<String, Column>();
  }
}
