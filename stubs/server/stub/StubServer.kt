// Stands in for the imaging server the app talks to over HTTPS: the /api/v3 API (GET query string or form POST body,
// JSON bundle), the storage API on the engine host, the static agreements file, the HL7 report page and the SSO pages.
// Every host name of stubs/hosts reaches this one server. Header names go out in lower case, as the app looks them up.
package stub

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.random.Random

class Fail(val code: Int, val type: String, message: String) : Exception(message)

class Answer(val code: Int, val body: ByteArray, val type: String = "application/json",
             val headers: List<Pair<String, String>> = listOf(), val json: Map<String, Any?>? = null)

class Req(val method: String, val path: String, val params: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
    val host get() = headers["host"] ?: "access.ambra.test"
    fun cookie(name: String) = headers["cookie"]?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter("=")
}

class Sess(val sid: String, val user: User? = null, val patient: Patient? = null, val link: Link? = null,
           var pinPending: Boolean = false, val sso: Boolean = false) {
    var csrf: String? = null
}

fun json(v: Any?): String = when (v) {
    null -> "null"
    is String -> v.fold(StringBuilder("\"")) { b, c ->
        when {
            c == '"' || c == '\\' -> b.append('\\').append(c)
            c == '\n' -> b.append("\\n")
            c < ' ' -> b.append("\\u%04x".format(c.code))
            else -> b.append(c)
        }
    }.append('"').toString()
    is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
    else -> json(v.toString())
}

fun ok(fields: Map<String, Any?> = mapOf()): Answer = (mapOf("status" to "OK") + fields).let { Answer(200, json(it).toByteArray(), json = it) }
fun html(title: String, body: String) =
    Answer(200, "<!DOCTYPE html><html><head><title>$title</title></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
fun need(p: Map<String, String>, key: String) = p[key]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "MISSING_PARAMETER", "Missing parameter $key")

class StubServer(port: Int = 0) {
    private val socket = sslContext().serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
    val port: Int = socket.localPort
    val data = StubData()
    /** "METHOD path" of every request, in order, and every /study/audit call's parameters: for tests to look at. */
    val requests = CopyOnWriteArrayList<String>()
    val audits = CopyOnWriteArrayList<Map<String, String>>()
    private val sessions = ConcurrentHashMap<String, Sess>()
    private val ssoVisited = ConcurrentHashMap.newKeySet<String>()
    private val portalPins = ConcurrentHashMap<String, String>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
    private val engine get() = "engine.ambra.test:$port"

    fun start(): Int {
        pool.execute { while (!socket.isClosed) runCatching { socket.accept() }.onSuccess { s -> pool.execute { serve(s) } } }
        return port
    }

    fun stop() {
        socket.close()
        pool.shutdownNow()
    }

    /** Ends every session, as a server restart or timeout would. */
    fun expireSessions() = sessions.clear()

    private fun sslContext(): SSLContext {
        val file = System.getProperty("stub.keystore") ?: error("system property stub.keystore (the PKCS12 key store) is not set")
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun line(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    private fun decode(query: String?) = query.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun serve(s: Socket) = runCatching {
        s.use {
            s.soTimeout = 30000
            val input = BufferedInputStream(s.getInputStream())
            val start = line(input)?.split(" ") ?: return@use
            val headers = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }
                .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
            // The body is read only by its content-length header, so a chunked request body, which
            // HTTP/1.1 servers accept, is neither read nor decoded here.
            val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0)
            val target = start[1]
            val form = if (headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")) decode(String(body)) else mapOf()
            val req = Req(start[0], target.substringBefore("?"), decode(target.substringAfter("?", "")) + form, headers, body)
            requests += "${req.method} ${req.path}"
            val a = try {
                route(req)
            } catch (f: Fail) {
                val e = mapOf("status" to "ERROR", "error_type" to f.type, "error_message" to f.message)
                Answer(f.code, (if (req.path == "/api/v3/bundle") json(listOf(e)) else json(e)).toByteArray(), json = e)
            } catch (e: Exception) {
                Answer(500, json(mapOf("status" to "ERROR", "error_type" to "SERVER", "error_message" to e.toString())).toByteArray())
            }
            val out = s.getOutputStream()
            val head = StringBuilder("HTTP/1.1 ${a.code} ${reasons[a.code] ?: "Error"}\r\n")
            (listOf("content-type" to a.type, "content-length" to "${a.body.size}", "connection" to "close") + a.headers)
                .forEach { head.append("${it.first}: ${it.second}\r\n") }
            out.write(head.append("\r\n").toString().toByteArray())
            out.write(a.body)
            out.flush()
        }
    }

    private val reasons = mapOf(200 to "OK", 302 to "Found", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found")

    private fun route(r: Req): Answer = when {
        r.path == "/static/resources/agreements-md5.js" -> Answer(200, json(BASE_MD5).toByteArray(), "application/javascript")
        r.path == "/report.html" -> report(r.params)
        r.path.startsWith("/api/v3/storage/study/") -> storage(r.path.removePrefix("/api/v3/storage/study/").split("/"), r.params)
        r.path == "/api/v3/bundle" -> bundle(r)
        r.path.startsWith("/api/v3/session/sso/done/") -> html("Ambra", "<p>You are signed in.</p>")
        r.path.startsWith("/api/v3/") -> api(r.path.removePrefix("/api/v3"), r.params, r)
        else -> throw Fail(404, "NOT_FOUND", "No page at ${r.path}")
    }

    // ---- sessions and access

    private fun newSession(s: Sess) = s.also { sessions[it.sid] = it }
    private fun sid() = UUID.randomUUID().toString()

    /** The session of the sid parameter; [r] is the request whose csrf cookie a link session checks (null: storage, bundle). */
    private fun session(p: Map<String, String>, r: Req?, pending: Boolean = false): Sess {
        val s = sessions[p["sid"].orEmpty()] ?: throw Fail(401, "INVALID_SESSION", "Your session is not valid, please sign in")
        if (s.pinPending && !pending) throw Fail(401, "PIN_REQUIRED", "PIN verification is required")
        if (r != null && s.csrf != null && r.cookie("csrf_token") != s.csrf) throw Fail(403, "CSRF", "Missing or wrong csrf_token cookie")
        return s
    }

    private fun accountOf(st: Study) = data.namespace(st.namespace)?.account
    private fun sees(s: Sess, st: Study) = when {
        s.link != null -> s.link.study == st.uuid
        s.patient != null -> st.uuid in s.patient.studies
        else -> accountOf(st) in s.user!!.accounts
    }

    private fun study(s: Sess, p: Map<String, String>): Study {
        val id = p["study_id"] ?: p["uuid"]
        val st = if (id != null) data.study(id) else data.studies.firstOrNull {
            it.uid == need(p, "study_uid") && p["phi_namespace"].let { ns -> ns == null || ns == it.namespace } &&
                p["storage_namespace"].let { ns -> ns == null || ns == it.storage }
        }
        return st?.takeIf { sees(s, it) } ?: throw Fail(404, "NOT_FOUND", "Study not found")
    }

    private fun permit(st: Study, permission: String) {
        if ((st.permissions[permission] ?: 0) != 1) throw Fail(400, "NOT_PERMITTED", "You do not have the $permission permission on this study")
    }

    private fun userJson(s: Sess) = s.user?.json() ?: s.patient?.let { mapOf("uuid" to it.id, "name" to "${it.first} ${it.last}") }
        ?: mapOf("uuid" to "", "name" to "Guest")

    // ---- /api/v3

    private fun api(path: String, p: Map<String, String>, r: Req?): Answer = when (path) {
        "/session/login" -> {
            val vanity = p["vanity"]?.takeIf { it.isNotBlank() }
            val user = if (vanity == null) data.users.firstOrNull { it.email.equals(need(p, "email"), true) } else {
                if (data.accounts.none { it.vanity == vanity }) throw Fail(400, "INVALID_VANITY", "Unknown organization $vanity")
                data.users.firstOrNull { it.logins[vanity] == need(p, "login") }
            }
            if (user == null || user.password != need(p, "password")) throw Fail(400, "INVALID_CREDENTIALS", "Invalid email or password")
            val s = newSession(Sess(sid(), user, pinPending = user.pin != null))
            ok(user.json() + mapOf("sid" to s.sid, "pin_required" to if (s.pinPending) 1 else 0))
        }
        "/session/pin" -> {
            val s = session(p, r, pending = true)
            if (!s.pinPending) throw Fail(400, "PIN_NOT_REQUIRED", "This session needs no PIN")
            if (need(p, "pin") != s.user!!.pin) throw Fail(400, "INVALID_PIN", "Invalid PIN")
            s.pinPending = false
            ok(s.user.json() + ("sid" to s.sid))
        }
        "/session/logout" -> {
            val s = session(p, r)
            sessions.remove(s.sid)
            ok(if (s.sso) mapOf("logout_url" to "https://${r?.host ?: "access.ambra.test:$port"}/api/v3/session/sso/logout") else mapOf())
        }
        "/session/user" -> ok(userJson(session(p, r)))
        "/session/sso/start" -> {
            ssoVisited += p["windows_sso"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "MISSING_PARAMETER", "Missing parameter windows_sso")
            val done = "/api/v3/session/sso/done/portal-one.example/worklist"
            html("Ambra SSO", "<p>Identity provider stand-in: signed in as ${data.ssoUser.email}.</p><a id=\"continue\" href=\"$done\">Continue</a>" +
                "<script>setTimeout(function(){location.href='$done'},500)</script>")
        }
        "/session/sso/logout" -> html("Ambra SSO", "<p>You are signed out.</p>")
        "/session/sso/token" -> {
            if (!ssoVisited.remove(need(p, "token"))) throw Fail(404, "SSO_PENDING", "Single sign-on has not finished yet")
            val s = newSession(Sess(sid(), data.ssoUser, sso = true))
            ok(data.ssoUser.json() + ("sid" to s.sid))
        }
        "/system/settings" -> ok(mapOf("terms_md5" to CURRENT_MD5["terms"], "privacy_md5" to "", "indicator_md5" to ""))
        "/user/join" -> {
            val email = need(p, "email")
            val password = need(p, "password")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "INVALID_EMAIL", "Invalid email address")
            if (password.length < 8 || password.count { it.isDigit() } < 2 || password.count { it.isLetter() } < 2)
                throw Fail(400, "INVALID_PASSWORD", "Password needs 8 characters with 2 digits and 2 letters")
            if (listOf("tos", "hip", "ifu").any { p[it] != "1" }) throw Fail(400, "AGREEMENTS_REQUIRED", "All agreements must be accepted")
            if (data.users.any { it.email.equals(email, true) }) throw Fail(400, "EMAIL_EXISTS", "An account with this email already exists")
            val user = User("user-" + sid(), email, password, need(p, "first"), need(p, "last")).apply { agreed.keys.forEach { agreed[it] = "" } }
            data.users += user
            ok(mapOf("uuid" to user.uuid))
        }
        "/user/set" -> {
            val user = session(p, r).user ?: throw Fail(400, "NOT_A_USER", "This session has no user")
            if (p["uuid"].let { it != null && it != user.uuid }) throw Fail(400, "INVALID_UUID", "Cannot change another user")
            user.agreed.keys.forEach { k -> p[k]?.let { user.agreed[k] = it } }
            ok(user.json())
        }
        "/user/delete" -> {
            val user = session(p, r).user ?: throw Fail(400, "NOT_A_USER", "This session has no user")
            data.users.remove(user)
            sessions.values.removeIf { it.user == user }
            ok()
        }
        "/setting/get/all" -> ok(mapOf("settings" to (session(p, r).user?.settings ?: mapOf())))
        "/account/list" -> ok(mapOf("accounts" to (session(p, r).user?.accounts.orEmpty().mapNotNull { a -> data.accounts.firstOrNull { it.uuid == a }?.json() })))
        "/account/settings" -> {
            val vanity = need(p, "vanity")
            val a = data.accounts.firstOrNull { it.vanity == vanity || data.portal(vanity) == it.portal && it.portal != null }
                ?: throw Fail(404, "NOT_FOUND", "No organization $vanity")
            ok(mapOf("uuid" to a.uuid, "name" to a.name, "enable_patient_portal" to if (a.portal != null) "1" else "0",
                "require_mrn_for_patient_portal" to if (a.portal?.mrnRequired == true) "1" else "0",
                "ui_json" to (a.portal?.uiJson ?: a.uiJson.ifEmpty { "{}" })))
        }
        "/user/namespace/list" -> {
            val s = session(p, r)
            val account = p["account_id"] ?: p["account"] ?: p["uuid"]
            ok(mapOf("namespaces" to data.namespaces.filter { it.account in s.user?.accounts.orEmpty() && (account == null || it.account == account) }.map { it.json() }))
        }
        "/study/list" -> studyList(session(p, r), p)
        "/study/get" -> {
            val st = study(session(p, r), p)
            if (st.retrieving) st.apply { thin = false; retrieving = false }
            ok(st.json(engine))
        }
        "/study/retrieve" -> {
            val st = study(session(p, r), p)
            if (st.thin) st.retrieving = true
            ok(mapOf("is_being_retrieved" to if (st.retrieving) 1 else 0))
        }
        "/study/audit" -> {
            study(session(p, r), p)
            audits += p
            ok()
        }
        "/study/share" -> {
            val st = study(session(p, r), p).also { permit(it, "study_share_email") }
            val email = need(p, "email")
            if (!email.contains("@")) throw Fail(400, "INVALID_EMAIL", "Invalid email address")
            ok(mapOf("uuid" to st.uuid, "email" to email))
        }
        "/link/add" -> {
            val st = study(session(p, r), p).also { permit(it, "link_edit") }
            if (listOf("email", "phone", "mobile_phone", "sms").all { p[it].isNullOrBlank() })
                throw Fail(400, "MISSING_PARAMETER", "An email or a phone number is required")
            val link = Link("link-" + sid(), st.uuid, p["password"]?.takeIf { it.isNotBlank() }).also { data.links += it }
            ok(mapOf("uuid" to link.uuid, "url" to "https://access.ambra.test:$port/link/${link.uuid}"))
        }
        "/link/pin" -> {
            val s = session(p, r)
            val link = data.links.firstOrNull { it.uuid == (p["link_id"] ?: p["uuid"]) }
                ?: Link("link-" + sid(), study(s, p).uuid).also { data.links += it }
            data.study(link.study)?.takeIf { sees(s, it) }?.let { permit(it, "link_edit_pin") } ?: throw Fail(404, "NOT_FOUND", "Study not found")
            link.password = "%06d".format(Random.nextInt(1000000))
            ok(mapOf("uuid" to link.uuid, "pin" to link.password, "url" to "https://access.ambra.test:$port/link/${link.uuid}"))
        }
        "/link/status" -> link(p).let { ok(mapOf("uuid" to it.uuid, "has_password" to if (it.password != null) 1 else 0)) }
        "/link/session" -> ok(mapOf("uuid" to link(p, true).uuid))
        "/link/redirect" -> redirect(link(p, true), r)
        "/link/external" -> redirect(data.links.firstOrNull { it.uuid == need(p, "u") && it.key != null && it.key == p["v"] }
            ?: throw Fail(404, "NOT_FOUND", "Link not found"), r)
        "/patient/portal/list" -> ok(mapOf("portals" to data.portals.map { mapOf("name" to it.name, "vanity" to it.vanity) }))
        "/patient/portal/find" -> {
            val portal = portal(r)
            val patient = portal.patients.firstOrNull {
                it.first.equals(need(p, "first").trim(), true) && it.last.equals(need(p, "last").trim(), true) &&
                    it.dob == need(p, "birth_date") && (!portal.mrnRequired || it.mrn.equals(need(p, "mrn").trim(), true))
            }
            ok(patient?.json() ?: mapOf("study_count" to 0))
        }
        "/patient/portal/pin" -> {
            val patient = patient(portal(r), need(p, "patient_id"))
            val contact = listOf("email", "alt_email", "mobile_phone", "alt_mobile_phone").firstOrNull { p[it] == "1" }
                ?: throw Fail(400, "MISSING_PARAMETER", "Choose where to send the PIN")
            val known = listOf(patient.contacts) + (patient.contacts["other_patients"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            if (known.none { (it[contact] as? String).orEmpty().isNotBlank() }) throw Fail(400, "INVALID_CONTACT", "No $contact on file")
            portalPins[patient.id] = PORTAL_PIN
            ok(mapOf("sent_to" to contact))
        }
        "/patient/portal/login" -> {
            val patient = patient(portal(r), need(p, "patient_id"))
            val sent = portalPins[patient.id] ?: throw Fail(400, "PIN_NOT_SENT", "Request a PIN first")
            if (need(p, "pin") != sent) throw Fail(400, "INVALID_PIN", "Invalid PIN")
            portalPins.remove(patient.id)
            val s = newSession(Sess(sid(), patient = patient))
            ok(mapOf("sid" to s.sid, "uuid" to patient.id, "name" to "${patient.first} ${patient.last}"))
        }
        else -> throw Fail(404, "NOT_FOUND", "No endpoint $path")
    }

    private fun link(p: Map<String, String>, checkPassword: Boolean = false): Link {
        val link = data.links.firstOrNull { it.uuid == need(p, "uuid") && it.key == null } ?: throw Fail(404, "NOT_FOUND", "Link not found")
        if (checkPassword && link.password != null && p["password"] != link.password) throw Fail(400, "INVALID_PASSWORD", "Invalid password")
        return link
    }

    private fun redirect(link: Link, r: Req?): Answer {
        val st = data.study(link.study)!!
        val s = newSession(Sess(sid(), link = link)).apply { csrf = sid().replace("-", "") }
        val location = "https://${r?.host ?: engine}/viewer/study/${st.storage}/${st.uid}/${st.namespace}?sid=${s.sid}"
        return Answer(302, ByteArray(0), "text/plain", listOf("location" to location, "set-cookie" to "csrf_token=${s.csrf}; Path=/"))
    }

    /** The portal of the vanity host the request came to: the host's first label. */
    private fun portal(r: Req?): Portal {
        val vanity = r?.host.orEmpty().substringBefore(":").substringBefore(".")
        return data.portal(vanity) ?: throw Fail(404, "NOT_FOUND", "No patient portal at $vanity")
    }

    private fun patient(portal: Portal, id: String) = portal.patients.firstOrNull { pt ->
        pt.id == id || (pt.contacts["other_patients"] as? List<*>).orEmpty().any { (it as? Map<*, *>)?.get("patient_id") == id }
    } ?: throw Fail(404, "NOT_FOUND", "Patient not found")

    private val aliases = mapOf("mrn" to "patientid", "patient_id" to "patientid", "name" to "patient_name", "namespace" to "phi_namespace",
        "namespace_id" to "phi_namespace", "account" to "account_id")
    private val exact = setOf("phi_namespace", "storage_namespace", "account_id", "uuid", "study_uid", "modality")

    /** Filters the session's studies by any parameter naming a study field ("mrn", "filter.patient_name.like", "phi_namespace"...). */
    private fun studyList(s: Sess, p: Map<String, String>): Answer {
        val filters = p.filterKeys { it != "sid" }.mapNotNull { (k, v) ->
            val raw = k.removePrefix("filter.").substringBefore(".")
            (aliases[raw] ?: raw).takeIf { v.isNotBlank() && v != "0" && (k.startsWith("filter.") || raw != "uuid") }?.let { Triple(raw, it, v) }
        }
        fun value(st: Study, field: String) =
            if (field == "account_id") accountOf(st) else st.json(engine)[field]?.takeIf { it is String || it is Number }?.toString()
        val account = filters.firstOrNull { it.second == "account_id" }?.third
            ?: filters.firstOrNull { it.second == "phi_namespace" }?.let { data.namespace(it.third)?.account }
        data.accounts.firstOrNull { it.uuid == account }?.permissions?.filter { it.key.startsWith("study_search_require_") && it.value > 0 }
            ?.keys?.map { it.removePrefix("study_search_require_") }?.forEach { req ->
                if (filters.none { it.first == req || it.second == (aliases[req] ?: req) })
                    throw Fail(400, "SEARCH_REQUIRED", "Search by $req is required for this account")
            }
        val found = data.studies.filter { st -> sees(s, st) && filters.all { (_, field, v) ->
            val have = value(st, field) ?: return@all true
            if (field in exact) have == v else have.contains(v.trim('*', '%'), true)
        } }
        val sort = p["sort_by"].orEmpty().ifBlank { "-study_date" }
        val key = sort.trim('-').removeSuffix("-desc").removeSuffix("-asc")
        val sorted = found.sortedBy { value(it, key).orEmpty() }.let { if (sort.startsWith("-") || sort.endsWith("-desc")) it.reversed() else it }
        return ok(mapOf("studies" to sorted.map { it.json(engine) }, "page" to mapOf("count" to sorted.size)))
    }

    // ---- storage (engine host)

    private fun storage(parts: List<String>, p: Map<String, String>): Answer {
        val s = session(p, null)
        val st = data.studies.firstOrNull { it.storage == parts[0] && it.uid == parts.getOrNull(1) && sees(s, it) &&
            p["phi_namespace"].let { ns -> ns == null || ns == it.namespace } } ?: throw Fail(404, "NOT_FOUND", "Study not found")
        if (st.thin) throw Fail(404, "STUDY_THIN", "The study is not retrieved yet")
        val rest = parts.drop(2)
        if (rest == listOf("schema")) return ok(mapOf("series" to st.series.map { it.json() }))
        if (rest == listOf("tag")) return ok(mapOf("tags" to st.tags().map { mapOf("tag" to it.key, "value" to it.value) }))
        val series = st.series.firstOrNull { se -> se.images.any { it.id == rest.getOrNull(1) } }
        val img = series?.images?.firstOrNull { rest[0] == "image" && it.id == rest[1] && rest.getOrNull(2) == "version" && it.version == rest.getOrNull(3) }
            ?: throw Fail(404, "NOT_FOUND", "Image not found")
        val pixels = img.sop != PDF_SOP && img.sop != VIDEO_SOP
        val base = "/api/v3/storage/study/${st.storage}/${st.uid}/image/${img.id}/version/${img.version}"
        val query = "sid=${p["sid"]}&phi_namespace=${st.namespace}"
        return when (val what = rest.drop(4)) {
            listOf("attribute") -> ok(mapOf("attr" to Pixels.attributes(st, series, img, series.images.indexOf(img) + 1)))
            listOf("pdf") -> if (img.sop == PDF_SOP)
                Answer(200, Pixels.pdf("${st.description} report for ${st.patientName}"), "application/pdf") else throw Fail(404, "NOT_FOUND", "Not a PDF")
            listOf("video") -> if (img.sop == VIDEO_SOP) html("Video", "<p>Video stand-in of ${series.description}</p>" +
                "<video id=\"video\" controls></video>") else throw Fail(404, "NOT_FOUND", "Not a video")
            listOf("multiframe") -> if (pixels) html("Cine", "<img id=\"frame\" src=\"$base/frame/0/diagnostic?$query&depth=8\"><script>" +
                "var k=0;setInterval(function(){k=(k+1)%${img.frames};document.getElementById('frame').src='$base/frame/'+k+'/diagnostic?$query&depth=8'}," +
                "${p["millisPerFrame"]?.toIntOrNull()?.takeIf { it > 0 } ?: 100})</script>") else throw Fail(404, "NOT_FOUND", "No pixel data")
            else -> {
                val frame = what.getOrNull(1)?.toLongOrNull()
                if (what.size != 3 || what[0] != "frame" || frame == null || !pixels || what[2] !in listOf("thumbnail", "diagnostic", ""))
                    throw Fail(404, "NOT_FOUND", "No such image data")
                val k = frame.toInt() + series.images.indexOf(img)
                when {
                    frame >= 0x60003000L -> if (img.overlay && frame == 0x60003000L) Answer(200, Pixels.overlay(), "image/png")
                        else throw Fail(404, "NOT_FOUND", "No overlay")
                    frame >= img.frames -> throw Fail(404, "NOT_FOUND", "No frame $frame")
                    what[2] == "" -> Answer(200, Pixels.frame(img, k, 8, "jpg"), "image/jpeg")
                    else -> Answer(200, Pixels.frame(img, k, p["depth"]?.toIntOrNull() ?: 8, "png"), "image/png")
                }
            }
        }
    }

    private fun report(p: Map<String, String>): Answer {
        val st = study(session(p, null), mapOf("uuid" to need(p, "study_uuid")))
        val text = data.hl7Reports[need(p, "uuid")]?.takeIf { p["uuid"] in st.hl7 } ?: throw Fail(404, "NOT_FOUND", "Report not found")
        return html("HL7 Report", "<h1>${st.description}</h1><pre>${text.replace("&", "&amp;").replace("<", "&lt;")}</pre>")
    }

    // ---- bundle: POST /api/v3/bundle, a JSON array of parameter maps, each naming its endpoint in "endpoint" (or "path")

    private fun bundle(r: Req): Answer {
        val items = runCatching { Klaxon().parseJsonArray(String(r.body).reader()).map { it as JsonObject } }
            .getOrElse { throw Fail(400, "INVALID_BUNDLE", "The body must be a JSON array of objects") }
        var lastLink: String? = null
        val answers = items.map { item ->
            val p = item.mapValues { it.value?.toString().orEmpty() }.toMutableMap()
            val path = (p.remove("endpoint") ?: p.remove("path") ?: throw Fail(400, "INVALID_BUNDLE", "A bundle entry names no endpoint"))
                .substringAfter("/api/v3").let { if (it.startsWith("/")) it else "/$it" }
            if (path == "/link/pin" && listOf("link_id", "uuid", "study_id").none { p.containsKey(it) }) lastLink?.let { p["link_id"] = it }
            try {
                api(path, p, null).json!!.also { if (path == "/link/add") lastLink = it["uuid"] as String }
            } catch (f: Fail) {
                if (f.code == 401 || f.code == 403) throw f
                mapOf("status" to "ERROR", "error_type" to f.type, "error_message" to f.message)
            }
        }
        return Answer(200, json(answers).toByteArray())
    }

    companion object {
        /** The PIN that /patient/portal/pin "sends" to the chosen contact. */
        const val PORTAL_PIN = "246810"
    }
}

/** Runs the server alone: port args[0] or 8443, key store from -Dstub.keystore. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8443)
    println("stub server on port ${server.start()}")
    Thread.currentThread().join()
}
