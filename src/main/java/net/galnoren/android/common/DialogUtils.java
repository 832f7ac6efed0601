/*
 * Shows toasts, alert and progress dialogs, and formats error text. Every show* method goes
 * through showDialog, which picks a title and icon from the DialogType and returns null for a
 * toast, a ProgressDialog for progress, and an AlertDialog otherwise. The static icon, when set,
 * replaces the per-type icon in every later dialog. buildLogMessage and buildErrorLog write the
 * text they build to DebugLog and return it so a dialog or toast can show it.
 */
package net.galnoren.android.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import net.galnoren.android.Resources2;
import net.galnoren.android.log.DebugLog;
import net.galnoren.text.TextUtils;

public final class DialogUtils {
	/**
	 * Chooses the "ERROR" or "WARN" label in the built log text.
	 */
	public static enum ErrorLevel {
		Error,
		Warning;
	}
	
	public static enum DialogType {
		Infomation,
		Confirm,
		ConfirmYesNo,
		Alert,
		Error,
		Toast,
		Progress;
	}
	
	public static Object showDialog(final DialogType dialogType,
			final Context context, final String message,
			final DialogInterface.OnClickListener onClickListener,
			boolean cancelable) {
			
		String title = "";
		// The info icon is the default; Alert and Error switch to the alert icon. Infomation has
		// no case of its own and takes the default branch below.
		int iconResId = android.R.drawable.ic_dialog_info;
		switch (dialogType) {
		
		case Confirm:
			title = context.getString(Resources2.StringIds.dialog_title_confirm);
			break;
			
		case ConfirmYesNo:
			title = context.getString(Resources2.StringIds.dialog_title_confirm);
			break;
			
		case Alert:
			title = context.getString(Resources2.StringIds.dialog_title_alert);
			iconResId = android.R.drawable.ic_dialog_alert;
			break;

		case Error:
			title = context.getString(Resources2.StringIds.dialog_title_error);
			iconResId = android.R.drawable.ic_dialog_alert;
			break;

		case Toast:
			// A toast returns before any builder is made, so no listener is attached and the
			// result is null.
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return null;
			
		case Progress:
			// The cancelable flag is applied to the progress dialog here.
			ProgressDialog dialog = new ProgressDialog(context);
			if (null != icon) {
				dialog.setIcon(icon);
			}
			title = context.getString(Resources2.StringIds.dialog_title_progress);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(cancelable);
			// show can throw, for example when the activity's window is gone. The failure is
			// printed, and the dialog is still returned so callers can pass it to dismissDialog.
			try {
				dialog.show();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return dialog;
			
		default:
			title = context.getString(Resources2.StringIds.dialog_title_information);
			break;

		}
		
		final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		if (null != icon) {
			builder.setIcon(icon);
			
		} else {
			builder.setIcon(iconResId);
		}
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		DialogInterface.OnClickListener listener = onClickListener;
		// Without a caller listener, each button simply dismisses the dialog.
		if (null == listener) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}
		
		// One listener serves every button, so it tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). For ConfirmYesNo, the "yes" label below replaces
		// this OK button.
		builder.setPositiveButton(context.getString(Resources2.StringIds.label_ok), listener);
		
		if (DialogType.Confirm == dialogType) {
			builder.setNegativeButton(context.getString(Resources2.StringIds.label_cancel), listener);
			
		} else if (DialogType.ConfirmYesNo == dialogType) {
			builder.setPositiveButton(context.getString(Resources2.StringIds.label_yes), listener);
			builder.setNegativeButton(context.getString(Resources2.StringIds.label_no), listener);
		}
		
		AlertDialog alertDialog = null;
		try {
			// null is returned when show throws.
			alertDialog = builder.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return alertDialog;
	}

	public static Object showDialog(final DialogType dialogType,
			final Context context, final String message,
			final DialogInterface.OnClickListener onClickListener) {
		return showDialog(dialogType, context, message, onClickListener, true);
	}
	
	/**
	 * Shared by every dialog shown after it is set. While null, each type's own icon is used.
	 */
	public static Drawable icon = null;
	
	public static void showNotImplemented(final Context context) {
		showToast(context, context.getText(Resources2.StringIds.info_not_implemented).toString());
	}

	public static void showToast(final Context context, final String message) {
		showDialog(DialogType.Toast, context, message, null);
	}

	public static void showInfoToast(final Context context, final String message) {
		showToast(context, message);
	}

	public static AlertDialog showWarningToast(final Context context, final String message) {
		// The Toast type returns null, so this cast and the ones in showWarning and showError
		// always give null. For example, showWarningToast(ctx, "x") shows "WARNING: x" and returns
		// null.
		return (AlertDialog)showDialog(DialogType.Toast, context, "WARNING: " + message, null);
	}

	public static AlertDialog showWarning(final Context context,
			final Throwable e, final String prefix) {
		return (AlertDialog)showDialog(DialogType.Toast, context,
				buildLogMessage(context, DialogUtils.ErrorLevel.Warning, e, prefix), null);
	}

	public static AlertDialog showError(final Context context,
			final Throwable e, final String prefix) {
		return (AlertDialog)showDialog(DialogType.Toast, context,
				buildLogMessage(context, DialogUtils.ErrorLevel.Error, e, prefix), null);
	}
	
	/**
	 * Show progress dialog.
	 * <br/><p>You must call {@link DialogUtils#dismissDialog(Object)}.</p>
	 * @param context
	 * @param message message to display
	 */
	public static ProgressDialog showProgress(final Context context, final String message) {
		return (ProgressDialog)showDialog(DialogType.Progress, context, message, null);
	}
	
	public static ProgressDialog showProgressNoCancel(final Context context, final String message) {
		// Same as showProgress, but the dialog cannot be cancelled with the back key. Callers must
		// dismiss it themselves.
		return (ProgressDialog)showDialog(DialogType.Progress, context, message, null, false);
	}
	
	/**
	 * Show information dialog.
	 * @param context
	 * @param message message to display
	 */
	public static AlertDialog showInformation(final Context context, final String message) {
		return (AlertDialog)showDialog(DialogType.Infomation, context, message, null);
	}

	public static AlertDialog showInformation(final Context context, final String message,
			final DialogInterface.OnClickListener onClickListener) {
		return (AlertDialog)showDialog(DialogType.Infomation, context, message, onClickListener);
	}

	public static AlertDialog showMessage(final Context context, final String message) {
		return showInformation(context, message);
	}

	public static AlertDialog showNotice(final Context context, final String message) {
		return showInformation(context, message);
	}

	public static AlertDialog showAlert(final Context context, final String message) {
		return (AlertDialog)showDialog(DialogType.Alert, context, message, null);
	}
	
	public static AlertDialog showAlertWithVersion(final Context context, final String message) {
		final String appInfo = AppUtils.getAppInfoString(context, null);
		// The app and device line from getAppInfoString goes first, then the message on its own
		// line.
		final String messageModif = appInfo + "\n" + message;
		return showAlert(context, messageModif);
	}
	
	public static AlertDialog showWarningAlert(final Context context,
			final Throwable e, final String prefix) {
		return (AlertDialog)showDialog(DialogType.Alert, context,
				buildLogMessage(context, DialogUtils.ErrorLevel.Warning, e, prefix), null);
	}

	public static AlertDialog showErrorAlert(final Context context,
			final Throwable e, final String prefix) {
		return (AlertDialog)showDialog(DialogType.Error, context,
				buildLogMessage(context, DialogUtils.ErrorLevel.Error, e, prefix), null);
	}

	public static AlertDialog showErrorMessage(final Context context, final String app,
			final String category, final String message) {
		return (AlertDialog)showDialog(DialogType.Error, context,
				buildErrorLog(context, DialogUtils.ErrorLevel.Error, app, category, message), null);
	}

	public static AlertDialog showConfirm(final Context context, final String message,
			final DialogInterface.OnClickListener onClickListener) {
		return (AlertDialog)showDialog(DialogType.Confirm, context, message, onClickListener);
	}
	
	public static AlertDialog showConfirmYesNo(final Context context, final String message,
			final DialogInterface.OnClickListener onClickListener) {
		return (AlertDialog)showDialog(DialogType.ConfirmYesNo, context, message, onClickListener);
	}
	
	// ------------------------------------------------------------------------
	
	public static String buildLogMessage(final Context context, final ErrorLevel errorLevel,
			final Throwable e, final String messagePrefix) {
		// e must not be null; its stack trace is printed before the text is built.
		e.printStackTrace();
		
		String level;
		if (ErrorLevel.Error == errorLevel) {
			level = "ERROR";
		} else if (ErrorLevel.Warning == errorLevel) {
			level = "WARN";
		} else {
			level = "???";
		}
		
		// The prefix gets a trailing space and the message a leading space. With prefix "Load", an
		// IOException "disk" located at Foo.java:12 gives "ERROR Load java.io.IOException at
		// Foo.java:12  disk" after the app info line, with two spaces before the message.
		final String prefix = TextUtils.isEmpty(messagePrefix) ? "" : messagePrefix + " ";
		final String msg = (null == e.getMessage()) ? "" : " " + e.getMessage();
		
		final StackTraceElement[] $ste = e.getStackTrace();
		String where = "";
		// The location defaults to the top stack frame. It is replaced by the first frame in a
		// net.galnoren class, so the report points at this app's code rather than library code.
		if (1 <= $ste.length) {
			where = $ste[0].getFileName() + ":" + $ste[0].getLineNumber();
		}
		for (final StackTraceElement el : $ste) {
			if (el.getClassName().contains("net.galnoren")) {
				where = el.getFileName() + ":" + el.getLineNumber();
				break;
			}
		}
		
		String err;
		// The class name is matched by substring, and the text then holds only the resource string
		// formatted with the message, with no app info or location. For out-of-memory errors, the
		// resource string goes before the prefix.
		if (e.getClass().getName().contains("FileNotFoundException")) {
			err = context.getString(Resources2.StringIds.error_file_not_found, msg);
			
		} else if (e instanceof OutOfMemoryError) {
			final String errStr = context.getString(Resources2.StringIds.error_out_of_memory);
			err = String.format("%s\n%s %s%s at %s %s", AppUtils.getAppInfoString(context, null), level,
					errStr + prefix, e.getClass().getName(), where, msg);
			
		} else {
			err = String.format("%s\n%s %s%s at %s %s", AppUtils.getAppInfoString(context, null), level,
					prefix, e.getClass().getName(), where, msg);
		}
		
		// The same text is logged and returned, so dialogs show exactly what was logged.
		DebugLog.error("net.galnoren_android", err);
		return err;
		
		
	}

	public static String buildErrorLog(final Context context, final ErrorLevel errorLevel,
			final String app, final String category, final String message) {
		String level;
		if (ErrorLevel.Error == errorLevel) {
			level = "ERROR";
		} else if (ErrorLevel.Warning == errorLevel) {
			level = "WARN";
		} else {
			level = "UNKNOWN";
		}
		
		String versionCode;
		try {
			// "????" stands in for the version code when the lookup fails.
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionCode = Integer.toString(packageInfo.versionCode);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = "????";
		}
		
		// Warning level, version code 12, app "foo", category "db" and message "x" give
		// "WARN-12-foo-db: x".
		final String err = String.format("%s-%s-%s-%s: %s",
				level, versionCode, app, category, message);
		DebugLog.error("net.galnoren_android", err);
		return err;
	}
	
	public static void dismissDialog(final Object dialog) {
		// Null, objects of other types and dialogs that are not showing are ignored. Exceptions
		// from dismiss are printed and swallowed.
		if (null == dialog) {
			return;
		}
		
		try {
			if (dialog instanceof AlertDialog) {
				final AlertDialog d = (AlertDialog)dialog;
				if (d.isShowing()) {
					d.dismiss();
				}
				
			} else if (dialog instanceof ProgressDialog) {
				final ProgressDialog d = (ProgressDialog)dialog;
				if (d.isShowing()) {
					d.dismiss();
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dismiss(final ProgressDialog dialog) {
		dismissDialog(dialog);
	}
	
	public static boolean isResultOk(final int resultCode) {
		// -1 is the value of Activity.RESULT_OK.
		return (-1 == resultCode);
	}
	// ------------------------------------------------------------------------
}
