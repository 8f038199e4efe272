/*
 * Opens the store page named by the Market274852_sublink string, choosing the store by device
 * check. The isAmazonDevice branch builds links from an id extracted from the sublink. The
 * isSamsungDevice branch looks a store link up. Every other device tries a market: link with a web
 * page as the fallback passed to MarketLinks.openLink.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import android.widget.Toast;

public class Market274852 {
	
	public void runIntent(Context context) {

		String sublink = context.getApplicationContext().getResources().getString(R.string.Market274852_sublink);

		// Amazon - link with an amzn: prefix
		if (MarketLinks.isAmazonDevice()) {
			String amazonId = MarketLinks.getAmazonId(sublink);
			// An empty id means the sublink yields no store id, so a short toast is shown instead.
			if (amazonId.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}

		// Samsung
		} else if (MarketLinks.isSamsungDevice()) {
			String source = MarketLinks.findStoreLink(context, sublink);
			// When no store link is found, nothing opens and no message is shown.
			if (source != null && !source.equals("")) {
				MarketLinks.openLink(context, source, source);
			}

		// Everything else uses Google Play
		} else {
			String source = "market://" + sublink;
			String alternativeSource;
			// A sublink starting details? or developer? falls back to the store's apps path over
			// http, dev? to the same path over https, and anything else to the store root over
			// http.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				alternativeSource = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?")) {
				alternativeSource = "https://play.google.com/store/apps/" + sublink;
			}
			else {
				alternativeSource = "http://play.google.com/store/" + sublink;
			}
			MarketLinks.openLink(context, source, alternativeSource);
		}
	}

}
