/*
 * Opens a store page named by a string resource, passing StoreLinkHelper.openLink an Amazon,
 * other-store or Google Play link pair.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.widget.Toast;

public class Market50977 {
public void runIntent(Context c) {
			String sublink = c.getApplicationContext().getResources().getString(R.string.Market50977_sublink);
			if(StoreLinkHelper.isAmazonStore()) { // Send to Amazon's Appstore.
				String appId = StoreLinkHelper.getAmazonAppId(sublink);
				// An empty app id shows a toast instead.
				if(appId.length() > 0) {
					StoreLinkHelper.openLink(c, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
				} else {
					Toast.makeText(c,R.string.unable_to_open_market_link,Toast.LENGTH_SHORT).show();
				}
			} else if (StoreLinkHelper.isOtherStore()) {
				String storeLink = StoreLinkHelper.getStoreLink(c, sublink);
				// A null or empty link does nothing, silently.
				if(storeLink != null && !storeLink.equals("")) {
					StoreLinkHelper.openLink(c, storeLink, storeLink);
				}
			} else { // Send to Google Play Store.
				StoreLinkHelper.openLink(c, "market://"+sublink, sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/"+sublink : "http://play.google.com/store/"+sublink);
			}

		}

}
