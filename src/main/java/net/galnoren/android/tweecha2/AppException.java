package net.galnoren.android.tweecha2;

/**
 * アプリケーション例外。
 */
public class AppException extends Exception { }
