/*
 * Movement method that maps touches on a TextView to the clickable span under the finger. On touch
 * down it selects the span's text. On touch up, a URL link goes first to the optional listener and
 * otherwise opens through AppUtils.openUrl, while any other span runs its own onClick.
 */
package net.galnoren.android.ui2;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.galnoren.android.common.AppUtils;

/**
 * クリック可能なリンクの動きを生成するクラス。
 * @see LinkMovementMethod
 */
public class ClickableLinkMovement extends LinkMovementMethod {

	/** コンテキスト */
	protected final Context context;
	/** リンククリックリスナー */
	protected final OnLinkClickListener listener;

	/**
	 * ClickableLinkMovement コンストラクタ。
	 * @param context コンテキスト
	 * @param listener リンククリックリスナー
	 */
	public ClickableLinkMovement(Context context, OnLinkClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** リンククリックリスナーインタフェース */
	public interface OnLinkClickListener {
		/**
		 * リンククリック時に呼び出される。
		 * @param widget テキストビュー
		 * @param parsedUri パースされたURI
		 * @return リスナーでクリックを処理する場合はtrue
		 */
		boolean onLinkClick(TextView widget, Uri parsedUri);
	}

	/**
	 * OnTouchイベント処理。
	 */
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			// Touch coordinates are turned into layout coordinates by removing padding and adding
			// scroll; example: y 50 with top padding 10 and scrollY 30 gives layout y 70.
			int x = (int) event.getX();
			int y = (int) event.getY();
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();
			final Layout layout = widget.getLayout();
			final int line = layout.getLineForVertical(y);
			final int off = layout.getOffsetForHorizontal(line, x);
			// An empty range at the offset returns the spans that cover it; when several overlap,
			// only the first one is used.
			final ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					// クリックイベント
					if (link[0] instanceof URLSpan) {
						final Uri parsedUri = Uri.parse(((URLSpan) link[0]).getURL());
						if (listener != null) {
							// 標準クリック動作をキャンセル
							if (listener.onLinkClick(widget, parsedUri)) {
								return true;
							}
						}
						// 標準クリック動作
						AppUtils.openUrl(context, parsedUri.toString());
					}
					else {
						link[0].onClick(widget);
					}
				}
				else if (action == MotionEvent.ACTION_DOWN) {
					// 選択範囲を設定
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				}
				return true;
			}
			else {
				// A touch outside any link clears the selection and returns false, so the
				// TextView's other touch handling still runs.
				Selection.removeSelection(buffer);
				return false;
			}
		}
		// Moves, cancels and other actions return false without touching the selection.
		return false;
	}

}
