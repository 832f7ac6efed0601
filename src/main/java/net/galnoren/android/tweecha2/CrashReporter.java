/*
 * Records an uncaught exception, together with app, memory and device details, to a private file
 * named "BUG", and on a later install offers to send it by mail. install keeps the application
 * context and package info in static fields, registers a new instance as the default handler, then
 * checks for a report left by an earlier crash. The handler captured when the class loads receives
 * every exception after the file is written. In the report, the first line becomes the mail
 * subject and the rest becomes the body.
 */
package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import net.galnoren.android.billing.R;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.tweecha2.edition.AppPreferences;

/**
 * エラーレポート機能。
 * 未捕捉の例外をファイルに記録し、次回起動時にメールでの報告を促す。
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/** 標準のエラーハンドラ */
	private static final Thread.UncaughtExceptionHandler defaultHandler;

	/** アプリのコンテキスト */
	private static Context appContext;

	/**
	 * アプリ固有情報（アプリ固有の情報を取得するのに必要）
	 */
	private static PackageInfo packageInfo;

	/**
	 * システムメモリ情報
	 */
	private static ActivityManager.MemoryInfo memoryInfo;

	static {

		// Runs when the class is first used, which is before install replaces the default, so
		// uncaughtException chains to the handler that was in place before this one.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		appContext = null;
		packageInfo = null;
		// One instance reused; getMemoryInfo fills it in place on each crash.
		memoryInfo = new ActivityManager.MemoryInfo();
	}

	public static void install(Activity activity) {

		// 既に初期化済みなら何もしない
		if (appContext != null) {
			return;
		}

		Context activityContext = activity.getApplicationContext();
		try {
			PackageInfo info = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
			packageInfo = info;
		} catch (PackageManager.NameNotFoundException e) {
			DialogUtils.showErrorAlert(activityContext, e, null);
			e.printStackTrace();
		}
		// Set even when the package lookup failed, so install is not retried.
		appContext = activityContext;

		// Registered only after appContext is set, because uncaughtException opens the file
		// through it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

		showPendingReport(activity);
	}

	/**
	 * バグレポート表示。
	 * Activityからバグレポート報告要求を促す。
	 * 要求された場合、メール作成画面を表示し、管理者に報告する。
	 * @param activity
	 */
	public static void showPendingReport(final Activity activity) {

		// Resolves the name in the app's private files directory, the same place
		// openFileOutput("BUG") writes.
		File bugFile = activity.getFileStreamPath("BUG");
		if (!bugFile.exists()) {
			return;
		}

		File bugTxtFile = activity.getFileStreamPath("BUG.txt");
		// After the rename, later launches find no "BUG" file, so each crash is offered once, even
		// if the user cancels.
		bugFile.renameTo(bugTxtFile);

		final String subject;
		final StringBuilder bugInfo = new StringBuilder();
		{
			BufferedReader reader = null;
			String line = null;
			String bugTitle = null;
			try {
				reader = new BufferedReader(new FileReader(bugTxtFile));
				// The first line becomes bugTitle and each later line is appended with "\n". An
				// empty file leaves the subject null and the body empty.
				while ((line = reader.readLine()) != null) {
					if (bugTitle == null) {
						bugTitle = line;
						continue;
					}
					bugInfo.append(line);
					bugInfo.append("\n");
				}
			} catch (Exception e) {
				// A read error shows an alert, but the confirm dialog still appears with whatever
				// was read.
				DialogUtils.showErrorAlert(activity, e, null);
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			subject = bugTitle;
		}

		new AlertDialog.Builder(activity)
				.setIcon(net.galnoren.android.tweecha.lite.R.drawable.icon_tweecha)
				.setTitle(R.string.dialog_title_confirm)
				.setMessage(net.galnoren.android.tweecha.lite.R.string.dialog_confirm_report_bug)
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_SENDTO with a mailto URI opens a mail composer prefilled with the
						// report subject and body; nothing is sent without the user.
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@crashreport.example")).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, bugInfo.toString());
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		e.printStackTrace();
		try {
			// MODE_PRIVATE truncates any earlier unsent "BUG" file, so only the latest crash is
			// kept.
			PrintWriter writer = new PrintWriter(appContext.openFileOutput("BUG", Context.MODE_PRIVATE));
			if (packageInfo != null) {
				// Header line: package name, version name, version code, the screen name from
				// AppPreferences and the exception class. This is the line that becomes the mail
				// subject.
				writer.printf("[BUG][%s] v%s[%d] @%s %s\n", packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode, AppPreferences.getScreenName(appContext), e.getClass().getName());
			} else {
				writer.printf("[BUG][Unkown]\n");
			}

			try {
				// Bytes are divided by 1024. For example, total 8388608 and free 3145728 print
				// "total: 8192KB, free: 3072KB, used: 5120KB".
				writer.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n", Runtime.getRuntime().totalMemory() / 1024, Runtime.getRuntime().freeMemory() / 1024, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
			} catch (Exception e1) {
				DialogUtils.showErrorAlert(appContext, e1, null);
				e1.printStackTrace();
			}
			// Each measurement has its own try, so a failure there does not stop the device lines
			// and stack trace from being written.
			try {
				((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
				writer.printf("availMem: %dKB, lowMemory: %b\n", memoryInfo.availMem / 1024, memoryInfo.lowMemory);
			} catch (Exception e1) {
				DialogUtils.showErrorAlert(appContext, e1, null);
				e1.printStackTrace();
			}
			writer.printf("DEVICE: %s\n", Build.DEVICE);
			writer.printf("MODEL: %s\n", Build.MODEL);
			writer.printf("VERSION.SDK: %d\n", Build.VERSION.SDK_INT);
			writer.println("");
			// The stack trace follows a blank line and ends the report body.
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception e1) {
			DialogUtils.showErrorAlert(appContext, e1, null);
			e1.printStackTrace();
		}

		// Reached whether writing succeeded or was caught, so the earlier handler still gets the
		// exception after the report is saved.
		defaultHandler.uncaughtException(t, e);
	}
}
