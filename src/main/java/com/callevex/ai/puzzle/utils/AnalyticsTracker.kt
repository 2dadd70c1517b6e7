/*
 * Sends purchase, checkout and subscription events to the Facebook App Events SDK. Each sending
 * method gets a new AppEventsLogger from MainApplication's context, puts the product id, content
 * type, currency and price into a Bundle under the SDK's standard parameter keys, and logs it.
 * Nothing is kept between calls, so the methods can be called in any order.
 */
package com.callevex.ai.puzzle.utils

import android.os.Bundle

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.callevex.ai.puzzle.MainApplication

import java.math.BigDecimal
import java.util.Currency

object AnalyticsTracker {
    fun logAtlasLoad(atlasId: String) {
    }

    fun logEvent2(eventId: String) {
        // The id is sent as the event name with no parameter Bundle.
        AppEventsLogger.newLogger(MainApplication.getContext()).logEvent(eventId)
    }

    fun logPurchase(productId: String, price: Double, currencyCode: String) {
        // BigDecimal(Double) keeps the exact binary value of the price, so 0.99 is sent as
        // 0.9899999999…; Currency.getInstance throws IllegalArgumentException for a code that is
        // not an ISO 4217 currency.
        AppEventsLogger.newLogger(MainApplication.getContext())
            .logPurchase(BigDecimal(price), Currency.getInstance(currencyCode), Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
                // The content type is always "InApp" here, even for a subscription product.
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "InApp")
            })
    }

    fun logBeginCheckout(isSub: Boolean, productId: String, price: Double, currencyCode: String) {
        val logger = AppEventsLogger.newLogger(MainApplication.getContext())
        val bundle = Bundle().apply {
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
            // Subscriptions are tagged "Sub" and one-time products "InApp", so both can be told
            // apart under the same checkout event.
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, if (isSub) "Sub" else "InApp")
            putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode)
            // VALUE_TO_SUM carries the price so the SDK can total it across events.
            putDouble(
                AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM,
                price
            )
        }
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle)
    }

    fun logTrialOrSubscribe(productId: String, price: Double, currencyCode: String, isTrial: Boolean) {
        val logger = AppEventsLogger.newLogger(MainApplication.getContext())
        val bundle = Bundle().apply {
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
            putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode)
            putDouble(
                AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM,
                price
            )
        }
        // The event names are custom strings, not SDK constants, and this Bundle has no content
        // type.
        logger.logEvent(if (isTrial) "StartTrial" else "Subscribe", bundle)
    }
    fun logAtlasShow(atlasId: String) {
    }

    fun logImage(imageId: String) {
    }

    fun logStageOne(status: Int) {
    }

    fun logStageSix(status: Int) {
    }

    fun logStageFour(status: Int) {
    }

    fun logStageTwo(status: Int) {
    }

    fun logStageNine(status: Int) {
    }

    fun logStageFifteen(status: Int) {
    }

    fun logStageSeventeen(status: Int) {
    }

    fun logStageTwelve(status: Int) {
    }

    fun logStageFourteen(status: Int) {
    }

    fun logStageThree(status: Int) {
    }
}
