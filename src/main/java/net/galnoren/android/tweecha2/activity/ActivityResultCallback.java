/*
 * Declares a callback that receives an activity's request and result codes.
 */
package net.galnoren.android.tweecha2.activity;

public interface ActivityResultCallback {
    public void onResult(int requestCode, int resultCode);
}
