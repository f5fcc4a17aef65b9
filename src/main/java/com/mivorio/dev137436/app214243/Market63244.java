/*
 * Opens a store listing for the Market63244_sublink string resource, in the form that matches the
 * store MarketUtils reports. Each branch gives MarketUtils.openMarketLink a store-scheme URI and a
 * web URI. The alternate-store branch passes one resolved value as both.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market63244 {
    public void runIntent(Context context){
        Resources resources = context.getApplicationContext().getResources();
        String url = resources.getString(R.string.Market63244_sublink);

        if (MarketUtils.isAmazonMarket()) {
            // amazon market

            // Isolate ID
            String id = MarketUtils.isolateAmazonId(url);

            // An empty isolated ID opens nothing and shows a short toast instead.
            if (id.length() > 0) {
                // We have an ID to use
                String amzUri = "amzn://apps/" + id;
                String httpUri = "http://www.amazon.com/gp/mas/dl/" + id;

                MarketUtils.openMarketLink(context, amzUri, httpUri);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            // Resolve the link; it is used for both the market and the web address
            String id = MarketUtils.resolveMarketUrl(context, url);

            // A null or empty resolved value opens nothing and shows no message.
            if (id != null && !id.equals("")) {
                MarketUtils.openMarketLink(context, id, id);
            }
        } else {
            String gpUri = "market://" + url;
            String httpUri;

            if (! url.startsWith("details?") && ! url.startsWith("developer?")) {
                if (url.startsWith("dev?")) {
                    httpUri = "https://play.google.com/store/apps/" + url;
                } else {
                    httpUri = "http://play.google.com/store/" + url;
                }
            } else {
                httpUri = "http://play.google.com/store/apps/" + url;
            }

            MarketUtils.openMarketLink(context, gpUri, httpUri);
        }
    }
}
