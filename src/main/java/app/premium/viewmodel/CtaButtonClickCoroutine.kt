/*
 * Tags the purchase manager with the screen that started the purchase, starts the offer's purchase
 * flow in the activity's lifecycle scope, and then suspends collecting purchase status, calling
 * finishOffer whenever a status reports its offer as purchased.
 */
package app.premium.viewmodel

import androidx.lifecycle.lifecycleScope
import billing.OfferPurchaseFlow
import billing.ProductOffer
import com.zipoapps.premium.relaunch.RelaunchActivity
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.toto.TotoOffer
import flows.FlowUtils
import kotlinx.coroutines.launch
import offers.OfferChecks

suspend fun PremiumViewModel.ctaButtonClick(activity: ActivityHost<*>, offer: ProductOffer) {
    val premiumHelper = PremiumHelper.getInstance()
    val purchaseManager = premiumHelper.purchaseManager

    // A RelaunchActivity whose screen is named "relaunch" gets Relaunch, any other relaunch screen
    // gets Fallback, and every other activity gets Onboarding.
    purchaseManager.totoOffer = if (activity is RelaunchActivity) {
        if (activity.relaunchConfig().screenName() == "relaunch") TotoOffer.Relaunch else TotoOffer.Fallback
    } else {
        TotoOffer.Onboarding
    }

    // start the purchase in the activity's scope
    activity.lifecycleScope.launch {
        OfferPurchaseFlow(
            offer,
            purchaseManager,
            activity
        )
    }

    FlowUtils.asStatusFlow(purchaseManager.statusFlow).collect {
        if (OfferChecks.isPurchased(it.offer)) {
            finishOffer()
        }
    }
}
