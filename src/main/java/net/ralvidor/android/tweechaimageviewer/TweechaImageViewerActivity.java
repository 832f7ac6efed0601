/*
 * Hosts the image viewer: onCreate picks a layout from the layout extra, wires the five toolbar
 * buttons and posts loadImageTask, which reads the launching intent. View intents and URL-array
 * extras are loaded asynchronously by ImageLoadTask behind a progress dialog, with onImageLoaded
 * passing each bitmap to the view and onLoadFinished dismissing the dialog; shared streams are set
 * on the view directly. The button handlers, load callbacks and onDestroy all use imageView, which
 * is only assigned once loadImage runs.
 */
package net.ralvidor.android.tweechaimageviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.ui.image.ImageLoadTask;
import net.galnoren.text.ArrayUtils;

public class TweechaImageViewerActivity extends Activity
		implements View.OnClickListener, ImageLoadTask.ImageLoadListener {

	MatrixImageViewPlus imageView = null;

	// 進捗表示用ダイアログ
	ProgressDialog progressDialog = null;

	private final Runnable loadImageTask = new Runnable() {
		@Override
		public void run() {
			loadImage();
		};
	};

	/**
	 * Looks the view up before any early return, so imageView is set even when the intent carries
	 * no image; the intent action then decides where the image comes from.
	 */
	private void loadImage() {
		imageView = (MatrixImageViewPlus) findViewById(R.id.matrixImageView);
		// インテントを取得
		final Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// ビュー（ファイル）の場合
			final Uri imageUri = intent.getData();
			if (imageUri == null) {
				return;
			}
			// 画像読み込み
			progressDialog = DialogUtils.showProgress(this,
					getString(R.string.info_loading));
			ImageLoadTask.load(this, R.string.error_file_not_found, this,
					imageUri.toString());
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// 共有（送信）された画像の場合
			// エクストラ情報から画像のURIを取り出す
			final Object obj = intent.getExtras().get(Intent.EXTRA_STREAM);
			if (obj == null) {
				return;
			}
			// 画像読み込み
			final Uri imageUri = Uri.parse(obj.toString());
			imageView.setImageURI(imageUri);
		} else {
			// それ以外の場合
			// 引数からURLを取得
			final String[] imageUrls = intent
					.getStringArrayExtra(Constants.IntentKey.url.name());
			// An empty URL array ends here, before any dialog is shown.
			if (ArrayUtils.isEmpty(imageUrls)) {
				return;
			}
			// 画像読み込み
			progressDialog = DialogUtils.showProgress(this,
					getString(R.string.info_loading));
			ImageLoadTask.load(this, R.string.error_file_not_found, this,
					imageUrls);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテントを取得
		final Intent intent = getIntent();

		// レイアウトを決定
		final String fromValue = intent.getStringExtra(Constants.IntentKey.layout.name());
		// Any value other than "left", including a missing extra, selects the default layout.
		if ("left".equals(fromValue)) {
			// 左端から出現
			setContentView(R.layout.activity_tweecha_image_viewer_left);
		} else {
			// その他の場合
			setContentView(R.layout.activity_tweecha_image_viewer);
		}

		// 画像をロードするタスクを仕掛ける
		new Handler().postDelayed(loadImageTask, 10);

		// ボタン
		((ImageButton) findViewById(R.id.fullscreenImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.rotateLeftImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.rotateRightImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.saveImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.freeRotateImageButton))
				.setOnClickListener(this);
	}

	/**
	 * Swaps the button background for the free-rotate state and then reapplies a 2dp padding,
	 * converted to pixels, since a new background can replace the view's padding.
	 */
	public void setFreeRotateButtonState(final boolean isOn) {
		final int resId = isOn ? R.drawable.button : R.drawable.button_follow;
		final ImageButton btn = (ImageButton) findViewById(R.id.freeRotateImageButton);
		final int padding = AppUtils.dpToPx(this, 2);
		btn.setBackgroundResource(resId);
		btn.setPadding(padding, padding, padding, padding);
	}

	@Override
	public void onClick(final View v) {
		// Dispatches on the clicked view's id to the matching imageView action.
		if (v.getId() == R.id.fullscreenImageButton) {
			imageView.fitToView();
		} else if (v.getId() == R.id.rotateLeftImageButton) {
			imageView.rotateLeft();
		} else if (v.getId() == R.id.rotateRightImageButton) {
			imageView.rotateRight();
		} else if (v.getId() == R.id.saveImageButton) {
			imageView.saveImage();
		} else if (v.getId() == R.id.freeRotateImageButton) {
			// 自由回転モードのオン・オフを取得
			final boolean isOn = imageView.toggleFreeRotate();
			// The returned new state drives the button's look, keeping it in step with the view.
			setFreeRotateButtonState(isOn);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * net.galnoren.android.ui.image.ImageLoadTask.ImageLoadListener#onImageLoaded
	 * (java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onImageLoaded(final String sourceUrl, final Bitmap bitmap) {
		// Runs for each loaded image; each call replaces the shown bitmap, records its URL and
		// refits it.
		imageView.showBitmap(sourceUrl, bitmap);
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * net.galnoren.android.ui.image.ImageLoadTask.ImageLoadListener#onLoadFinished
	 * (boolean)
	 */
	@Override
	public void onLoadFinished(final boolean isSuccess) {
		// Dismisses the dialog on success and failure alike.
		DialogUtils.dismissDialog(progressDialog);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog that may still be showing if the activity ends before
		// loading finishes.
		DialogUtils.dismissDialog(progressDialog);
		// メモリ解放
		imageView.setImageDrawable(null);
		imageView.setBackgroundDrawable(null);
		super.onDestroy();
	}
}
