/*
 * Base for helpers that keep an activity and look up its views by id; findButton casts the result,
 * so a view with that id that is not a Button throws ClassCastException.
 */
package net.galnoren.android.ui2;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * アクティビティホルダークラス。
 * @see Activity
 */
public abstract class ActivityHolder {

	/** アクティビティ */
	public final Activity activity;

	public View findView(int id) {
		return activity.findViewById(id);
	}

	public Button findButton(int id) {
		return (Button) findView(id);
	}

	/**
	 * ActivityHolder コンストラクタ。
	 * @param activity アクティビティ
	 */
	public ActivityHolder(Activity activity) {
		this.activity = activity;
	}

}
