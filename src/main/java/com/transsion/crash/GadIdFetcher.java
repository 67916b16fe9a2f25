/*
 * Background task that looks up the advertising ID through AdIdClient and stores it in CrashPrefs
 * under GADID. Any exception is printed, and nothing is stored.
 */
package com.transsion.crash;

import android.content.Context;

final class GadIdFetcher implements Runnable {
    final Context appContext;

    GadIdFetcher(Context context) {
        this.appContext = context;
    }

    @Override
    public void run() {
        try {
            AdIdInfo adIdInfo = AdIdClient.getAdIdInfo(appContext);
            CrashPrefs.putString(appContext, "GADID", adIdInfo.getId());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
