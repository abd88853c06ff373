package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

/* Completes the poll job with null when the study is ready or being retrieved,
 * otherwise with an error message.
 */
internal class PollRetrievingStudyCallback constructor(
    private val pollJobError: CompletableDeferred<String?>,
    private val thin: Ref.BooleanRef,
    private val activity: ViewerActivity
) : (Boolean, JsonObject, String) -> Unit {
    /**
     * A missing or non-Int "thin" counts as 0, meaning not thin. A thin study succeeds only when
     * is_being_retrieved is nonzero.
     */
    override fun invoke(status: Boolean, message: JsonObject, error: String) {
        if (status) {
            val isThin = message["thin"] as? Int ?: 0
            if (isThin == 1) {
                if (0 == message["is_being_retrieved"] as? Int ?: 0) {
                    pollJobError.complete("Thin study is not being retrieved")
                } else {
                    pollJobError.complete(null)
                }
            } else {
                // we can make a proper study now
                thin.element = false
                var uid = message["study_uid"] as? String
                if (uid != null) {
                    // An empty uid is ignored, keeping the existing studyUID.
                    if (uid.isEmpty()) {
                        uid = null
                    }
                    if (uid != null) {
                        // update our study uid
                        activity.study.studyUID = uid
                    }
                }
                pollJobError.complete(null)
            }
        } else {
            // Failure completes with the error string instead of null.
            pollJobError.complete(error)
        }
    }
}
