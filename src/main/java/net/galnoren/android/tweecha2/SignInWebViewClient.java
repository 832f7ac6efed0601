/*
 * Shows a spinner dialog while each page of the sign-in WebView loads and an error alert when a
 * load fails. A page start dismisses the previous spinner before creating a new one, and both page
 * finish and load error dismiss it, so this client has at most one spinner showing.
 */
package net.galnoren.android.tweecha2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.galnoren.android.log.DebugLog;
import net.galnoren.android.tweecha.lite.R;

/**
 * WebViewクライアント（サインイン用）
 */
public class SignInWebViewClient extends WebViewClient {

	/**
	 * Null until the first page starts; replaced on every page start.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
		super.onPageStarted(view, url, favicon);
		
		try {
			// Without this, a page that starts again before finishing, such as a redirect, would
			// leave the earlier spinner on screen with no reference to dismiss it.
			dismissDialog(progressDialog);
			
			progressDialog = new ProgressDialog(view.getContext());
			progressDialog.setTitle(view.getContext().getText(R.string.dialog_sign_in));
			progressDialog.setMessage(view.getContext().getText(R.string.dialog_sign_in_text));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		} catch (Exception e) {
			DebugLog.error("tweecha", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Null-tolerant, so it is safe to call before any page has started.
	 */
	public static void dismissDialog(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		dismissDialog(progressDialog);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(view.getContext().getText(net.galnoren.android.billing.R.string.dialog_title_error));
        builder.setMessage(description);
        builder.setPositiveButton(view.getContext().getText(net.galnoren.android.billing.R.string.label_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
        });

        // The spinner is removed before the alert is shown, so the two do not stack.
        dismissDialog(progressDialog);

        // Not cancelable: only the OK button closes it, and OK does nothing else.
        builder.setCancelable(false).create().show();
	}
}
