// Stand-in for the Field API server, kept in memory, for tests and local runs.
// FieldServer.start() listens on 127.0.0.1 at a port of its own choosing; point the app's Api at `url`.
// Nothing is persisted: each start begins with the admin account (admin / admin1234, must change
// its password) and the catalogue bundled in src/main/assets/geo.json (read from the working dir).
// SMS, captcha, AI and release hosting are plain local stand-ins (the OTP comes back as testOtp).
package stubs

import com.jalroro.doa.geoglyphs.field.domain.*
import com.jalroro.doa.geoglyphs.field.schema.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.*
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class FieldServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    /** The latest app release that GET /api/field/release announces. */
    data class Release(val versionCode: Int, val versionName: String, val notes: String? = null)

    val url: String = "http://127.0.0.1:${http.address.port}"
    /** Files served by GET /models/{name}, with Range support. */
    val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile var release = Release(20, "1.0.20")
    /** Bytes served at the release url. */
    @Volatile var apk: ByteArray = "PK\u0003\u0004 geoglyphs-field stand-in apk".toByteArray()

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** Creates a PIN account directly and returns its id. */
    fun addUser(
        phone: String, pin: String, name: String, role: String,
        roles: List<String> = listOf(role), admin: Boolean = false, designation: String? = null,
    ): String = synchronized(lock) {
        val p = phoneOf(phone)
        require(p.isNotEmpty() && userByPhone(p) == null) { "Phone $phone is empty or taken" }
        val all = (roles + role).distinct().filter { r -> FieldRole.entries.any { it.name == r } }
            .let { r -> if (r.size > 1) r - "CONTRIBUTOR" else r.ifEmpty { listOf("CONTRIBUTOR") } }
        newUser(name, p, sortRoles(all), pin, admin, designation = designation).id
    }

    // ───────── state ─────────

    private class Fail(val code: Int, message: String) : Exception(message)
    private class Otp(val code: String, val expires: Long, var tries: Int = 0)

    private class User(
        val id: String, var name: String, var phone: String, var roles: List<String>, var secret: String,
        val admin: Boolean, val username: String?, var designation: String?,
    ) {
        var active = true
        var mustChange = false
        val role: String get() = roles.map(FieldRole::of).maxByOrNull { it.rank }?.name ?: "CONTRIBUTOR"
        fun actor() = Actor(id, FieldRole.of(role), roles.map(FieldRole::of).toSet())
    }

    private class Form(
        val id: String, val type: String, var code: String, val parentId: String?, val rootId: String?,
        var ownerId: String?, var ownerName: String?, val createdAt: Long,
    ) {
        var stage = Stage.DRAFT; var answers = JsonObject(emptyMap()); var title = code; var entryType: String? = null
        var version = 1; val grants = LinkedHashSet<String>(); var notes = JsonArray(emptyList()); var lastNote: String? = null
        var fillStatus: String? = null; var mandatoryPct = 0; var allPct = 0; var updatedAt = createdAt; var changed = 0L
        fun info() = FormAccessInfo(type, ownerId, stage, grants.toSet())
    }

    private class Comment(
        val id: String, val formId: String, val author: String, val role: String, val text: String, val at: Long, val changed: Long,
    )
    private class Media(
        val id: String, val formId: String, val kind: String, val mime: String, val bytes: ByteArray,
        val lat: Double?, val lng: Double?, val caption: String?,
    )
    private class Place(val state: String, val district: String, val taluka: String, val village: String?, val lat: Double, val lng: Double)

    private val lock = Any()
    private val rnd = SecureRandom()
    private val json = FormsFile.json
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val otps = HashMap<String, Otp>()
    private val forms = LinkedHashMap<String, Form>()
    private val removed = LinkedHashMap<String, Long>()
    private val comments = LinkedHashMap<String, Comment>()
    private val media = LinkedHashMap<String, Media>()
    private val doneActions = HashSet<String>()
    private val geo: GeoFile? = asset("geo.json")?.let { runCatching { GeoFile.parse(it) }.getOrNull() }
    private val schema: FormsFile? = asset("forms.json")?.let { runCatching { FormsFile.parse(it) }.getOrNull() }
    private var sites: List<PreDocumentedSite> = geo?.preDocumentedSites.orEmpty()
    private var catalogAt = Instant.now().toString()
    private var clock = 0L

    init {
        newUser("Administrator", "", listOf("DIRECTOR"), "admin1234", admin = true, username = "admin",
            designation = "Administrator").mustChange = true
    }

    private fun asset(name: String): String? = File("src/main/assets", name).takeIf { it.isFile }?.readText()

    private fun tick() = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun hash(salt: String, v: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$v".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun newUser(
        name: String, phone: String, roles: List<String>, secret: String, admin: Boolean = false,
        username: String? = null, designation: String? = null,
    ): User {
        val id = UUID.randomUUID().toString()
        return User(id, name, phone, roles, hash(id, secret), admin, username, designation).also { users[id] = it }
    }

    private fun phoneOf(raw: String?): String {
        val d = raw.orEmpty().filter(Char::isDigit)
        return when {
            d.length == 12 && d.startsWith("91") -> d.drop(2)
            d.length == 11 && d.startsWith("0") -> d.drop(1)
            else -> d
        }
    }

    private fun validPhone(raw: String?) =
        phoneOf(raw).takeIf { it.length == 10 } ?: throw Fail(400, "Enter a 10-digit mobile number")
    private fun userByPhone(p: String) = users.values.firstOrNull { p.isNotEmpty() && it.phone == p }
    private fun sortRoles(r: Collection<String>) = r.distinct().sortedBy { FieldRole.of(it).rank }

    // ───────── HTTP plumbing ─────────

    private class Part(val fileName: String?, val type: String?, val bytes: ByteArray) {
        fun text() = bytes.toString(Charsets.UTF_8)
    }

    private class Req(
        val method: String, val path: List<String>, val query: Map<String, String>,
        private val headers: com.sun.net.httpserver.Headers, val body: ByteArray,
    ) {
        fun header(k: String): String? = headers.getFirst(k)
        fun obj(): JsonObject {
            if (body.isEmpty()) return JsonObject(emptyMap())
            val e = runCatching { FormsFile.json.parseToJsonElement(body.toString(Charsets.UTF_8)) }
                .getOrElse { throw Fail(400, "Malformed JSON") }
            return e as? JsonObject ?: throw Fail(400, "Expected a JSON object")
        }

        fun parts(): Map<String, Part> {
            val ct = header("Content-Type").orEmpty()
            if (!ct.startsWith("multipart/", ignoreCase = true)) throw Fail(400, "Expected a multipart form")
            val out = LinkedHashMap<String, Part>()
            runCatching {
                MultipartReader(body.toResponseBody(ct.toMediaType())).use { mr ->
                    while (true) {
                        val p = mr.nextPart() ?: break
                        val cd = p.headers["Content-Disposition"].orEmpty()
                        val bytes = p.body.readByteArray()
                        val name = Regex("(?<![a-z*])name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                        val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                        out[name] = Part(file, p.headers["Content-Type"], bytes)
                    }
                }
            }.onFailure { throw Fail(400, "Malformed multipart body") }
            return out
        }
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = JSON_TYPE, val headers: Map<String, String> = emptyMap())
    private fun ok(e: JsonElement) = Reply(200, e.toString().toByteArray())
    private fun ok(vararg pairs: Pair<String, Any?>) = ok(jsonOf(*pairs))

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val path = uri.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val req = Req(ex.requestMethod.uppercase(), path, query, ex.requestHeaders, ex.requestBody.readBytes())
            synchronized(lock) { route(req) }
        } catch (f: Fail) {
            Reply(f.code, jsonOf("message" to f.message).toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, jsonOf("message" to (e.message ?: e.javaClass.simpleName)).toString().toByteArray())
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Reply {
        val p = r.path
        fun at(m: String, vararg s: String) =
            r.method == m && p.size == s.size && s.indices.all { s[it] == "*" || s[it] == p[it] }
        return when {
            at("GET", "api", "health") -> ok("ok" to true, "time" to System.currentTimeMillis())
            at("GET", "captcha") -> captchaPage()
            at("GET", "models", "*") -> model(r, p[1])
            at("GET", "downloads", "*") ->
                if (p[1] == apkName()) Reply(200, apk, "application/vnd.android.package-archive")
                else throw Fail(404, "No such download")
            p.size >= 2 && p[0] == "api" && p[1] == "field" -> field(r, p.drop(2))
            else -> throw Fail(404, "Not found")
        }
    }

    private fun field(r: Req, q: List<String>): Reply {
        fun at(m: String, vararg s: String) =
            r.method == m && q.size == s.size && s.indices.all { s[it] == "*" || s[it] == q[it] }
        return when {
            at("POST", "auth", "login") -> login(r.obj())
            at("POST", "auth", "admin") -> adminLogin(r.obj())
            at("POST", "auth", "password") -> changePassword(auth(r), r.obj())
            at("POST", "auth", "check") -> ok("exists" to (userByPhone(phoneOf(r.obj().s("phone"))) != null))
            at("POST", "auth", "otp") -> sendOtp(r.obj())
            at("POST", "auth", "register") -> register(r.obj())
            at("POST", "auth", "reset-pin") -> resetPin(r.obj())
            at("GET", "me") -> ok("user" to sessionJson(auth(r)))
            at("GET", "admin", "users") -> admin(r).let {
                ok("users" to users.values.filter { u -> matches(u, r.query["q"]) }
                    .sortedBy { u -> u.name.lowercase() }.map(::adminJson))
            }
            at("PATCH", "admin", "users", "*") -> patchUser(admin(r), q[2], r.obj())
            at("POST", "admin", "users", "roles") -> bulkRoles(admin(r), r.obj())
            at("GET", "people") -> people(auth(r), r.query["q"])
            at("GET", "admin", "forms", "*", "delete-preview") -> admin(r).let { deletePreview(q[2]) }
            at("DELETE", "admin", "forms", "*") -> admin(r).let { deleteForm(q[2]) }
            at("GET", "admin", "sites.xlsx") -> admin(r).let { exportSites() }
            at("POST", "admin", "sites") -> admin(r).let { importSites(r) }
            at("GET", "geo", "reverse") -> auth(r).let { ok(reverse(r.query["lat"]?.toDoubleOrNull(), r.query["lng"]?.toDoubleOrNull())) }
            at("POST", "sync") -> sync(auth(r), r.obj())
            at("GET", "pull") -> auth(r).let { pull(r.query["since"]?.toLongOrNull() ?: 0L) }
            at("PUT", "media", "*") -> putMedia(auth(r), r, q[1])
            at("GET", "media", "*") -> auth(r).let {
                val m = media[q[1]] ?: throw Fail(404, "Photo not found")
                Reply(200, m.bytes, m.mime)
            }
            at("GET", "hierarchy") -> auth(r).let { hierarchy() }
            at("GET", "catalog") -> auth(r).let { catalog() }
            at("GET", "release") -> release.let {
                ok("versionCode" to it.versionCode, "versionName" to it.versionName,
                    "url" to "$url/downloads/${apkName()}", "notes" to it.notes)
            }
            at("POST", "ai", "extract") -> auth(r).let { extract(r) }
            else -> throw Fail(404, "No such endpoint: ${r.method} /api/field/${q.joinToString("/")}")
        }
    }

    private fun apkName() = "geoglyphs-field-${release.versionCode}.apk"

    // ───────── auth ─────────

    private fun issue(u: User): String = hex(24).also { tokens[it] = u.id }
    private fun auth(r: Req): User {
        val t = r.header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(401, "Sign in first")
        val u = tokens[t]?.let(users::get) ?: throw Fail(401, "Your session has ended. Sign in again")
        if (!u.active) throw Fail(403, "This account is disabled")
        return u
    }
    private fun admin(r: Req) = auth(r).also { if (!it.admin) throw Fail(403, "Only the Admin can do this") }

    private fun userJson(u: User, vararg extra: Pair<String, Any?>) = jsonOf(
        "id" to u.id, "name" to u.name, "phone" to u.phone, "fieldRole" to u.role, "fieldRoles" to u.roles,
        "designation" to u.designation, "admin" to u.admin, *extra,
    )
    private fun sessionJson(u: User) = userJson(u, "mustChangePassword" to u.mustChange)
    private fun adminJson(u: User) = userJson(u, "active" to u.active)

    private fun login(b: JsonObject): Reply {
        val u = userByPhone(phoneOf(b.s("phone")))
        if (u == null || u.secret != hash(u.id, b.s("pin").orEmpty())) throw Fail(401, "Wrong phone number or PIN")
        if (!u.active) throw Fail(403, "This account is disabled. Ask the Admin to enable it")
        return ok("token" to issue(u))
    }

    private fun adminLogin(b: JsonObject): Reply {
        val name = b.s("username")?.trim().orEmpty()
        val u = users.values.firstOrNull { it.username != null && it.username.equals(name, ignoreCase = true) }
        if (u == null || u.secret != hash(u.id, b.s("password").orEmpty())) throw Fail(401, "Wrong username or password")
        if (!u.active) throw Fail(403, "This account is disabled")
        return ok("token" to issue(u))
    }

    private fun changePassword(u: User, b: JsonObject): Reply {
        val cur = b.s("currentPassword").orEmpty()
        val next = b.s("newPassword").orEmpty()
        if (u.username == null) throw Fail(400, "This account signs in with a PIN, not a password")
        if (hash(u.id, cur) != u.secret) throw Fail(400, "The current password is wrong")
        if (next.length < 8 || next.none(Char::isLetter) || next.none(Char::isDigit)) {
            throw Fail(400, "The new password needs at least 8 characters, with a letter and a number")
        }
        if (next == cur) throw Fail(400, "Choose a password different from the current one")
        u.secret = hash(u.id, next)
        u.mustChange = false
        return ok("ok" to true)
    }

    private fun sendOtp(b: JsonObject): Reply {
        val phone = validPhone(b.s("phone"))
        if (b.s("recaptchaToken").isNullOrBlank()) throw Fail(400, "The captcha check failed. Please try again")
        val code = (rnd.nextInt(900_000) + 100_000).toString()
        otps[phone] = Otp(code, System.currentTimeMillis() + 10 * 60_000)
        return ok("sent" to true, "testOtp" to code)
    }

    private fun useOtp(phone: String, code: String?) {
        val o = otps[phone] ?: throw Fail(400, "Request a code first")
        if (System.currentTimeMillis() > o.expires) { otps.remove(phone); throw Fail(400, "The code has expired. Request a new one") }
        if (o.code != code?.trim()) {
            if (++o.tries >= 5) otps.remove(phone)
            throw Fail(400, "Wrong code")
        }
        otps.remove(phone)
    }

    private fun checkPin(pin: String?) =
        pin?.takeIf { Regex("\\d{4}").matches(it) } ?: throw Fail(400, "The PIN must be 4 digits")
    private fun register(b: JsonObject): Reply {
        val phone = validPhone(b.s("phone"))
        val name = b.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Enter your name")
        val pin = checkPin(b.s("pin"))
        if (userByPhone(phone) != null) throw Fail(409, "An account with this number already exists. Sign in instead")
        useOtp(phone, b.s("otp"))
        return ok("token" to issue(newUser(name, phone, listOf("CONTRIBUTOR"), pin)))
    }

    private fun resetPin(b: JsonObject): Reply {
        val phone = validPhone(b.s("phone"))
        val pin = checkPin(b.s("pin"))
        val u = userByPhone(phone) ?: throw Fail(404, "No account with this number")
        useOtp(phone, b.s("otp"))
        u.secret = hash(u.id, pin)
        tokens.values.removeAll { it == u.id }
        return ok("ok" to true)
    }

    // ───────── admin: people ─────────

    private fun matches(u: User, q: String?): Boolean {
        val s = q?.trim()?.lowercase().orEmpty()
        if (s.isEmpty()) return true
        val digits = s.filter(Char::isDigit)
        return u.name.lowercase().contains(s) || (digits.isNotEmpty() && digits == s && u.phone.contains(digits)) ||
            u.designation?.lowercase()?.contains(s) == true || u.username?.lowercase()?.contains(s) == true
    }

    private fun roleNames(e: JsonElement?, what: String): List<String> {
        val names = (e as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
            ?: throw Fail(400, "$what must be a list of role names")
        names.firstOrNull { n -> FieldRole.entries.none { it.name == n } }?.let { throw Fail(400, "Unknown role \"$it\"") }
        return names.distinct()
    }

    private fun patchUser(me: User, id: String, b: JsonObject): Reply {
        val u = users[id] ?: throw Fail(404, "No such user")
        if (!b.containsKey("fieldRoles") && !b.containsKey("active")) throw Fail(400, "Nothing to change")
        val roles = b["fieldRoles"]?.let { e ->
            roleNames(e, "fieldRoles").also {
                if (it.isEmpty()) throw Fail(400, "Choose at least one role")
                if ("CONTRIBUTOR" in it && it.size > 1) throw Fail(400, "Contributor cannot be combined with department roles")
            }
        }
        val active = b["active"]?.let { (it as? JsonPrimitive)?.booleanOrNull ?: throw Fail(400, "active must be true or false") }
        if (active == false && u.id == me.id) throw Fail(400, "You cannot disable your own account")
        roles?.let { u.roles = sortRoles(it) }
        active?.let { u.active = it; if (!it) tokens.values.removeAll { t -> t == u.id } }
        return ok("user" to adminJson(u))
    }

    private fun bulkRoles(me: User, b: JsonObject): Reply {
        val ids = (b["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.distinct()
            ?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Pick at least one person")
        val add = b["add"]?.let { roleNames(it, "add") }.orEmpty()
        val remove = b["remove"]?.let { roleNames(it, "remove") }.orEmpty()
        if (add.isEmpty() && remove.isEmpty()) throw Fail(400, "Choose the roles to add or remove")
        if ("CONTRIBUTOR" in add && add.size > 1) throw Fail(400, "Contributor cannot be combined with department roles")
        val changed = mutableListOf<User>()
        val skipped = mutableListOf<JsonObject>()
        for (id in ids) {
            val u = users[id]
            fun skip(why: String) { skipped += jsonOf("id" to id, "name" to (u?.name ?: id), "reason" to why) }
            if (u == null || u.admin) {
                skip(if (u == null) "No such user" else "Admin accounts are not changed here")
                continue
            }
            var next = u.roles
            if (add == listOf("CONTRIBUTOR")) next = add
            else if (add.isNotEmpty()) next = next.filter { it != "CONTRIBUTOR" } + add
            next = sortRoles(next - remove.toSet())
            when {
                next.isEmpty() -> skip("Removing these roles would leave no role")
                next == u.roles -> skip(if (add.isNotEmpty()) "Already has these roles" else "Has none of these roles")
                else -> { u.roles = next; changed += u }
            }
        }
        return ok("users" to changed.map(::adminJson), "updated" to changed.size, "skipped" to skipped)
    }

    private fun people(u: User, q: String?): Reply {
        if (!u.admin && FieldRole.of(u.role).rank < FieldRole.MANAGER.rank) {
            throw Fail(403, "Only managers, the director and the Admin can pick people")
        }
        val list = users.values.filter { it.active && it.username == null && matches(it, q) }.sortedBy { it.name.lowercase() }
        return ok("people" to list.map { jsonOf("id" to it.id, "name" to it.name, "fieldRole" to it.role, "designation" to it.designation) })
    }

    // ───────── admin: forms ─────────

    private fun subtree(id: String): List<Form> {
        val out = mutableListOf(forms[id] ?: throw Fail(404, "Form not found"))
        var i = 0
        while (i < out.size) out[i++].let { cur -> out += forms.values.filter { it.parentId == cur.id && it !in out } }
        return out
    }

    private fun deletePreview(id: String): Reply {
        val tree = subtree(id)
        val ids = tree.map { it.id }.toSet()
        val files = media.values.filter { it.formId in ids }
        return ok(
            "forms" to tree.map { jsonOf("id" to it.id, "type" to it.type, "code" to it.code, "title" to it.title) },
            "count" to tree.groupingBy { it.type }.eachCount(),
            "photos" to files.count { it.kind == "PHOTO" },
            "audio" to files.count { it.kind == "AUDIO" },
        )
    }

    private fun deleteForm(id: String): Reply {
        val ids = subtree(id).map { it.id }
        val set = ids.toSet()
        val now = tick()
        ids.forEach { forms.remove(it); removed[it] = now }
        media.values.removeAll { it.formId in set }
        comments.values.removeAll { it.formId in set }
        return ok("ids" to ids)
    }

    // ───────── sync ─────────

    private fun Form.dto() = jsonOf(
        "id" to id, "type" to type, "code" to code, "parentId" to parentId, "rootId" to rootId,
        "ownerId" to ownerId, "ownerName" to ownerName, "stage" to stage.name, "answers" to answers,
        "title" to title, "entryType" to entryType, "version" to version, "editGrants" to grants.toList(),
        "notes" to notes, "skeleton" to false, "fillStatus" to fillStatus, "mandatoryPct" to mandatoryPct,
        "allPct" to allPct, "lastNote" to lastNote, "createdAt" to createdAt, "updatedAt" to updatedAt,
        "media" to media.values.filter { it.formId == id }.map { jsonOf("id" to it.id, "kind" to it.kind, "mime" to it.mime) },
    )

    private fun Comment.dto() = jsonOf("id" to id, "formId" to formId, "author" to author, "role" to role, "text" to text, "at" to at)

    private fun sync(u: User, b: JsonObject): Reply {
        val me = u.actor()
        val inForms = b.objs("forms").filter { it.s("id") != null }.associateBy { it.s("id")!! }
        val inActions = b.objs("actions").filter { it.s("id") != null }
        val submitting = inActions.filter { it.s("action") == "SUBMIT" }.mapNotNull { it.s("formId") }.toSet()
        val formFails = LinkedHashMap<String, String?>()
        val actionOut = LinkedHashMap<String, JsonObject>()
        fun act(a: JsonObject) {
            val id = a.s("id")!!
            actionOut[id] = runCatching { applyAction(u, me, a); jsonOf("id" to id, "ok" to true) }
                .getOrElse { jsonOf("id" to id, "ok" to false, "message" to (it.message ?: "Refused")) }
        }
        inActions.filter { it.s("action") == "CLAIM" && it.s("formId")?.let(forms::containsKey) == true }.forEach(::act)

        val order = LinkedHashSet<String>()
        fun visit(id: String, depth: Int) {
            if (id in order || depth > 64) return
            inForms[id]?.s("parentId")?.takeIf { it in inForms }?.let { visit(it, depth + 1) }
            order += id
        }
        inForms.keys.forEach { visit(it, 0) }
        for (id in order) {
            formFails[id] = runCatching { saveForm(u, me, inForms.getValue(id), submitting, inForms); null }
                .getOrElse { it.message ?: "The server did not accept this form" }
        }

        inActions.filter { it.s("id")!! !in actionOut }.forEach(::act)
        val acked = b.objs("comments").mapNotNull { c ->
            val id = c.s("id") ?: return@mapNotNull null
            val fid = c.s("formId")
            val text = c.s("text")?.trim().orEmpty()
            if (id !in comments && fid != null && fid !in removed && text.isNotEmpty()) {
                comments[id] = Comment(id, fid, u.name, u.role, text, c.l("at") ?: System.currentTimeMillis(), tick())
            }
            jsonOf("id" to id)
        }
        val formOut = formFails.map { (id, fail) ->
            val f = forms[id]
            if (fail == null && f != null) {
                jsonOf("id" to id, "ok" to true, "code" to f.code, "version" to f.version, "stage" to f.stage.name)
            } else {
                jsonOf("id" to id, "ok" to false, "message" to (fail ?: "This form was deleted on the server"))
            }
        }
        return ok("forms" to formOut, "actions" to actionOut.values.toList(), "comments" to acked)
    }

    private fun rootOf(id: String, batch: Map<String, JsonObject>): String {
        var cur = id
        repeat(64) { cur = batch[cur]?.s("parentId") ?: forms[cur]?.parentId ?: return cur }
        return cur
    }

    private fun Form.fill(d: JsonObject) {
        (d["answers"] as? JsonObject)?.let { answers = it }
        d.s("title")?.let { title = it }
        d.s("entryType")?.let { entryType = it }
        (d["notes"] as? JsonArray)?.let { notes = it }
        d.s("fillStatus")?.let { fillStatus = it }
        d.i("mandatoryPct")?.let { mandatoryPct = it }
        d.i("allPct")?.let { allPct = it }
        d.l("updatedAt")?.let { updatedAt = it }
    }

    private fun saveForm(u: User, me: Actor, d: JsonObject, submitting: Set<String>, batch: Map<String, JsonObject>) {
        val id = d.s("id")!!
        if (id in removed) throw Fail(410, "This form was deleted on the server")
        val type = d.s("type") ?: throw Fail(400, "The form has no type")
        val old = forms[id]
        if (old == null) {
            val root = rootOf(id, batch)
            val generated = type != "PREFORM" && root != id && root in submitting &&
                (forms[root]?.type ?: batch[root]?.s("type")) == "PREFORM"
            if (!generated && !Access.canCreate(type, me.role, u.admin)) {
                throw Fail(403, "Your role cannot create a ${type.lowercase().replace('_', ' ')}")
            }
            val now = tick()
            val f = Form(id, type, d.s("code") ?: "NEW", d.s("parentId"), d.s("rootId"),
                u.id.takeUnless { generated }, u.name.takeUnless { generated }, d.l("createdAt") ?: now)
            f.fill(d)
            f.changed = now
            f.code = mint(f)
            forms[id] = f
        } else {
            if (old.type != type) throw Fail(409, "The form type cannot change")
            val base = d.i("baseVersion") ?: 0
            if (base < old.version) {
                throw Fail(409, "Changed on the server since your copy was made (server version ${old.version}, yours $base)")
            }
            if (!Access.canEdit(old.info(), me)) {
                throw Fail(403, "You cannot edit this form at the ${old.stage.name.lowercase()} stage")
            }
            old.fill(d); old.version++; old.changed = tick()
            if (old.parentId == null && old.type in ROOT_TYPES && !ROOT_CODE.matches(old.code)) recode(old, mint(old))
        }
    }

    private fun pad(level: String) = schema?.pad(level) ?: 2

    private fun mint(f: Form): String {
        fun taken(c: String) = forms.values.any { it.id != f.id && it.type == f.type && it.code == c }
        fun serial(prefix: String) = Codes.nextSerial(forms.values.filter { it.id != f.id }.map { it.code }, prefix)
        if (f.type == "PUBLIC_REPORT") return Codes.publicReport(f.id)
        val parent = f.parentId?.let(forms::get)
        if (parent == null) {
            if (f.type !in ROOT_TYPES || (ROOT_CODE.matches(f.code) && !taken(f.code))) return f.code
            val ab = (f.answers["abbreviation"] as? JsonPrimitive)?.contentOrNull?.trim()?.uppercase()
                ?.takeIf { ABBR.matches(it) } ?: return f.code
            return Codes.site(ab, serial(ab), pad("site"))
        }
        val p = parent.code
        fun keep(segment: String, next: () -> String) =
            Regex("$segment$").find(f.code)?.value?.let { p + it }?.takeUnless(::taken) ?: next()
        return when (f.type) {
            "SITE" -> p
            "LOCALITY" -> keep("L\\d+") { Codes.locality(p, serial(p + "L"), pad("locality")) }
            "ZONE" -> keep("Z\\d+") { Codes.zone(p, serial(p + "Z"), pad("zone")) }
            "ENTRY" -> (f.entryType ?: "X").let { t ->
                keep(Regex.escape(t) + "\\d+") { Codes.entry(p, t, serial(p + t), pad("entry")) }
            }
            "ETHNO" -> Codes.ethno(p)
            else -> f.code
        }
    }

    private fun recode(root: Form, code: String) {
        val old = root.code
        if (code == old) return
        root.code = code
        val now = tick()
        subtree(root.id).drop(1).filter { it.code.startsWith(old) }
            .forEach { it.code = code + it.code.removePrefix(old); it.version++; it.changed = now }
    }

    private fun applyAction(u: User, me: Actor, a: JsonObject) {
        val id = a.s("id")!!
        if (id in doneActions) return
        val fid = a.s("formId")
        val f = fid?.let(forms::get)
            ?: throw Fail(404, if (fid in removed) "This form was deleted on the server" else "The form is not on the server")
        val allowed = Access.actions(f.info(), me)
        val action = a.s("action").orEmpty()
        fun need(x: Action) {
            if (x !in allowed) throw Fail(403, "You cannot ${x.name.lowercase().replace('_', ' ')} this form at the ${f.stage.name.lowercase()} stage")
        }
        val note = a.s("note")?.trim()?.takeIf { it.isNotEmpty() }
        when (action) {
            "SUBMIT" -> { need(Action.SUBMIT); f.stage = Access.next(f.stage, f.type); f.lastNote = null }
            "FORWARD" -> { need(Action.FORWARD); f.stage = Access.next(f.stage, f.type); f.lastNote = null }
            "APPROVE" -> { need(Action.APPROVE); f.stage = Stage.APPROVED; f.lastNote = null }
            "SEND_BACK" -> {
                val to = Stage.entries.firstOrNull { it.name == a.s("target") } ?: throw Fail(400, "Unknown stage ${a.s("target")}")
                if (to !in Access.sendBackTargets(f.stage, me)) {
                    throw Fail(403, "This form cannot be sent back from ${f.stage.name.lowercase()} to ${to.name.lowercase()}")
                }
                f.stage = to; f.lastNote = note
            }
            "GRANT_EDIT" -> {
                need(Action.GRANT_EDIT)
                val who = a.s("target")?.let(users::get) ?: throw Fail(404, "No such person")
                f.grants += who.id
            }
            "CLAIM" -> if (f.ownerId != u.id) {
                if (!Access.canClaim(f.info(), me)) {
                    throw Fail(409, f.ownerName?.let { "Already claimed by $it" } ?: "You cannot claim this form")
                }
                f.ownerId = u.id; f.ownerName = u.name
            }
            "COMMENT" -> {
                if (!Access.canView(f.info(), me)) throw Fail(403, "You cannot comment on this form")
                note?.let { comments[id] = Comment(id, f.id, u.name, u.role, it, a.l("at") ?: System.currentTimeMillis(), tick()) }
            }
            else -> throw Fail(400, "Unknown action \"$action\"")
        }
        f.version++; f.changed = tick(); doneActions += id
    }

    private fun pull(since: Long): Reply {
        val now = maxOf(System.currentTimeMillis(), clock).also { clock = it }
        return ok(
            "forms" to forms.values.filter { it.changed > since }.sortedBy { it.changed }.map { it.dto() },
            "removed" to removed.filterValues { it > since }.keys.toList(),
            "comments" to comments.values.filter { it.changed > since }.map { it.dto() },
            "serverTime" to now,
        )
    }

    private fun putMedia(u: User, r: Req, id: String): Reply {
        val file = r.parts().let { parts -> parts["file"]?.let { it to parts["caption"]?.text() } }
            ?: throw Fail(400, "Attach the file as the 'file' part")
        val fid = r.query["formId"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "formId is required")
        val kind = (r.query["kind"] ?: "PHOTO").uppercase()
        if (kind != "PHOTO" && kind != "AUDIO") throw Fail(400, "kind must be PHOTO or AUDIO")
        if (fid in removed) return ok("id" to id, "ignored" to true)
        val (part, caption) = file
        val mime = part.type?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (kind == "PHOTO") "image/jpeg" else "audio/wav"
        media[id] = Media(id, fid, kind, mime, part.bytes, r.query["lat"]?.toDoubleOrNull(), r.query["lng"]?.toDoubleOrNull(), caption)
        forms[fid]?.changed = tick()
        return ok("id" to id, "size" to part.bytes.size, "by" to u.id)
    }

    // ───────── reference data ─────────

    private fun hierarchy(): Reply {
        val nodes = forms.values.filter { it.type in setOf("SITE", "LOCALITY", "ZONE") }.sortedBy { it.code }
            .map { jsonOf("id" to it.id, "type" to it.type, "code" to it.code, "title" to it.title, "parentId" to it.parentId) }
        val names = forms.values.filter { f ->
            f.type == "SITE" || (f.type == "PREFORM" && forms.values.none { it.parentId == f.id && it.type == "SITE" })
        }.mapNotNull { f ->
            (f.answers["siteName"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { jsonOf("id" to f.id, "code" to f.code, "name" to it) }
        }
        return ok("nodes" to nodes, "siteNames" to names)
    }

    private fun catalog() = ok(
        "updatedAt" to catalogAt,
        "sites" to json.encodeToJsonElement(ListSerializer(PreDocumentedSite.serializer()), sites),
    )

    private fun places(): List<Place> = sites.flatMap { s ->
        val own = if (s.village.isNotBlank() && s.lat != null && s.lng != null) {
            listOf(Place(s.state, s.district, s.taluka, s.village, s.lat!!, s.lng!!))
        } else emptyList()
        own + s.localities.mapNotNull { l ->
            if (l.village.isNullOrBlank() || l.lat == null || l.lng == null) null
            else Place(s.state, s.district, s.taluka, l.village, l.lat!!, l.lng!!)
        }
    }

    private fun reverse(lat: Double?, lng: Double?): JsonObject {
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            throw Fail(400, "lat and lng must be valid coordinates")
        }
        val village = places().map { it to PlaceFill.km(lat, lng, it.lat, it.lng) }.minByOrNull { it.second }
            ?.takeIf { it.second <= VILLAGE_KM }
        if (village != null) {
            val p = village.first
            return jsonOf("state" to p.state, "district" to p.district, "taluka" to p.taluka, "village" to p.village,
                "source" to "village", "distanceKm" to Math.round(village.second * 10) / 10.0)
        }
        val centre = geo?.talukaCentres.orEmpty().entries.filter { it.value.size == 2 }
            .map { it to PlaceFill.km(lat, lng, it.value[0], it.value[1]) }.minByOrNull { it.second }
            ?.takeIf { it.second <= TALUKA_KM } ?: return JsonObject(emptyMap())
        val k = centre.first.key.split("|")
        return jsonOf("state" to k.getOrNull(0), "district" to k.getOrNull(1), "taluka" to k.getOrNull(2),
            "source" to "nearest", "distanceKm" to Math.round(centre.second * 10) / 10.0)
    }

    private fun exportSites(): Reply {
        val out = ByteArrayOutputStream()
        XSSFWorkbook().use { wb ->
            val s = wb.createSheet("Sites")
            writeRow(s, 0, SITE_COLS)
            sites.forEachIndexed { i, x ->
                writeRow(s, i + 1, listOf(x.abbreviation, x.name, x.state, x.district, x.taluka, x.village, x.lat, x.lng,
                    x.siteCode, x.placeholder))
            }
            val l = wb.createSheet("Localities")
            writeRow(l, 0, LOC_COLS)
            var n = 1
            sites.forEach { x -> x.localities.forEach { c -> writeRow(l, n++, listOf(x.abbreviation, c.code, c.name, c.village, c.lat, c.lng)) } }
            wb.write(out)
        }
        return Reply(200, out.toByteArray(), XLSX, mapOf("Content-Disposition" to "attachment; filename=\"geoglyph-sites.xlsx\""))
    }

    private fun writeRow(s: Sheet, i: Int, values: List<Any?>) = s.createRow(i).let { row ->
        values.forEachIndexed { c, v ->
            if (v is Number) row.createCell(c).setCellValue(v.toDouble())
            else if (v is Boolean) row.createCell(c).setCellValue(v)
            else if (v != null) row.createCell(c).setCellValue(v.toString())
        }
    }

    private fun readTable(s: Sheet): List<Pair<Int, Map<String, String>>> {
        val fmt = DataFormatter(Locale.ROOT)
        val head = s.getRow(s.firstRowNum) ?: return emptyList()
        val cols = head.mapNotNull { c ->
            val k = fmt.formatCellValue(c).lowercase().filter(Char::isLetter)
            (ALIASES[k] ?: k).takeIf { it.isNotEmpty() }?.let { it to c.columnIndex }
        }.toMap()
        return (s.firstRowNum + 1..s.lastRowNum).mapNotNull { i ->
            val row = s.getRow(i) ?: return@mapNotNull null
            (i + 1) to cols.mapValues { (_, c) -> row.getCell(c)?.let { fmt.formatCellValue(it).trim() }.orEmpty() }
        }.filter { (_, v) -> v.values.any { it.isNotEmpty() } }
    }

    private fun coords(v: Map<String, String>): Pair<Double?, Double?>? {
        val la = v["lat"].orEmpty()
        val ln = v["lng"].orEmpty()
        if (la.isEmpty() && ln.isEmpty()) return null to null
        val lat = la.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
        val lng = ln.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
        return lat to lng
    }

    private fun importSites(r: Req): Reply {
        val file = r.parts()["file"] ?: throw Fail(400, "Attach the .xlsx file as the 'file' part")
        val wb = runCatching { XSSFWorkbook(ByteArrayInputStream(file.bytes)) }
            .getOrElse { throw Fail(400, "This is not a readable Excel (.xlsx) file") }
        val errors = mutableListOf<String>()
        val added = LinkedHashSet<String>()
        val updated = LinkedHashSet<String>()
        val next = sites.toMutableList()
        wb.use {
            val sheet = wb.getSheet("Sites") ?: wb.getSheetAt(0)
            val rows = readTable(sheet)
            if (rows.isNotEmpty() && (rows[0].second.keys.let { "name" !in it || "abbreviation" !in it })) {
                throw Fail(400, "The Sites sheet needs 'name' and 'abbreviation' columns")
            }
            val seen = HashMap<String, Int>()
            for ((n, v) in rows) {
                val name = v["name"].orEmpty()
                val ab = v["abbreviation"].orEmpty().uppercase()
                val ll = coords(v)
                val problem = when {
                    name.isEmpty() -> "name is missing"
                    ab.isEmpty() -> "abbreviation is missing"
                    !ABBR.matches(ab) -> "abbreviation \"$ab\" must be 1 to 6 letters"
                    ab in seen -> "abbreviation $ab repeats row ${seen[ab]}"
                    ll == null -> "lat and lng must both be numbers within range"
                    else -> null
                }
                if (problem != null) { errors += "row $n: $problem"; continue }
                seen[ab] = n
                val i = next.indexOfFirst { it.abbreviation.equals(ab, ignoreCase = true) }
                val base = if (i >= 0) next[i] else PreDocumentedSite(name = name, abbreviation = ab)
                val site = base.copy(
                    name = name, abbreviation = ab, state = v["state"].orEmpty().ifEmpty { "Maharashtra" },
                    district = v["district"].orEmpty(), taluka = v["taluka"].orEmpty(), village = v["village"].orEmpty(),
                    lat = ll!!.first, lng = ll.second, siteCode = v["sitecode"]?.takeIf { it.isNotEmpty() },
                    placeholder = v["placeholder"].orEmpty().lowercase() in setOf("true", "yes", "1", "y"),
                )
                if (i < 0) { next += site; added += ab } else if (next[i] != site) { next[i] = site; updated += ab }
            }
            wb.getSheet("Localities")?.let { ls ->
                val byAb = LinkedHashMap<String, MutableList<CatalogLocality>>()
                for ((n, v) in readTable(ls)) {
                    val ab = v["abbreviation"].orEmpty().uppercase()
                    val code = v["code"].orEmpty().uppercase()
                    val ll = coords(v)
                    val problem = when {
                        next.none { it.abbreviation == ab } -> "no site with abbreviation \"$ab\""
                        !Regex("L\\d+").matches(code) -> "code \"$code\" must look like L01"
                        v["name"].isNullOrEmpty() -> "name is missing"
                        byAb[ab]?.any { it.code == code } == true -> "locality $ab $code repeats"
                        ll == null -> "lat and lng must both be numbers within range"
                        else -> null
                    }
                    if (problem != null) { errors += "Localities row $n: $problem"; continue }
                    byAb.getOrPut(ab) { mutableListOf() } +=
                        CatalogLocality(code, v["name"]!!, v["village"]?.takeIf { it.isNotEmpty() }, ll!!.first, ll.second)
                }
                byAb.forEach { (ab, locs) ->
                    val i = next.indexOfFirst { it.abbreviation == ab }
                    if (next[i].localities != locs) {
                        next[i] = next[i].copy(localities = locs)
                        if (ab !in added) updated += ab
                    }
                }
            }
        }
        // As the app reads it, a rejected row means nothing was imported.
        if (errors.isNotEmpty()) return ok("added" to 0, "updated" to 0, "errors" to errors, "skipped" to errors)
        if (added.isNotEmpty() || updated.isNotEmpty()) {
            sites = next
            catalogAt = Instant.now().toString()
        }
        return ok("added" to added.size, "updated" to updated.size, "errors" to errors, "skipped" to errors)
    }

    // ───────── stand-ins for outside services ─────────

    /** Stand-in for the cloud AI service: no fields, and no transcript, as it hears no recording. */
    private fun extract(r: Req): Reply {
        r.parts()["formType"]?.text()?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "formType is required")
        return ok("fields" to JsonObject(emptyMap()))
    }

    private fun captchaPage(): Reply {
        val html = """<!doctype html><html><head><meta name="viewport" content="width=device-width"></head>
            |<body style="font-family:sans-serif;text-align:center;padding-top:40px">Checking you are human…
            |<script>setTimeout(function(){ if (window.Captcha) Captcha.done("${hex(16)}"); }, 300);</script>
            |</body></html>""".trimMargin()
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun model(r: Req, name: String): Reply {
        val b = files[name] ?: throw Fail(404, "No such model file")
        val size = b.size.toLong()
        val m = r.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, b, OCTET, mapOf("Accept-Ranges" to "bytes"))
        val (s, e) = m.destructured
        val start = s.toLongOrNull() ?: (size - (e.toLongOrNull() ?: 0L)).coerceAtLeast(0L)
        val end = if (s.isEmpty()) size - 1 else (e.toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        if (start >= size || start > end) return Reply(416, ByteArray(0), OCTET, mapOf("Content-Range" to "bytes */$size"))
        return Reply(206, b.copyOfRange(start.toInt(), end.toInt() + 1), OCTET,
            mapOf("Content-Range" to "bytes $start-$end/$size", "Accept-Ranges" to "bytes"))
    }

    companion object {
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val OCTET = "application/octet-stream"
        private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private const val VILLAGE_KM = 5.0
        private const val TALUKA_KM = 40.0
        private val ROOT_TYPES = setOf("PREFORM", "SITE")
        private val ROOT_CODE = Regex("[A-Z]+\\d+")
        private val ABBR = Regex("[A-Z]{1,6}")
        private val SITE_COLS = listOf("abbreviation", "name", "state", "district", "taluka", "village", "lat", "lng", "siteCode", "placeholder")
        private val LOC_COLS = listOf("abbreviation", "code", "name", "village", "lat", "lng")
        private val ALIASES = mapOf("sitename" to "name", "abbr" to "abbreviation", "latitude" to "lat",
            "longitude" to "lng", "lon" to "lng", "localitycode" to "code", "localityname" to "name")

        fun start(): FieldServer {
            System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val pool = Executors.newFixedThreadPool(8) { Thread(it, "field-server").apply { isDaemon = true } }
            val server = FieldServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }
}

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.objs(k: String) = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

fun main() {
    val server = FieldServer.start()
    println(server.url)
    System.out.flush()
    Thread.currentThread().join()
}
