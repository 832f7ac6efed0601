/*
 * Serializable column record with name, id, text, color and creation time, plus lookups from color
 * names to Android color resources. The key is derived on demand from name and id through makeKey,
 * so changing either one changes the key ColumnCache stores the column under. getColorRes knows
 * nine foreground names and falls back to a theme default. backgroundColorRes knows thirty
 * background names, including numbered variants and grays, and returns 0 for empty or unknown
 * names.
 */
package net.galnoren.android.tweecha2.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.text.TextUtils;

public class Column implements Serializable {
  private String name = "";
  private Date createdAt = null;
  /**
   * Held as a primitive, so an unset id is 0. getId boxes it.
   */
  private long id = 0;
  private String text = "";
  private String color = "";

  public Column() {
    // Only createdAt is set. Name, text and color stay empty, and id stays 0.
    this.createdAt = new Date();
  }

  public Column(String name, long id, String text, String color) {
    this.name = name;
    this.createdAt = new Date();
    this.id = id;
    this.text = text;
    this.color = color;
  }

  public String getName() {
    return name;
  }

  public Long getId() {
    return Long.valueOf(id);
  }

  public String getText() {
    return text;
  }

  public String getColor() {
    return color;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setColor(String color) {
    this.color = color;
  }

  /**
   * makeKey("home", 5) gives "home:5". A null name is appended as the text "null".
   */
  public static String makeKey(String name, long id) {
    return new StringBuilder()
        .append(name)
        .append(":")
        .append(Long.toString(id))
        .toString();
  }

  public String getKey() {
    return makeKey(this.name, this.id);
  }

  public static int defaultColorRes(Context context) {
    // Black for a light theme and white otherwise. This is the fallback for every unmatched color.
    return AppUtils.isLightTheme(context).booleanValue() ? R.color.black : R.color.white;
  }

  public int getColorRes(Context context) {
    // Matching is exact and case-sensitive. "Red", an unknown name and an empty string all get the
    // theme default.
    if (TextUtils.isEmpty(this.color)) {
      return defaultColorRes(context);
    } else if (this.color.equals("red")) {
      return R.color.red;
    } else if (this.color.equals("orange")) {
      return R.color.orange;
    } else if (this.color.equals("yellow")) {
      return R.color.yellow;
    } else if (this.color.equals("light_green")) {
      return R.color.light_green;
    } else if (this.color.equals("green")) {
      return R.color.green;
    } else if (this.color.equals("skyblue")) {
      // The stored name "skyblue" has no underscore, while the resource name has one.
      return R.color.sky_blue;
    } else if (this.color.equals("blue")) {
      return R.color.blue;
    } else if (this.color.equals("purple")) {
      return R.color.purple;
    } else if (this.color.equals("pink")) {
      return R.color.pink;
    } else {
      return defaultColorRes(context);
    }
  }

  public static int backgroundColorRes(String color) {
    if (TextUtils.isEmpty(color)) {
      // 0 stands for no background color resource.
      return 0;
    } else if (color.equals("red")) {
      return R.color.back_red;
    } else if (color.equals("orange")) {
      return R.color.back_orange;
    } else if (color.equals("yellow")) {
      return R.color.back_yellow;
    } else if (color.equals("light_green")) {
      return R.color.back_light_green;
    } else if (color.equals("green")) {
      return R.color.back_green;
    } else if (color.equals("skyblue")) {
      return R.color.back_sky_blue;
    } else if (color.equals("blue")) {
      return R.color.back_blue;
    } else if (color.equals("purple")) {
      return R.color.back_purple;
    } else if (color.equals("pink")) {
      return R.color.back_pink;
    } else if (color.equals("red2")) {
      // A numeric suffix selects a shade variant, for example "red2" maps to back_red_2 and "red3"
      // to back_red_3.
      return R.color.back_red_2;
    } else if (color.equals("orange2")) {
      return R.color.back_orange_2;
    } else if (color.equals("yellow2")) {
      return R.color.back_yellow_2;
    } else if (color.equals("light_green2")) {
      return R.color.back_light_green_2;
    } else if (color.equals("green2")) {
      return R.color.back_green_2;
    } else if (color.equals("skyblue2")) {
      return R.color.back_sky_blue_2;
    } else if (color.equals("blue2")) {
      return R.color.back_blue_2;
    } else if (color.equals("purple2")) {
      return R.color.back_purple_2;
    } else if (color.equals("pink2")) {
      return R.color.back_pink_2;
    } else if (color.equals("red3")) {
      return R.color.back_red_3;
    } else if (color.equals("orange3")) {
      return R.color.back_orange_3;
    } else if (color.equals("yellow3")) {
      return R.color.back_yellow_3;
    } else if (color.equals("light_green3")) {
      return R.color.back_light_green_3;
    } else if (color.equals("green3")) {
      return R.color.back_green_3;
    } else if (color.equals("skyblue3")) {
      return R.color.back_sky_blue_3;
    } else if (color.equals("blue3")) {
      return R.color.back_blue_3;
    } else if (color.equals("purple3")) {
      return R.color.back_purple_3;
    } else if (color.equals("pink3")) {
      return R.color.back_pink_3;
    } else if (color.equals("gray")) {
      // The gray names exist only here. getColorRes("gray") falls through to the theme default.
      return R.color.back_gray;
    } else if (color.equals("gray2")) {
      return R.color.back_gray_2;
    } else if (color.equals("gray3")) {
      return R.color.back_gray_3;
    } else {
      // Unknown names, for example "red4", also give 0.
      return 0;
    }
  }
}
