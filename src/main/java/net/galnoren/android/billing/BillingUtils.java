/*
 * Runs in-app billing setup through IabHelper. createHelper builds a helper from a context and
 * public key. startSetup starts it asynchronously and, only after setup succeeds, queries the
 * inventory into the caller's listener. On failure it shows an alert instead, and the listener is
 * never called. dispose releases the helper.
 */
package net.galnoren.android.billing;

import android.content.Context;
import android.util.Log;

import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.billing.helper.IabResult;
import net.galnoren.android.common.DialogUtils;

public final class BillingUtils {
    private BillingUtils() {

    }

    public static IabHelper createHelper(Context context, String base64EncodedPublicKey, boolean autoDispose) {
        IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(autoDispose);
        return mHelper;
    }

    /**
     * The listener is handed on to queryInventoryAsync, so it runs only on the success path below;
     * a failed setup ends with the alert alone.
     */
    public static void startSetup(final Context context, final IabHelper helper, final IabHelper.QueryInventoryFinishedListener listener) {
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("BillingUtils", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    DialogUtils.showAlert(context, "Problem setting up in-app billing: " + result);
                    // Returning here keeps the inventory query from running on a helper whose
                    // setup did not succeed.
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("BillingUtils", "Setup successful. Querying inventory.");
                helper.queryInventoryAsync(listener);
            }
        });
    }

    /**
     * クリーンアップ
     */
    public static void dispose(IabHelper helper) {
        // A null helper is ignored, so callers can dispose even when no helper was ever created.
        if (helper == null) {
            return;
        }
        helper.dispose();
    }
}
