// Stand-in for the interstitial ad service: it fetches no ads, so none is ready or pending unless a
// test's own call loads one.
package ads;

import android.app.Activity;

public class InterstitialAds {
    /** The activity an ad would be shown over. */
    public Activity activity;
    private boolean ready;
    private boolean pending;
    public int shown;

    public boolean canShowInterstitialAd() {
        return ready && activity != null;
    }

    public void showInterstitialAd() {
        ready = false;
        shown++;
    }

    /** Whether an ad is still being fetched. */
    public boolean isAdPending() {
        return pending;
    }

    /** For tests: an ad arrives, or is being fetched. */
    public void load(boolean arrived) {
        ready = arrived;
        pending = !arrived;
    }
}
