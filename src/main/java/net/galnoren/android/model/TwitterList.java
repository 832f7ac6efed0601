/*
 * Holds one Twitter list's ids, slug, name, description and visibility. It can be built from a
 * twitter4j UserList and turned into a string and back with serialize and parse. The text format
 * is key<:>value pairs joined by <,>, and parse feeds each pair to setField.
 */
package net.galnoren.android.model;

import java.io.Serializable;

import twitter4j.UserList;

public class TwitterList implements Serializable {
	public long listId;
	public long ownerId;
	public String slug;
	public String name;
	public String description;
	public boolean isPublic;

	public TwitterList() {
		this.listId = 0;
		this.ownerId = 0;
		this.slug = null;
		this.name = null;
		this.description = null;
		this.isPublic = false;
	}

	public TwitterList(long listId, long ownerId, String slug, String name, String desc, boolean isPublic) {
		this.listId = listId;
		this.ownerId = ownerId;
		this.slug = slug;
		this.name = name;
		this.description = desc;
		this.isPublic = isPublic;
	}

	public TwitterList(UserList list) {
		this(list.getId(), list.getUser().getId(), list.getSlug(), list.getName(), list.getDescription(), list.isPublic());
	}

	/**
	 * For example, list 5 owned by 9 with slug "s", name "n", a null description and public set to
	 * true gives
	 * "id<:>5<,>ownerId<:>9<,>slug<:>s<,>name<:>n<,>description<:>null<,>isPublic<:>true". A null
	 * field is written as the text "null" and is read back by parse as that string.
	 */
	public String serialize(){
		String apos = "<,>";
		String ary = "<:>";
		String res = "";
		res += "id"+ary+String.valueOf(this.listId) + apos;
		res += "ownerId"+ary+this.ownerId + apos;
		res += "slug"+ary+this.slug + apos;
		res += "name"+ary+this.name + apos;
		res += "description"+ary+this.description + apos;
		res += "isPublic"+ary+this.isPublic;
		return res;
	}

	/**
	 * Unknown field names are ignored; id and ownerId throw NumberFormatException on non-numeric
	 * text.
	 */
	public void setField(String field, String value) {
		if("id".equals(field)) this.listId = Long.parseLong(value);
		else if("ownerId".equals(field)) this.ownerId = Long.parseLong(value);
		else if("slug".equals(field)) this.slug = value;
		else if("name".equals(field)) this.name = value;
		else if("description".equals(field)) this.description = value;
		else if("isPublic".equals(field)) this.isPublic = Boolean.parseBoolean(value);
	}

	public void parse(String text) {
		String apos = "<,>";
		String ary = "<:>";
		String[] attrs = text.split(apos);
		for(String attr : attrs) {
			// The -1 limit keeps a trailing empty value, so "name<:>" sets name to "". Each
			// segment must contain "<:>", otherwise kv[1] throws ArrayIndexOutOfBoundsException,
			// and that includes an empty input text.
			String[] kv = attr.split(ary, -1);
			this.setField(kv[0], kv[1]);
		}
	}
}
