/*
 * Generic holder for an operation's outcome: a value or an error, a key, a Bundle of extras, and a
 * timestamp that both constructors set to 0. hasError looks only at error. Holder pairs a
 * twitter4j Status with an initially empty list of id strings.
 */
package net.galnoren.android.tweecha2.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class Result<T> {
  public T value;
  public Throwable error;
  public String key;
  public Bundle extras;
  public long timestamp;

  public Result() {
    error = null;
    key = null;
    extras = new Bundle();
    timestamp = 0;
  }

  public Result(String key, T value) {
    error = null;
    this.key = key;
    this.value = value;
    extras = new Bundle();
    timestamp = 0;
  }

  public boolean hasError() {
    return null != error;
  }

  public static class Holder {
    public final Status status;
    public final List<String> ids;

    public Holder(Status st) {
      status = st;
      ids = new ArrayList<String>();
    }
  }
}
