/*
 * Keeps at most one static instance of each ad format (open-app, banner, interstitial, rewarded),
 * built by init from string resources when the provider enables that format. The show and status
 * calls do nothing, or report false or NO, while an instance is missing. Each instance is given
 * the forwarding listener current at its creation. That listener relays every callback to an
 * optional external listener, stamps lastAdTime when a full-screen ad is hidden, and passes
 * rewards to registered RewardListeners. shouldShowInterstitial compares lastAdTime with a
 * remote-config interval, so interstitial pacing depends on those hidden callbacks.
 */
package ads.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.zaldelia.lib.ad.R;
import com.zaldelia.lib.ad.ad.AppOpenAd;
import com.zaldelia.lib.ad.ad.BannerAd;
import com.zaldelia.lib.ad.ad.InterstitialAd;
import com.zaldelia.lib.ad.ad.RewardedAd;
import com.zaldelia.lib.ad.manage.RemoteConfigManager;
import com.zaldelia.lib.ad.model.AdInfo;
import com.zaldelia.lib.ad.config.AdRevenueConfig;
import com.zaldelia.lib.ad.listener.AdListener;
import com.zaldelia.lib.ad.listener.RewardListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AdManager {

    /**
     * Each ad field stays null until init creates it, and init creates it only when the provider
     * reports that format enabled; every show and query method checks for null first.
     */
    private static BannerAd bannerAd;
    private static InterstitialAd interstitialAd;
    private static RewardedAd rewardedAd;
    private static AppOpenAd openAppAd;

    /**
     * Receivers of reward events; addListener keeps nulls and duplicates out, and they are
     * notified in the order they were added.
     */
    private static final List<RewardListener> listeners = new ArrayList<>();
    private static float bannerHeight = 0;
    /**
     * Wall-clock millis of the last time a full-screen ad was hidden; 0 means none yet, which
     * shouldShowInterstitial treats as allowed.
     */
    private static long lastAdTime;

    /**
     * forwardingListener is handed to every ad at creation. externalListener is read at callback
     * time, so setExternalListener also takes effect for ads created earlier.
     */
    private static AdListener forwardingListener;
    private static AdListener externalListener;


    private static final RemoteConfigManager remoteConfig = new RemoteConfigManager();


    /**
     * Copies the ad unit, network, placement and format label into an AdInfo tagged with the
     * caller's type string; a null ad gives null rather than an empty AdInfo.
     */
    public static AdInfo buildAdInfo(String type, MaxAd ad) {
        if (ad == null) return null;
        AdInfo info = new AdInfo();
        info.type = type;
        info.adId = ad.getAdUnitId();
        info.name = ad.getNetworkName();
        info.page = ad.getPlacement();
        info.label = ad.getFormat().getLabel();
        return info;
    }

    public static void addListener(RewardListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The config value is in seconds, and a 0 from getConfigInt (unset, empty, non-numeric or an
     * explicit 0) falls back to 30 s. For example "45" gives 45000 ms, so the result is true if
     * the last ad was hidden 50 s ago and false if 20 s ago.
     */
    public static boolean shouldShowInterstitial() {
        int interval = getConfigInt("interstitial_ad");
        if (interval == 0) {
            interval = 30 * 1000;
        } else {
            interval = interval * 1000;
        }
        // Math.abs makes a clock set backwards count as elapsed time, and lastAdTime == 0 lets the
        // first interstitial through whatever the interval.
        return Math.abs(System.currentTimeMillis() - lastAdTime) > interval || lastAdTime == 0;
    }

    public static void destroyBanner() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    public static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Rewarded Ad:").append(isRewardedLoaded() ? "YES" : "NO").append("\n").append("\n");
        sb.append("OpenApp Ad:").append(openAppAd != null && openAppAd.isReady() ? "YES" : "NO").append("\n").append("\n");
        sb.append("Banner Ad:").append(bannerAd != null && bannerAd.isLoaded() ? "YES" : "NO").append("\n").append("\n");
        // Reads the raw seconds without the 30 s fallback that shouldShowInterstitial uses, so an
        // unset key shows 0 and next is measured against 0.
        int interval = getConfigInt("interstitial_ad");
        sb.append("Interstitial  Ad:").append(isInterstitialLoaded() ? "YES" : "NO").append("\n");
        sb.append("Interstitial  Interval:").append(interval).append("s").append("\n");
        // Example: last ad hidden 10 s ago with interval 30 gives 10 - 30 = -20, reported as next
        // 20; once the interval has passed the difference is non-negative and next stays 0.
        long diffTime = (System.currentTimeMillis() - lastAdTime) / 1000 - interval;
        long next = 0;
        if (diffTime < 0) {
            next = Math.abs(diffTime);
        }
        sb.append("Interstitial  Next:").append(next).append("\n");
        return sb.toString();
    }

    public static float getBannerHeight() {
        return bannerHeight;
    }

    /**
     * A value that is null, empty or not parseable as an int yields 0, so callers cannot tell an
     * unset key from an explicit 0.
     */
    public static int getConfigInt(String key) {
        String value = remoteConfig.getString(key);
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception ignore) {}
        return 0;
    }

    public static RemoteConfigManager getRemoteConfig() {
        return remoteConfig;
    }

    public static boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    public static boolean isRewardedLoaded() {
        return rewardedAd != null&& rewardedAd.isReady();
    }

    /**
     * Can be called more than once: each format is built only while its field is null, so a later
     * call adds formats that were disabled before but never replaces existing ones. A new
     * forwardingListener is made first on every call; ads created earlier keep theirs, and all
     * instances read the same static fields.
     */
    public static void init(Context context) {
        initForwardingListener();
        if (openAppAd == null && AdRevenueConfig.provider.isOpenAppEnabled()) {
            int unitId = R.string.open_app_unit_id;
            String unit = context.getString(unitId);
            openAppAd = new AppOpenAd(unit, context);
            openAppAd.setSecondaryListener(forwardingListener);
        }
        if (bannerAd == null && AdRevenueConfig.provider.isBannerEnabled()) {
            int unitId = R.string.banner_unit_id;
            String unit = context.getString(unitId);
            bannerAd = new BannerAd(unit, context);
            bannerAd.setSecondaryListener(forwardingListener);
        }
        if (interstitialAd == null && AdRevenueConfig.provider.isInterstitialEnabled()) {
            int unitId = R.string.interstitial_unit_id;
            String unit = context.getString(unitId);
            interstitialAd = new InterstitialAd(unit, context);
            interstitialAd.setSecondaryListener(forwardingListener);
        }
        if (rewardedAd == null && AdRevenueConfig.provider.isRewardedEnabled()) {
            int unitId = R.string.rewarded_unit_id;
            String unit = context.getString(unitId);
            rewardedAd = new RewardedAd(unit, context);
            rewardedAd.setSecondaryListener(forwardingListener);
        }
        // Runs on every call, even when banners are disabled.
        loadBannerHeight(context);
    }

    /**
     * Every callback runs the base AdListener behaviour first and then relays to externalListener
     * when one is set; only onAdHidden and onAdRewarded add their own work.
     */
    private static void initForwardingListener() {
        forwardingListener = new AdListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                super.onAdLoaded(adInfo);
                if (externalListener != null) {
                    externalListener.onAdLoaded(adInfo);
                }
            }

            @Override
            public void onAdHidden(AdInfo adInfo) {
                super.onAdHidden(adInfo);
                if (externalListener != null) {
                    externalListener.onAdHidden(adInfo);
                }
                // Hiding a rewarded, open-app or interstitial ad restarts the interstitial
                // interval, and so does a null adInfo; other types, such as a banner, leave
                // lastAdTime alone. This runs after the external listener, so that listener still
                // sees the previous lastAdTime.
                if (adInfo != null) {
                    if (
                            ("Rewarded".equals(adInfo.type))
                            || ("OpenApp".equals(adInfo.type))
                            || ("Interstitial".equals(adInfo.type))
                    ) {
                        markAdShown();
                    }
                } else {
                    markAdShown();
                }
            }

            @Override
            public void onAdLoadFailed(AdInfo adInfo, Exception e) {
                super.onAdLoadFailed(adInfo, e);
                if (externalListener != null) {
                    externalListener.onAdLoadFailed(adInfo, e);
                }
            }

            @Override
            public void onAdRewarded(AdInfo adInfo) {
                super.onAdRewarded(adInfo);
                if (externalListener != null) {
                    externalListener.onAdRewarded(adInfo);
                }
                // Reward fan-out happens only for adInfo typed "Rewarded"; rewards with any other
                // type reach only the external listener.
                if (adInfo != null && "Rewarded".equals(adInfo.type)) {
                    for (RewardListener listener : listeners) {
                        listener.onRewarded(adInfo);
                    }
                }
            }

            @Override
            public void onAdDisplayFailed(AdInfo adInfo, Exception e) {
                super.onAdDisplayFailed(adInfo, e);
                if (externalListener != null) {
                    externalListener.onAdDisplayFailed(adInfo, e);
                }
            }

            @Override
            public void onAdDisplayed(AdInfo adInfo) {
                super.onAdDisplayed(adInfo);
                if (externalListener != null) {
                    externalListener.onAdDisplayed(adInfo);
                }
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                super.onAdClicked(adInfo);
                if (externalListener != null) {
                    externalListener.onAdClicked(adInfo);
                }
            }

            @Override
            public void onAdRevenuePaid(AdInfo adInfo) {
                super.onAdRevenuePaid(adInfo);
                if (externalListener != null) {
                    externalListener.onAdRevenuePaid(adInfo);
                }
            }

            @Override
            public void onAdExpanded(AdInfo adInfo) {
                super.onAdExpanded(adInfo);
                if (externalListener != null) {
                    externalListener.onAdExpanded(adInfo);
                }
            }

            @Override
            public void onAdCollapsed(AdInfo adInfo) {
                super.onAdCollapsed(adInfo);
                if (externalListener != null) {
                    externalListener.onAdCollapsed(adInfo);
                }
            }
        };
    }

    public static void loadBannerHeight(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display;
        // until this runs, bannerHeight stays 0.
        bannerHeight = context.getResources().getDimensionPixelSize(R.dimen.zaldelia_banner_height);
    }

    public static void removeListener(RewardListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Called by the forwarding listener on hide; calling it directly also delays the next allowed
     * interstitial by the full interval.
     */
    public static void markAdShown() {
        lastAdTime = System.currentTimeMillis();
    }

    public static void setExternalListener(AdListener listener) {
        externalListener = listener;
    }

    public static void showBanner(Activity activity, AdListener listener) {
        if (bannerAd != null) {
            bannerAd.showBanner(activity, 0, listener);
        }
    }

    /**
     * Requires isReady as well as a created ad and shows on the provider's current activity. It
     * does not check shouldShowInterstitial, so callers must do that themselves.
     */
    public static void showInterstitial(AdListener listener) {
        if (isInterstitialLoaded()) {
            interstitialAd.show(AdRevenueConfig.provider.getCurrentActivity(), listener);
        }
    }

    public static void showOpenApp(AdListener listener) {
        if (openAppAd != null) {
            openAppAd.show(listener);
        }
    }

    /**
     * Checks only that the ad exists, not isReady, unlike showInterstitial; showOpenApp does the
     * same.
     */
    public static void showRewarded(AdListener listener) {
        if (rewardedAd != null) {
            rewardedAd.show(AdRevenueConfig.provider.getCurrentActivity(), listener);
        }
    }

}
