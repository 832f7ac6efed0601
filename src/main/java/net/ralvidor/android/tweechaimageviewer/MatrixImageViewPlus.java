/*
 * Shows an image through the inherited matrix, refitting it whenever a new image is set, and adds
 * 90-degree rotation, a free-rotate toggle and saving to a file. Each image setter lets the parent
 * store the image first and then calls fitToView. showBitmap and setImageURI also record the
 * source URL that saveImage uses for the file name.
 */
package net.ralvidor.android.tweechaimageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import jp.widget.matrix.MatrixImageView;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.media.ImageUtils;

public class MatrixImageViewPlus extends MatrixImageView {

	// ソースのURL
	public String sourceUrl = null;

	// ファイルに保存した画像のURI
	public Uri savedUri = null;

	public MatrixImageViewPlus(final Context context) {
		super(context);
	}

	public MatrixImageViewPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MatrixImageViewPlus(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resets the matrix so the image is centered and scaled to fit wholly inside the view, hiding
	 * the view while the matrix changes; with no drawable it returns early and the view stays
	 * invisible.
	 */
	public void fitToView() {
		// 非表示
		setVisibility(View.INVISIBLE);

		// 画面を強制的に再描画させる
		invalidate();

		// Drawableを取得
		final Drawable d = getDrawable();
		if (d == null) {
			return;
		}

		// ビューのサイズを取得
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		// コンテンツのサイズを取得
		final int intrinsicWidth = d.getIntrinsicWidth();
		final int intrinsicHeight = d.getIntrinsicHeight();

		// These offsets move the image's center onto the view's center, e.g. a 540x540 image in a
		// 1080x1920 view gives dx 270 and dy 690.
		final float dx = (viewWidth - intrinsicWidth) / 2f;
		final float dy = (viewHeight - intrinsicHeight) / 2f;

		final float scale = viewWidth / (float) intrinsicWidth;
		final float scaleY = viewHeight / (float) intrinsicHeight;
		// The smaller ratio wins so both sides fit: in that example 2.0 against about 3.56 gives
		// 2.0, so the image fills the width.
		final float fitScale = scale < scaleY ? scale : scaleY;

		currentScale = 1F;
		matrix.reset();
		matrix.postTranslate(dx, dy);
		// Scaling about the view center keeps the already centered image centered.
		matrix.postScale(fitScale, fitScale, viewWidth / 2f, viewHeight / 2f);
		invalidate();

		// 表示する。
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);
		fitToView();
	}

	@Override
	public void setImageResource(final int resId) {
		super.setImageResource(resId);
		fitToView();
	}

	public void showBitmap(final String url, final Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		sourceUrl = url;
		fitToView();
	}

	@Override
	public void setImageURI(final Uri uri) {
		super.setImageURI(uri);
		sourceUrl = uri.toString();
		fitToView();
	}

	public void rotate(final int deg) {
		matrix.postRotate(deg, getWidth() / 2, getHeight() / 2);
		invalidate();
	}

	public void rotateRight() {
		rotate(90);
	}

	public void rotateLeft() {
		rotate(-90);
	}

	/**
	 * Saves only once per view: while savedUri is set, later calls just show a toast with that
	 * path.
	 */
	public void saveImage() {
		// ドローアブルからビットマップを取得
		final Bitmap bmp = ImageUtils.toBitmap(getDrawable());
		if (bmp == null) {
			return;
		}

		// ファイルに保存済みか否かで処理を変える
		if (savedUri != null) {
			DialogUtils
					.showToast(
							getContext(),
							getContext().getString(R.string.info_image_saved,
									savedUri.getPath()));
		} else {
			// ファイル保存
			savedUri = ImageUtils.saveBitmapByFormat(getContext(), "tweecha",
					sourceUrl.toString(), bmp, R.string.info_image_saved);
		}
	}

	/**
	 * Returns the new state, which the activity uses to restyle the button.
	 */
	public boolean toggleFreeRotate() {
		return freeRotate = !freeRotate;
	}

}
