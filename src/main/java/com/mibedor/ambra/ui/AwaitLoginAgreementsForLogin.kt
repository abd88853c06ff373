/*
 * Suspends until the agreements deferred completes, then hands them with the message to
 * onLoginAgreements. A failed deferred rethrows here.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject
import kotlinx.coroutines.Deferred

internal suspend fun LoginActivity.awaitLoginAgreementsForLogin(
    message: JsonObject,
    agreementsFuture: Deferred<JsonObject>
) {
    val agreements: JsonObject = agreementsFuture.await()
    onLoginAgreements(message, agreements)
}
