package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject
import kotlinx.coroutines.Deferred

internal suspend fun LoginActivity.awaitLoginAgreementsForLogin(
    message: JsonObject,
    agreementsFuture: Deferred<JsonObject?>
) {
    // Suspends until the agreements request finishes; a null result is still forwarded.
    val agreements: JsonObject? = agreementsFuture.await()
    onLoginAgreements(message, agreements)
}
