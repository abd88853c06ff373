package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject
import kotlinx.coroutines.Deferred

internal suspend fun LoginActivity.awaitLoginAgreementsForPin(
    message: JsonObject,
    agreementsFuture: Deferred<JsonObject?>
) {
    // Suspends until the agreements arrive; null results reach onLoginAgreements just the same.
    val agreements: JsonObject? = agreementsFuture.await()
    onLoginAgreements(message, agreements)
}
