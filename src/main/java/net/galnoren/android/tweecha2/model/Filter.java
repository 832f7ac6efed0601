/*
 * Serializable filter record holding name, query, sinceId, target, value and creation time. The
 * five-argument constructor stamps createdAt and builds the key from the name and that time
 * formatted with milliseconds. The one-argument form delegates with empty strings and sinceId -1.
 * The no-argument form leaves createdAt null for setters, including setKey, to fill.
 */
package net.galnoren.android.tweecha2.model;

import java.io.Serializable;
import java.util.Date;

import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

public class Filter implements Serializable {
  private String key = "";
  private Date createdAt = null;
  private String name = "";
  private String query = "";
  /**
   * -1 is the default here and in the one-argument constructor.
   */
  private long sinceId = -1;
  private String target = "";
  private String value = "";

  public Filter() {
  }

  public Filter(String name) {
    this(name, "", -1, "", "");
  }

  public Filter(String name, String query, long sinceId, String target, String value) {
    this.name = name;
    this.query = query;
    this.sinceId = sinceId;
    this.target = target;
    this.value = value;
    this.createdAt = new Date();
    // The key comes from the creation moment, for example the name followed by ":" and the
    // formatted timestamp. The same fields given at another time produce a different key, so a
    // stored key must be restored with setKey.
    this.key = new StringBuilder().append(this.name).append(":").append(DateUtils.formatWithMillis(this.createdAt)).toString();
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

  public void setSinceId(long sinceId) {
    this.sinceId = sinceId;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void setValue(String value) {
    this.value = value;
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

  public String getDisplayQuery() {
    // TextUtils.toLinkedHtml converts the query for display and does not change the stored query.
    return TextUtils.toLinkedHtml(this.query);
  }

  public long getSinceId() {
    return this.sinceId;
  }

  public String getTarget() {
    return this.target;
  }

  public String getValue() {
    return this.value;
  }
}
