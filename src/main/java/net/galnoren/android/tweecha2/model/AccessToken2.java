package net.galnoren.android.tweecha2.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The key is "token:tokenSecret", so it embeds the secret and must be handled like the secret
 * itself.
 */
public class AccessToken2 implements Serializable {
  private String key = "";
  private Date createdAt = null;
  private String token = "";
  private String tokenSecret = "";
  /**
   * Starts disabled, even after the two-argument constructor. It must be enabled explicitly.
   */
  private boolean enabled = false;

  /**
   * Leaves createdAt null and the key empty, to be filled through the setters.
   */
  public AccessToken2() {
  }

  public AccessToken2(String token, String tokenSecret) {
    this.token = token;
    this.tokenSecret = tokenSecret;
    this.createdAt = new Date();
    this.key = new StringBuilder()
        .append(this.token)
        .append(":")
        .append(this.tokenSecret)
        .toString();
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setTokenSecret(String tokenSecret) {
    this.tokenSecret = tokenSecret;
  }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public String getKey() {
    return this.key;
  }

  public Date getCreatedAt() {
    return this.createdAt;
  }

  public String getToken() {
    return this.token;
  }

  public String getTokenSecret() {
    return this.tokenSecret;
  }

  public boolean isEnabled() { return this.enabled; }
}
