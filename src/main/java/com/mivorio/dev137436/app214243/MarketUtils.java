/*
 * Gathers static helpers for app-store links. Two checks compare Build.MANUFACTURER with fixed
 * names. The helpers that take a store path expect the part after the scheme, such as
 * details?id=P. openMarketLink tries a link and then a web fallback.
 */
package com.mivorio.dev137436.app214243;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store checks and store links for the Market* classes. The device's store is told by android.os.Build. */
public final class MarketUtils {
    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A device with another store than Google Play or Amazon's. */
    public static boolean isAlternateMarket() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon id for a store path: {@code details?id=P} gives {@code android?p=P}; other paths give "". */
    public static String isolateAmazonId(String url) {
        // Only the prefix is checked and the rest is kept whole, so details?id=P&x=1 gives
        // android?p=P&x=1.
        return url.startsWith("details?id=") ? "android?p=" + url.substring("details?id=".length()) : "";
    }

    /** The market link for a store path when an installed app opens it, else null. */
    public static String resolveMarketUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent.getDataString() : null;
    }

    /** Opens uri, or webUri when nothing opens uri; a toast tells when neither opens. */
    public static void openMarketLink(Context context, String uri, String webUri) {
        // The web link is tried only when no activity accepts the first one.
        if (!open(context, uri) && !open(context, webUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
