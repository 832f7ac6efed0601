/*
 * Kinds of tweet media. fromName maps unknown names, and null (whose NullPointerException is
 * caught), to unknown; toNames turns a list back into name strings.
 */
package net.galnoren.android.media;

import java.util.ArrayList;
import java.util.List;

public enum MediaType {
  photo,
  video,
  animated_gif,
  unknown,
  ;

	public static MediaType fromName(String name) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			// nop
		}
		return unknown;
	}

  public static String[] toNames(List<MediaType> types) {
  	List<String> names = new ArrayList<String>();
  	for (MediaType x : types) names.add(x.toString());
  	return names.toArray(new String[] {});
  }
}
