package billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here. It has no store behind
 * it, so every item reads as unpaid and every purchase fails.
 */
public class StoreBilling {
    public static boolean isPurchased(String sku) {
        return false;
    }

    public static boolean purchase(Activity activity, String sku) {
        return false;
    }
}
