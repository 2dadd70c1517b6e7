package com.zaldelia.lib.ad.listener;

import com.zaldelia.lib.ad.model.AdInfo;

/**
 * Registered on AdManager with addListener; told of every reward a rewarded ad pays, whichever
 * screen showed it.
 */
public interface RewardListener {
    void onRewarded(AdInfo adInfo);
}
