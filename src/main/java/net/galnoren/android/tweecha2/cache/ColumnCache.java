/*
 * Keeps Column objects in a static in-memory map keyed by string, with the database behind it
 * through DatabaseHelper. get reads the map first and falls back to loadFromDatabase, which caches
 * only non-null rows. saveAll writes to the database first and then caches each column under its
 * own getKey(). remove deletes the row and leaves a null under the key.
 */
package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.HashMap;

import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.model.Column;

public final class ColumnCache {
  private static HashMap<String, Column> colorLabelsByKey = new HashMap<String, Column>();

  public static Column get(Context context, String key) {
    Column entry = colorLabelsByKey.get(key);
    if (null == entry) {
      // Any miss goes to the database. A null row is not cached, so the next call for the same key
      // queries again.
      return loadFromDatabase(context, key);
    } else {
      return entry;
    }
  }

  public static Column loadFromDatabase(Context context, String key) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    Column colorLabel = db.getColorLabel(key);
    if (null != colorLabel) {
      colorLabelsByKey.put(key, colorLabel);
    }
    return colorLabel;
  }

  public static void save(Context context, Column colorLabel) {
    saveAll(context, new Column[] { colorLabel });
  }

  public static void saveAll(Context context, Column[] colorLabels) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    db.insertColorLabels(colorLabels);

    for (int i = 0; i < colorLabels.length; i++) {
      colorLabelsByKey.put(colorLabels[i].getKey(), colorLabels[i]);
    }
  }

  public static void remove(Context context, String key) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    db.deleteColorLabel(key);
    // The key stays in the map with a null value. get treats that null as a miss and queries the
    // database again.
    colorLabelsByKey.put(key, null);
  }

  public static void clear() {
    // Replaces the whole map with a new empty one. Entries are not removed one by one.
    colorLabelsByKey = null;
    colorLabelsByKey = new HashMap<String, Column>();
  }
}
