/*
 * Loads the offer for the premium screen and turns it into UI state. It marks the tracked session
 * as started, fetches the main or one-time product (plus a strikethrough product in one-time
 * mode), and builds the button text, prices and intro text. It then posts them to stateLiveData
 * and logs analytics, and in one-time mode starts a single countdown timer on the main thread. Any
 * exception ends the offer through finishOffer, and the session is ended in every case.
 */
package app.premium.viewmodel

import android.text.TextUtils
import androidx.core.content.edit
import billing.ProductOffer
import com.zipoapps.premiumhelper.PremiumHelper
import common.PriceFormatter
import common.ResultUtils
import config.PremiumConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import session.SessionTracker

suspend fun PremiumViewModel.fetchProductInfo() {
    try {
        SessionTracker.getInstance().apply {
            session?.let {
                it.startTime = System.currentTimeMillis()
                it.isNewSession = it.lastTime != 0L
            }
        }
        val screenName = screenName()
        val session = SessionTracker.getInstance().session
        session?.screenName = screenName // update session screen

        // fetch offer
        val type = if (isOneTimeOfferEnabled() && !showDescription) PremiumConstants.ONE_TIME_OFFER_SKU else PremiumConstants.MAIN_SKU
        val result = PremiumHelper.getInstance().purchaseManager.fetchPreference(type)
        // A failed fetch is rethrown, so the catch below finishes the offer instead of showing a
        // screen without a product.
        val offer: ProductOffer = ResultUtils.valueOrNull(result) ?: throw RuntimeException(ResultUtils.exceptionOrNull(result))

        this.offer = offer

        // fetch the strikethrough offer too (if needed)

        val type2 = if (isOneTimeOfferEnabled() && !showDescription) PremiumConstants.ONE_TIME_STRIKETHROUGH_SKU else null

        val offer2: ProductOffer? = if (type2 != null) {
            val result2 = PremiumHelper.getInstance().purchaseManager.fetchPreference(type2)
            ResultUtils.valueOrNull(result2) ?: throw RuntimeException(ResultUtils.exceptionOrNull(result2))
        } else null

        // UI
        val title =
            if (isOneTimeOfferEnabled() && !showDescription) {
                application.getString(R.string.flash_sale_cta)
            } else {
                formatTitle(application, offer)
            }

        // In one-time mode the price is the Play one-time purchase price, null for a non-Play
        // offer; otherwise it comes from the formatter in long style.
        var priceString =
            if (isOneTimeOfferEnabled() && !showDescription)
                (offer as? ProductOffer.Play)?.productDetails?.oneTimePurchaseOfferDetails?.formattedPrice
            else priceFormatter.format(offer, PriceFormatter.Style.LONG)

        // Filled only in one-time mode, from the strikethrough product's one-time price; a
        // non-Play offer gives null.
        var striketrhoughPrice2 = if (isOneTimeOfferEnabled() && !showDescription) (offer2 as? ProductOffer.Play)?.productDetails?.oneTimePurchaseOfferDetails?.formattedPrice else null

        val bottomDescription = if (isOneTimeOfferEnabled() && !showDescription)
            ""
        else
            application.getString(R.string.version_48_annuity)

        val description = formatPriceSpan()

        if (showDescription) {
            // The space is added only when the bottom text is non-empty, so no trailing space
            // appears.
            TextUtils.concat(description, if (bottomDescription.isNotEmpty()) " " else "", bottomDescription)
        } else {
            bottomDescription
        }.also { descr: CharSequence ->
            if (isOneTimeOfferEnabled() && !showDescription) {
                withContext(Dispatchers.Main.immediate) {
                    // An existing timer is kept, so repeated fetches neither restart nor duplicate
                    // the countdown.
                    if (oneTimeOfferTimer != null) {
                        return@withContext
                    }

                    // the start time is stored once; the timer counts down what is left of the 24 hours since then
                    val prefs = PremiumHelper.getInstance().offerStore.preferences.sharedPreferences
                    // A stored 0 means no start time yet, so the first showing records now and
                    // later showings reuse it.
                    if (prefs.getLong("one_time_offer_start_time", 0) == 0L) {
                        prefs.edit {
                            putLong("one_time_offer_start_time", System.currentTimeMillis())
                        }
                    }
                    // Remaining time is start + 86,400,000 ms − now; a start 10 hours ago leaves
                    // 14 hours, and past 24 hours the value is negative.
                    val millisUntilFinished =
                        PremiumHelper.getInstance().preferences.sharedPreferences.getLong("one_time_offer_start_time", 0L) + 24 * 60 * 60 * 1000 - System.currentTimeMillis()
                    oneTimeOfferTimer = OneTimeOfferTimer(millisUntilFinished, this@fetchProductInfo).also {
                        it.start()
                    }
                }
            }

            stateLiveData.value = PremiumViewModel.UiState.OfferUiState(
                introBoxText = descr,
                mainButtonText = title,
                striketrhoughPrice = priceString,
                striketrhoughPrice2 = striketrhoughPrice2
            )
            if (screenName() == "relaunch") {
                PremiumHelper.getInstance().offerAnalytics.logRelaunchOffer(offer.offerId())
            }

            PremiumHelper.getInstance().offerAnalytics.logOfferShown(offer.offerId(), screenName())
        }

    } catch (ex: Exception) {
        finishOffer()
    } finally {
        SessionTracker.getInstance().endSession()
    }
}
