/*
 * Opens a study from a shared link without a real login. anonymousLink takes the sid from the URL
 * query and the storage namespace, study uid and PHI namespace from path segments 2 to 4. It
 * builds a session from only that sid and an empty User, then fetches the study from the link's
 * host. On success it hands the session and study to the caller before sending a STUDY_VIEW audit
 * call, whose result onStudyAudit only logs. Each parse or request failure goes to the optional
 * onError with a short message.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.net.Uri
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.base.User
import com.mibedor.ambra.services.Services
import com.beust.klaxon.JsonObject

class BaseLoginController {

    companion object {

        fun anonymousLink(location: String,
                          activity: Activity,
                          onSuccess: (Session, Study) -> Unit,
                          onError: ((String) -> Unit)? = null)
        {
            // Every '#' is removed before parsing, so a query written after a fragment marker is
            // still read by getQueryParameter.
            val uri = Uri.parse(location.replace("#", ""))
            val sid = uri.getQueryParameter("sid")
            Logger.info("redirect " + sid)
            if (sid != null) {
                val paths = uri.pathSegments
                // Segments 0 and 1 are skipped; for example, a path /a/b/ns/uid/phi gives
                // namespace "ns", study uid "uid" and PHI namespace "phi", and extra segments are
                // ignored.
                if (paths.size >= 5) {
                    val namespace = paths[2]
                    val studyUid = paths[3]
                    val phiNamespace = paths[4]
                    val host = uri.authority!!
                    val args: MutableMap<String, String> = mutableMapOf()
                    args["sid"] = sid
                    args["study_uid"] = studyUid
                    args["phi_namespace"] = phiNamespace
                    args["storage_namespace"] = namespace
                    val emptyUser = User()
                    val sessionJson = JsonObject(mutableMapOf("sid" to sid))
                    // The session holds only the sid and a blank user; the host is set on the next
                    // line because the user gives no host.
                    val session = Session(sessionJson, emptyUser) // fake a session
                    session.host = host
                    // The caller's onSuccess runs before the audit request is sent, and the audit
                    // outcome never reaches the caller.
                    Services.call(Services.API_STUDY_GET, "GET", host, args, activity) { success, message, error ->
                        if (success) {
                            val study = Study(message, session.user)
                            onSuccess(session, study)
                            val auditArgs: MutableMap<String, String> = mutableMapOf()
                            auditArgs["sid"] = session.sid
                            auditArgs["uuid"] = study.uuid
                            auditArgs["action"] = "STUDY_VIEW"
                            auditArgs["detail"] = "Android Mobile Viewer"
                            Services.call(Services.API_STUDY_AUDIT, "GET", host, auditArgs, activity, this::onStudyAudit)
                        }
                        else
                            onError?.invoke(error)
                    }
                }
                else
                    onError?.invoke("URL path has less than 5 parts")
            }
            else
                onError?.invoke("No sid parameter in URL")
        }

        internal fun onStudyAudit(success: Boolean, message: JsonObject, error: String) {
            if (success)
                Logger.print("Audit: " + message)
            else
                Logger.print("Audit: " + error)
        }
    }
}
