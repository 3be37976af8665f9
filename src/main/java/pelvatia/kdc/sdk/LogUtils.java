/*
 * Debug logging by category (KDCReader.EnableDebug). A category logs when it or ALL_CATEGORY is
 * enabled; isDebugCategoryExplicitEnabled, used for the per-byte USB logs, ignores ALL_CATEGORY.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * No overview: the opening line of this file carries no number.
 */
class LogUtils {

    /**
     * Shared by every reader in the process; each method that reads or changes it is synchronized
     * on the class, so a category enabled on one thread is seen when another thread logs.
     */
    private static final Set<KDCConstants.DebugCategory> enabledCategories = EnumSet.noneOf(KDCConstants.DebugCategory.class);

    private LogUtils() {
    }

    /**
     * Adding an enabled category or removing an absent one changes nothing, and ALL_CATEGORY is
     * stored like any other, so turning it off keeps the categories enabled by name.
     */
    static synchronized void enableDebugCategory(KDCConstants.DebugCategory category, boolean enable) {
        if (enable) {
            enabledCategories.add(category);
        } else {
            enabledCategories.remove(category);
        }
    }

    static synchronized boolean isDebugCategoryEnabled(KDCConstants.DebugCategory category) {
        // With only ALL_CATEGORY enabled, any category gives true here, while
        // isDebugCategoryExplicitEnabled gives true only for ALL_CATEGORY itself.
        return enabledCategories.contains(category) || enabledCategories.contains(KDCConstants.DebugCategory.ALL_CATEGORY);
    }

    static synchronized boolean isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory category) {
        return enabledCategories.contains(category);
    }

    /**
     * The caller builds the message even when the category is off and nothing is written.
     */
    static void LOGD(KDCConstants.DebugCategory category, String tag, String message) {
        if (isDebugCategoryEnabled(category)) {
            Log.d(tag, message);
        }
    }
}
