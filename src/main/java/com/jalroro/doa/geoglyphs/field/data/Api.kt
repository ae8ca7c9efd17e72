package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Client for the Field API: OkHttp, a bearer token read from [Session], and
 * suspending calls.
 */
class Api(
    private val session: Session,
    val base: String = "https://field-api.example",
) {
    /**
     * A call fails with an IOException after 15 s without a connection, or after 90 s with no data
     * read or written.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val json = FormsFile.json

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(base + path)
        // With no token, no Authorization header is sent, which is how the sign-in calls go out.
        session.token?.let { b.header("Authorization", "Bearer $it") }
        b.header("X-Client", "geoglyphs-field-android/1.0.20")
        return b
    }

    /**
     * execute() blocks, so it runs on the IO dispatcher. Every caller closes the Response with
     * use.
     */
    private suspend fun call(r: Request): Response = withContext(Dispatchers.IO) { http.newCall(r).execute() }

    private fun bodyJson(res: Response): JsonElement {
        // The body can be read only once, so both the error path and the success path work from
        // this one string.
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            // If "message" is a JSON string, its content is used; any other JSON value is used as
            // JSON text. A body that is not JSON, or has no "message", falls back to the generic
            // text.
            val msg = runCatching { json.parseToJsonElement(text).jsonObject["message"]?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() } }.getOrNull()
            throw ApiException(res.code, msg ?: "Server answered ${res.code}")
        }
        // A successful empty or whitespace body becomes {}, so callers that take .jsonObject do
        // not throw on it.
        if (text.isBlank()) return JsonObject(emptyMap())
        return json.parseToJsonElement(text)
    }

    /** Whether the server's health endpoint answers successfully. */
    suspend fun reachable(): Boolean = runCatching {
        // This is built without req(), so it sends no token and no X-Client header. Any exception,
        // such as no network, counts as unreachable.
        call(Request.Builder().url("$base/api/health").build()).use { it.isSuccessful }
    }.getOrDefault(false)

    /** A JSON request body, built the way every JSON call here builds it. */
    private fun jsonBody(vararg fields: Pair<String, Any?>): RequestBody =
        jsonOf(*fields).toString().toRequestBody(jsonType)

    /** POST JSON to [path] and read the object response in one step — both the
     *  auth calls and the admin actions take this exact shape. */
    private suspend fun postJson(path: String, vararg fields: Pair<String, Any?>): JsonObject =
        call(req(path).post(jsonBody(*fields)).build()).use { bodyJson(it).jsonObject }

    /** Stores a fresh session from an auth response and returns it with its user. */
    private suspend fun startSession(o: JsonObject): Pair<String, SessionUser> {
        val tok = str(o, "token") ?: throw ApiException(500, "Sign-in did not return a session")
        // The token has to be stored before me() runs, because req() reads session.token to build
        // the Authorization header for that call.
        session.token = tok
        return tok to me()
    }

    // ───────── Auth ─────────

    suspend fun login(phone: String, pin: String): Pair<String, SessionUser> =
        startSession(postJson("/api/field/auth/login", "phone" to phone, "pin" to pin))

    suspend fun adminLogin(username: String, password: String): Pair<String, SessionUser> =
        startSession(postJson("/api/field/auth/admin", "username" to username, "password" to password))

    suspend fun changePassword(current: String, newPassword: String) {
        postJson("/api/field/auth/password", "currentPassword" to current, "newPassword" to newPassword)
    }

    suspend fun phoneExists(phone: String): Boolean {
        val o = postJson("/api/field/auth/check", "phone" to phone)
        // The check compares content, so both JSON true and the string "true" count. A missing key
        // counts as false.
        return (o["exists"] as? JsonPrimitive)?.contentOrNull == "true"
    }

    /**
     * Returns "testOtp" only when the server includes it in its answer; otherwise it returns null.
     */
    suspend fun sendOtp(phone: String, recaptchaToken: String?): String? =
        str(postJson("/api/field/auth/otp", "phone" to phone, "recaptchaToken" to recaptchaToken), "testOtp")

    suspend fun register(phone: String, otp: String, pin: String, name: String): Pair<String, SessionUser> =
        startSession(
            postJson(
                "/api/field/auth/register",
                "phone" to phone, "otp" to otp, "pin" to pin, "name" to name,
            ),
        )

    suspend fun resetPin(phone: String, otp: String, pin: String) {
        postJson("/api/field/auth/reset-pin", "phone" to phone, "otp" to otp, "pin" to pin)
    }

    suspend fun me(): SessionUser {
        val res = call(req("/api/field/me").get().build())
        // A body without "user" throws a NullPointerException here.
        return res.use { json.decodeFromJsonElement(SessionUser.serializer(), bodyJson(it).jsonObject["user"]!!) }
    }

    /** The newest release; a url relative to the server is made absolute. */
    suspend fun latestRelease(): AppRelease {
        val res = call(req("/api/field/release").get().build())
        val rel = res.use { json.decodeFromJsonElement(AppRelease.serializer(), bodyJson(it)) }
        return rel.copy(url = base.toHttpUrl().resolve(rel.url)?.toString() ?: rel.url)
    }

    // ───────── Admin ─────────

    suspend fun adminUsers(q: String): List<AdminUser> {
        // URLEncoder uses form encoding, so "a b&c" goes out as "a+b%26c".
        val res = call(req("/api/field/admin/users?q=${java.net.URLEncoder.encode(q, "UTF-8")}").get().build())
        return res.use { json.decodeFromJsonElement(ListSerializer(AdminUser.serializer()), bodyJson(it).jsonObject["users"]!!) }
    }

    /**
     * Patch one account. Only the fields you pass are sent.
     */
    suspend fun setUser(id: String, fieldRoles: List<String>? = null, active: Boolean? = null): AdminUser {
        // Only the arguments that are not null become fields, so passing neither sends a body with
        // no fields.
        val body = jsonBody(
            *listOfNotNull(
                fieldRoles?.let { "fieldRoles" to it },
                active?.let { "active" to it },
            ).toTypedArray(),
        )
        val res = call(req("/api/field/admin/users/$id").patch(body).build())
        return res.use { json.decodeFromJsonElement(AdminUser.serializer(), bodyJson(it).jsonObject["user"]!!) }
    }

    /** Add/remove field roles on many accounts at once; empty lists are sent as null. */
    suspend fun bulkRoles(ids: List<String>, add: List<String> = emptyList(), remove: List<String> = emptyList()): BulkRolesResult {
        val o = postJson(
            "/api/field/admin/users/roles",
            "ids" to ids,
            "add" to add.ifEmpty { null },
            "remove" to remove.ifEmpty { null },
        )
        // The whole response object is decoded here, not a nested key.
        return json.decodeFromJsonElement(BulkRolesResult.serializer(), o)
    }

    suspend fun people(q: String): List<Person> {
        val res = call(req("/api/field/people?q=${java.net.URLEncoder.encode(q, "UTF-8")}").get().build())
        return res.use { json.decodeFromJsonElement(ListSerializer(Person.serializer()), bodyJson(it).jsonObject["people"]!!) }
    }

    /**
     * Preview of what [deleteForm] would remove for this form.
     */
    suspend fun deletePreview(id: String): DeletePreview {
        val res = call(req("/api/field/admin/forms/$id/delete-preview").get().build())
        return res.use { json.decodeFromJsonElement(DeletePreview.serializer(), bodyJson(it)) }
    }

    /** Removes the form. Returns the ids the server reports as deleted. */
    suspend fun deleteForm(id: String): List<String> {
        val res = call(req("/api/field/admin/forms/$id").delete().build())
        return res.use { bodyJson(it).jsonObject["ids"]!!.jsonArray.map { el -> el.jsonPrimitive.content } }
    }

    /**
     * Streams the site register as an .xlsx straight into [into] and returns the
     * number of bytes copied. A non-2xx answer goes through [bodyJson], which
     * throws it like any other request.
     */
    suspend fun exportSites(into: java.io.OutputStream) = withContext(Dispatchers.IO) {
        // This call skips call() because the block already runs on Dispatchers.IO. On a non-2xx
        // answer, bodyJson reads the error body and throws, so the copy below runs only after
        // success.
        val res = http.newCall(req("/api/field/admin/sites.xlsx").get().build()).execute()
        res.use {
            if (!it.isSuccessful) bodyJson(it) // throws ApiException with the server's message
            // copyTo returns a Long, and that value is what use and withContext pass back as the
            // byte count.
            it.body!!.byteStream().use { s -> s.copyTo(into) }
        }
    }

    /**
     * Uploads an .xlsx of sites and returns the server's JSON answer.
     */
    suspend fun importSites(bytes: ByteArray): JsonObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", "sites.xlsx",
                bytes.toRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaType()),
            )
            .build()
        return call(req("/api/field/admin/sites").post(body).build()).use { bodyJson(it).jsonObject }
    }

    /**
     * Reverse-geocodes a coordinate through the server.
     */
    suspend fun reverseGeo(lat: Double, lng: Double): JsonObject =
        call(req("/api/field/geo/reverse?lat=$lat&lng=$lng").get().build())
            .use { bodyJson(it).jsonObject }

    // ───────── Sync ─────────

    suspend fun hierarchy(): String {
        val res = call(req("/api/field/hierarchy").get().build())
        // The answer is returned as JSON text, so a blank body comes back as "{}".
        return res.use { bodyJson(it).toString() }
    }

    suspend fun catalog(): String {
        val res = call(req("/api/field/catalog").get().build())
        return res.use { bodyJson(it).toString() }
    }

    suspend fun sync(payload: JsonObject): JsonObject {
        val body = payload.toString().toRequestBody(jsonType)
        val res = call(req("/api/field/sync").post(body).build())
        return res.use { bodyJson(it).jsonObject }
    }

    suspend fun pull(since: Long): JsonObject {
        val res = call(req("/api/field/pull?since=$since").get().build())
        return res.use { bodyJson(it).jsonObject }
    }

    /**
     * PUTs one photo's bytes to `/media/:id`, with its form, kind and, when known,
     * its position in the query.
     */
    suspend fun uploadMedia(m: MediaItem) {
        val file = File(m.path)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(m.mime.toMediaType()))
            .apply { m.caption?.let { addFormDataPart("caption", it) } }
            .build()
        // The coordinates are added only when lat is known.
        val q = "formId=${m.formId}&kind=${m.kind}" +
            (if (m.lat == null) "" else "&lat=${m.lat}&lng=${m.lng}")
        val res = call(req("/api/field/media/${m.id}?$q").put(body).build())
        // The answer is parsed only so that a non-2xx status throws; its content is not used.
        res.use { bodyJson(it) }
    }

    /**
     * Streams a photo's stored bytes to [into]. Files are not JSON, so they never
     * go through [bodyJson].
     */
    suspend fun downloadMedia(id: String, into: File) = withContext(Dispatchers.IO) {
        http.newCall(req("/api/field/media/$id").get().build()).execute().use { res ->
            if (!res.isSuccessful) throw ApiException(res.code, "Could not fetch photo")
            // The parent directory must exist before outputStream() opens the file.
            into.parentFile?.mkdirs()
            res.body!!.byteStream().use { s -> into.outputStream().use { o -> s.copyTo(o) } }
        }
    }

    /**
     * Sends dictated text, and audio when there is some, to the server's
     * extraction endpoint and returns its JSON answer.
     */
    suspend fun aiExtract(formType: String, text: String, audio: File?, lang: String): JsonObject {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("formType", formType)
            .addFormDataPart("text", text)
            .addFormDataPart("lang", lang)
        // The audio part is optional and is always labelled audio/wav.
        if (audio != null) b.addFormDataPart("file", audio.name, audio.asRequestBody("audio/wav".toMediaType()))
        val res = call(req("/api/field/ai/extract").post(b.build()).build())
        return res.use { bodyJson(it).jsonObject }
    }

    companion object {
        /**
         * ApiException is checked first, so the server's message takes precedence over the
         * connection text.
         */
        fun message(e: Throwable): String = when (e) {
            is ApiException -> e.message ?: "Server error"
            is java.io.IOException -> "No connection to the server"
            else -> e.message ?: e.javaClass.simpleName
        }

        /**
         * Returns null when the key is missing, when it holds JSON null, or when it holds an
         * object or array.
         */
        fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
    }
}
