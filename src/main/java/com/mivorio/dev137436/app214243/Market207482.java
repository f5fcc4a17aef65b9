package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.widget.Toast;

public class Market207482 {
    
    public void runIntent(Context context) {

        String link = context.getApplicationContext().getResources().getString(R.string.Market207482_sublink);

        if (MarketUtils.isAmazonMarket()) {
            //Amazon Store
            String category = MarketUtils.isolateAmazonId(link);
            // An empty id means none could be extracted, so a toast is shown instead of opening a
            // link.
            if (category.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + category, "http://www.amazon.com/gp/mas/dl/" + category);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            String newLink = MarketUtils.resolveMarketUrl(context, link);
            // If no URL resolves, nothing opens and no toast is shown.
            if (newLink == null || newLink.equals("")) {
                return;
            }
            MarketUtils.openMarketLink(context, newLink, newLink);
        } else {
            //Some other market
            boolean fullLink = link.startsWith("details?") || link.startsWith("developer?");
            String marketUri = "market://" + link;
            String webUri = fullLink ?
                "http://play.google.com/store/apps/" + link :
                (link.startsWith("dev?") ? "https://play.google.com/store/apps/" + link :
                "http://play.google.com/store/" + link);
            MarketUtils.openMarketLink(context, marketUri, webUri);
        }
    }
}
