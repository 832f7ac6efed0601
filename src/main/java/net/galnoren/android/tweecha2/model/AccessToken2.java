/*
 * Serializable record of a category, a text, a creation time and an enabled flag. The two-argument
 * constructor stamps the time and builds the key. The no-argument constructor leaves key, category
 * and text empty and createdAt null for the setters to fill. Changing category or text later does
 * not rebuild the key.
 */
package net.galnoren.android.tweecha2.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The key is "category:text".
 */
public class AccessToken2 implements Serializable {
  private String key = "";
  private Date createdAt = null;
  private String category = "";
  private String text = "";
  private boolean enabled = false;

  public AccessToken2() {
  }

  public AccessToken2(String category, String text) {
    this.category = category;
    this.text = text;
    this.createdAt = new Date();
    // Category "mute" with text "abc" gives the key "mute:abc".
    this.key = new StringBuilder()
        .append(this.category)
        .append(":")
        .append(this.text)
        .toString();
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public String getKey() {
    return this.key;
  }

  public Date getCreatedAt() {
    return this.createdAt;
  }

  public String getCategory() {
    return this.category;
  }

  public String getText() {
    return this.text;
  }

  public boolean isEnabled() { return this.enabled; }
}
