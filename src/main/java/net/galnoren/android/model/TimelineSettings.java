/*
 * Holds the settings for one timeline as plain serializable state: paging bounds by status id, the
 * account ids it covers, a query string, a title and an enabled flag, each read and written
 * through its own accessors.
 */
package net.galnoren.android.model;

import java.io.Serializable;

/**
 * タイムラインの設定クラス
 */
public class TimelineSettings implements Serializable {

	private long sinceId = 0;
	private long maxId = 0;
	/**
	 * Starts as an empty array, not null; setAccountIds stores the array it is given, not a copy,
	 * so later changes to that array show through here.
	 */
	private long[] accountIds = new long[0];
	private String query = "";
	private String title = "";

	public boolean enabled = true;

	public long getSinceId(){
		return sinceId;
	}

	public long getMaxId(){
		return maxId;
	}

	public long[] getAccountIds(){
		return accountIds;
	}

	/**
	 * Returns the string stored by setQuery.
	 */
	public String getSearchType(){
		return query;
	}

	/**
	 * Returns the string stored by setTitle.
	 */
	public String getSearchKeyword(){
		return title;
	}

	public void setSinceId(long id){
		this.sinceId = id;
	}

	public void setMaxId(long id){
		this.maxId = id;
	}

	public void setAccountIds(long[] accounts){
		this.accountIds = accounts;
	}

	/**
	 * キーワードを設定する
	 * @param query
	 */
	public void setQuery(String query){
		this.query = query;
	}

	/**
	 * タイトルを設定する
	 * @param title
	 */
	public void setTitle(String title){
		this.title = title;
	}
}
