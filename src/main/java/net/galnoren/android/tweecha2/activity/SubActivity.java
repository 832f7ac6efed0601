package net.galnoren.android.tweecha2.activity;

/**
 * ユーザーの情報を表示するアクティビティ。
 * 
 */
public class SubActivity extends MainActivity
{

}
