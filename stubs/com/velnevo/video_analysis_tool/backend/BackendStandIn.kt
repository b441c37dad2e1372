// Stands in for the Supabase backend: auth, PostgREST, RPC, storage, resumable upload and realtime on 127.0.0.1,
// and for the form host that takes the app's feedback form.
package com.velnevo.video_analysis_tool.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.ApplicationReceivePipeline
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * An in-process Supabase stand-in with its data in memory. [start] it on a port and point the client at
 * `http://127.0.0.1:<port>`. Sessions are HS256 tokens signed with a key made at start; mails the
 * backend would send (sign-in and recovery codes) land in [lastCode].
 */
object BackendStandIn {
    private var server: EmbeddedServer<*, *>? = null
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var baseUrl = ""
    lateinit var db: Db
        private set

    private class AuthUser(val id: String, var email: String, var passwordHash: String?, val createdAt: String,
                           var metadata: JsonObject = JsonObject(emptyMap()), var provider: String = "email")
    private val authUsers = ConcurrentHashMap<String, AuthUser>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>() // token -> (user id, session id)
    private val liveSessions = ConcurrentHashMap.newKeySet<String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val buckets = listOf("videos", "video-thumbnails", "annotations", "profile-pictures", "thumbnails")
    private class StoredObject(val id: String, val bytes: ByteArray, val contentType: String, val created: String)
    private val objects = ConcurrentHashMap<String, StoredObject>() // "bucket/path"
    private class TusUpload(val bucket: String, val path: String, val length: Long, val contentType: String, val upsert: Boolean) {
        val data = java.io.ByteArrayOutputStream()
    }
    private val tusUploads = ConcurrentHashMap<String, TusUpload>()
    private class Socket(val out: SendChannel<Frame>, val joins: MutableMap<String, Pair<String?, List<JsonObject>>> = ConcurrentHashMap())
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    /** The feedback form's stored responses, each as its fields, in the order they came. */
    val formResponses: MutableList<Map<String, String>> = java.util.concurrent.CopyOnWriteArrayList()

    /** The anon key: any caller without a session sends this as apikey and bearer. */
    val anonKey: String by lazy { sign(mapOf("role" to "anon", "iss" to "supabase-demo", "exp" to 4102444800L)) }

    @Synchronized
    fun start(port: Int): String {
        stop()
        db = Db(::published)
        authUsers.clear(); refreshTokens.clear(); liveSessions.clear(); codes.clear(); objects.clear(); tusUploads.clear(); formResponses.clear()
        baseUrl = "http://127.0.0.1:$port"
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            // ktor-server-cio 3.1.2 answers `Expect: 100-continue` (sent by the TUS client) with a status line but no
            // blank line after it, so the client waits 5 s before it sends the body; end the interim response here.
            intercept(ApplicationCallPipeline.Setup) {
                val headers = call.request.headers
                if (headers["Expect"].equals("100-continue", true) && (headers["Content-Length"] != null || headers["Transfer-Encoding"] != null)) {
                    val response = call.response
                    call.request.pipeline.intercept(ApplicationReceivePipeline.Before) {
                        val out = response.javaClass.getDeclaredField("output").apply { isAccessible = true }.get(response) as ByteWriteChannel
                        out.writeStringUtf8("\r\n")
                        out.flush()
                    }
                }
            }
            routing {
                webSocket("/realtime/v1/websocket") { realtime(Socket(outgoing), this.incoming) }
                route("{path...}") { handle { dispatch(call) } }
            }
        }.start(wait = false)
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0, 500)
        server = null
        sockets.clear()
    }

    /** The last code mailed to [email] (magic link, sign-up or recovery), as the mail would carry it. */
    fun lastCode(email: String): String? = codes[email.lowercase()]

    /**
     * An ID token for provider google as the sign-in stand-in hands it out: signed by this backend under
     * Google's issuer, so `grant_type=id_token` accepts it and no other.
     */
    fun googleIdToken(email: String, name: String? = null): String = sign(mapOf("iss" to "https://accounts.google.com",
        "sub" to sha(email.lowercase()).take(21), "email" to email, "name" to name, "exp" to millis() / 1000 + 3600))

    private fun millis() = System.currentTimeMillis()

    // ---- tokens ----

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(data.toByteArray()) }
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun sign(claims: Map<String, Any?>): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        // Clients read the payload with a plain base64 decoder, so pad the JSON until no url-safe character is needed.
        var json = js(claims).toString()
        while (b64(json.toByteArray()).any { it == '-' || it == '_' }) json = json.dropLast(1) + " }"
        val body = "$head.${b64(json.toByteArray())}"
        return "$body.${b64(hmac(body))}"
    }

    private fun verify(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3 || !MessageDigest.isEqual(b64(hmac("${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray())) return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        return claims.takeIf { (it["exp"]?.jsonPrimitive?.longOrNull ?: 0) * 1000 > millis() }
    }

    /** The user id the request's bearer token carries; null for the anon key. Bad or expired tokens are refused. */
    private fun caller(bearer: String?): String? {
        // Only the Authorization header is read here, and no apikey header is checked on any
        // route, whereas Supabase's gateway refuses a request that carries no apikey.
        val token = bearer?.removePrefix("Bearer ")?.trim() ?: return null
        // Any bearer that is not three dot-separated parts passes as the anon key here; Supabase
        // refuses a bearer that is not a valid JWT.
        if (token.count { it == '.' } != 2) return null // a plain anon key
        val claims = verify(token) ?: throw HttpError(401, "invalid JWT", "bad_jwt")
        if (claims["role"]?.jsonPrimitive?.content != "authenticated") return null
        // Every route that calls this checks that the session is still live, so a token stops
        // working everywhere once its session logs out; Supabase's REST API checks only the
        // signature and expiry, and accepts the token until it expires.
        if (claims["session_id"]?.jsonPrimitive?.content !in liveSessions) throw HttpError(403, "Session from session_id claim in JWT does not exist", "session_not_found")
        return claims["sub"]!!.jsonPrimitive.content
    }

    private class HttpError(val status: Int, override val message: String, val code: String) : Exception(message)

    // ---- HTTP ----

    private suspend fun dispatch(call: ApplicationCall) {
        val path = call.request.path()
        try {
            when {
                path.startsWith("/auth/v1/") -> auth(call, path.removePrefix("/auth/v1/"))
                path.startsWith("/rest/v1/rpc/") -> rpc(call, path.removePrefix("/rest/v1/rpc/"))
                path.startsWith("/rest/v1/") -> rest(call, path.removePrefix("/rest/v1/"))
                path.startsWith("/storage/v1/upload/resumable") -> tus(call, path.removePrefix("/storage/v1/upload/resumable").removePrefix("/"))
                path.startsWith("/storage/v1/") -> storage(call, path.removePrefix("/storage/v1/"))
                path.startsWith("/forms/") -> form(call)
                else -> call.respondText("", status = HttpStatusCode.NotFound)
            }
        } catch (e: PgError) {
            call.respondText(e.body().toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
        } catch (e: HttpError) {
            val body = when {
                path.startsWith("/storage/v1/upload") -> return call.respondText(e.message, status = HttpStatusCode.fromValue(e.status))
                path.startsWith("/storage/") -> js(mapOf("statusCode" to e.status, "error" to e.code, "message" to e.message))
                path.startsWith("/auth/") -> js(mapOf("code" to e.status, "error_code" to e.code, "msg" to e.message))
                else -> PgError(e.status, "PGRST301", e.message).body()
            }
            call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(if (path.startsWith("/storage/")) 400 else e.status))
        } catch (e: Exception) {
            e.printStackTrace()
            call.respondText(PgError(500, "XX000", e.toString()).body().toString(), ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

    private suspend fun json(call: ApplicationCall): JsonElement =
        call.receive<ByteArray>().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) } ?: JsonObject(emptyMap())

    private suspend fun respond(call: ApplicationCall, body: JsonElement?, status: Int = 200) =
        if (body == null) call.respondText("", status = HttpStatusCode.fromValue(status))
        else call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    // ---- forms ----

    /** A form host: a POST of form-urlencoded fields is stored as one response and answered with a confirmation page. */
    private suspend fun form(call: ApplicationCall) {
        if (call.request.httpMethod != HttpMethod.Post) return call.respondText("", status = HttpStatusCode.MethodNotAllowed)
        formResponses += call.receive<ByteArray>().decodeToString().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        call.respondText("<html><body>Your response has been recorded.</body></html>", ContentType.Text.Html)
    }

    // ---- auth ----

    private fun userInfo(u: AuthUser) = js(mapOf("id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to u.createdAt, "created_at" to u.createdAt, "updated_at" to u.createdAt,
        "app_metadata" to mapOf("provider" to u.provider, "providers" to listOf(u.provider)), "user_metadata" to u.metadata))

    private fun session(u: AuthUser, sessionId: String = uuid()): JsonElement {
        liveSessions += sessionId
        val refresh = b64(ByteArray(24).also { SecureRandom().nextBytes(it) })
        refreshTokens[refresh] = u.id to sessionId
        val access = sign(mapOf("sub" to u.id, "email" to u.email, "role" to "authenticated", "aud" to "authenticated",
            "session_id" to sessionId, "iat" to millis() / 1000, "exp" to millis() / 1000 + 3600))
        return js(mapOf("access_token" to access, "token_type" to "bearer", "expires_in" to 3600, "expires_at" to millis() / 1000 + 3600,
            "refresh_token" to refresh, "user" to userInfo(u)))
    }

    /**
     * Codes here never expire; Supabase's expire after a configured time.
     */
    private fun mail(email: String): String = (100000 + SecureRandom().nextInt(900000)).toString().also { codes[email.lowercase()] = it }

    private fun byEmail(email: String?) = authUsers.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun newUser(email: String, password: String?, provider: String = "email", data: JsonElement? = null) =
        AuthUser(uuid(), email.lowercase(), password?.let { sha(it) }, now(),
            (data as? JsonObject) ?: JsonObject(emptyMap()), provider).also { authUsers[it.id] = it }

    private suspend fun auth(call: ApplicationCall, path: String) {
        val grant = call.request.queryParameters["grant_type"]
        val method = call.request.httpMethod
        if (method == HttpMethod.Get && path == "user") {
            val u = authUsers[caller(call.request.headers["Authorization"]) ?: throw HttpError(401, "no session", "no_authorization")]!!
            return respond(call, userInfo(u))
        }
        val body = json(call).let { it as? JsonObject ?: JsonObject(emptyMap()) }
        fun s(k: String) = (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        when {
            // New users are stored already confirmed, and signup answers with a session at once,
            // which Supabase does only when email confirmation is turned off.
            path == "signup" -> {
                val email = s("email") ?: throw HttpError(422, "To signup, please provide your email", "validation_failed")
                val password = s("password") ?: throw HttpError(422, "Signup requires a valid password", "validation_failed")
                if (password.length < 6) throw HttpError(422, "Password should be at least 6 characters.", "weak_password")
                if (byEmail(email) != null) throw HttpError(422, "User already registered", "user_already_exists")
                respond(call, session(newUser(email, password, data = body["data"])))
            }
            path == "token" && grant == "password" -> {
                val u = byEmail(s("email"))
                if (u?.passwordHash == null || u.passwordHash != sha(s("password") ?: "")) throw HttpError(400, "Invalid login credentials", "invalid_credentials")
                respond(call, session(u))
            }
            path == "token" && grant == "refresh_token" -> {
                // A refresh token works once and is removed at once; Supabase lets a token that
                // was just used be reused for a few seconds.
                val (userId, sessionId) = refreshTokens.remove(s("refresh_token") ?: "")?.takeIf { it.second in liveSessions }
                    ?: throw HttpError(400, "Invalid Refresh Token: Refresh Token Not Found", "refresh_token_not_found")
                respond(call, session(authUsers[userId]!!, sessionId))
            }
            path == "token" && grant == "id_token" -> {
                if (s("provider") != "google") throw HttpError(400, "Custom OIDC provider \"${s("provider")}\" not allowed", "bad_oauth_callback")
                val claims = verify(s("id_token") ?: "")?.takeIf { it["iss"]?.jsonPrimitive?.content == "https://accounts.google.com" }
                    ?: throw HttpError(400, "Bad ID token", "bad_jwt")
                val email = claims["email"]!!.jsonPrimitive.content
                val u = byEmail(email) ?: newUser(email, null, "google", js(mapOf("full_name" to claims["name"], "email" to email)))
                respond(call, session(u))
            }
            path == "otp" -> {
                val email = s("email") ?: throw HttpError(422, "Only an email address or phone number should be provided", "validation_failed")
                if (byEmail(email) == null) {
                    if (s("create_user") == "false") throw HttpError(422, "Signups not allowed for otp", "otp_disabled")
                    newUser(email, null, data = body["data"])
                }
                mail(email)
                respond(call, JsonObject(emptyMap()))
            }
            path == "recover" -> { s("email")?.let { if (byEmail(it) != null) mail(it) }; respond(call, JsonObject(emptyMap())) }
            path == "verify" -> {
                val email = s("email")
                val u = byEmail(email)
                // The request's type field is never read, so a mailed code signs in whichever flow
                // sent it; Supabase checks the code against the type.
                if (u == null || s("token") == null || codes[email!!.lowercase()] != s("token")) throw HttpError(403, "Token has expired or is invalid", "otp_expired")
                codes.remove(email.lowercase())
                respond(call, session(u))
            }
            path == "user" && method == HttpMethod.Put -> {
                val u = authUsers[caller(call.request.headers["Authorization"]) ?: throw HttpError(401, "no session", "no_authorization")]!!
                s("password")?.let {
                    if (it.length < 6) throw HttpError(422, "Password should be at least 6 characters.", "weak_password")
                    if (u.passwordHash == sha(it)) throw HttpError(422, "New password should be different from the old password.", "same_password")
                    u.passwordHash = sha(it)
                }
                // The new address applies at once, with no confirmation mail, unlike Supabase's
                // default email change.
                s("email")?.let { u.email = it.lowercase() }
                (body["data"] as? JsonObject)?.let { u.metadata = JsonObject(u.metadata + it) }
                respond(call, userInfo(u))
            }
            path == "logout" -> {
                val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: ""
                val sessionId = verify(token)?.get("session_id")?.jsonPrimitive?.content ?: throw HttpError(401, "invalid JWT", "bad_jwt")
                // Only the calling session ends; Supabase's logout without a scope parameter ends
                // every session of the user.
                liveSessions -= sessionId
                refreshTokens.values.removeIf { it.second == sessionId }
                respond(call, null, 204)
            }
            else -> throw HttpError(404, "Not found", "not_found")
        }
    }

    // ---- PostgREST ----

    private suspend fun rest(call: ApplicationCall, table: String) {
        val uid = caller(call.request.headers["Authorization"])
        val q = Db.Query(table, call.request.queryParameters.entries().associate { it.key to it.value })
        val prefer = call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(",") }.map { it.trim() }
        val single = call.request.headers["Accept"]?.contains("vnd.pgrst.object") == true
        val method = call.request.httpMethod
        // Any write is refused without a signed-in caller, whatever the table; Supabase leaves
        // this to the table's row-level security policies.
        if (method != HttpMethod.Get && uid == null) throw PgError(401, "42501", "permission denied for table $table")
        val rows: List<JsonObject>
        var status = 200
        when (method) {
            HttpMethod.Get -> {
                val (page, total) = db.select(q)
                if ("count=exact" in prefer) call.response.header("Content-Range",
                    if (page.isEmpty()) "*/$total" else "${q.offset}-${q.offset + page.size - 1}/$total")
                rows = page
            }
            HttpMethod.Post -> {
                val body = json(call)
                val items = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                val upsert = prefer.any { it.startsWith("resolution=merge-duplicates") }
                rows = synchronized(db) { items.map { item ->
                    val values = if (q.columns != null) q.columns.associateWith { item[it] } else item
                    db.project(table, db.insert(table, values, upsert, q.onConflict), q.select)
                } }
                status = 201
            }
            HttpMethod.Patch -> {
                val values = json(call).jsonObject
                rows = synchronized(db) { db.matching(q).map { db.update(table, it, values); db.project(table, it, q.select) } }
            }
            HttpMethod.Delete -> rows = synchronized(db) { db.matching(q).also { db[table].rows.removeAll(it.toSet()) }.map { db.project(table, it, q.select) } }
            else -> throw PgError(405, "PGRST117", "Unsupported HTTP method")
        }
        when {
            method != HttpMethod.Get && "return=representation" !in prefer -> respond(call, null, if (status == 201) 201 else 204)
            single && rows.size != 1 -> throw PgError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned",
                "The result contains ${rows.size} rows")
            single -> respond(call, rows[0], status)
            else -> respond(call, JsonArray(rows), status)
        }
    }

    private suspend fun rpc(call: ApplicationCall, name: String) {
        val uid = caller(call.request.headers["Authorization"])
        val params = json(call) as? JsonObject ?: JsonObject(emptyMap())
        val fn = Rpcs.functions[name] ?: throw PgError(404, "PGRST202", "Could not find the function public.$name in the schema cache")
        val result = synchronized(db) { Rpcs(db, uid, params).fn() }
        respond(call, result ?: JsonNull)
    }

    // ---- storage ----

    private fun bucketOf(bucket: String) = bucket.takeIf { it in buckets } ?: throw HttpError(404, "Bucket not found", "Bucket not found")

    private fun store(bucket: String, path: String, bytes: ByteArray, type: String, upsert: Boolean, mustExist: Boolean = false): StoredObject {
        val key = "${bucketOf(bucket)}/$path"
        val old = objects[key]
        if (old != null && !upsert && !mustExist) throw HttpError(409, "The resource already exists", "Duplicate")
        if (old == null && mustExist) throw HttpError(404, "Object not found", "not_found")
        return StoredObject(old?.id ?: uuid(), bytes, type, old?.created ?: now()).also { objects[key] = it }
    }

    private suspend fun storage(call: ApplicationCall, path: String) {
        val method = call.request.httpMethod
        val parts = path.removePrefix("object/").split("/")
        val uid = caller(call.request.headers["Authorization"])
        fun needUser() = uid ?: throw HttpError(403, "new row violates row-level security policy", "Unauthorized")
        when {
            // Objects under public are served from any known bucket here, while Supabase serves
            // that path only for buckets marked public.
            method == HttpMethod.Get && parts[0] in setOf("public", "authenticated") -> {
                if (parts[0] == "authenticated") needUser()
                val obj = objects["${bucketOf(parts[1])}/${parts.drop(2).joinToString("/")}"] ?: throw HttpError(404, "Object not found", "not_found")
                call.respondBytes(obj.bytes, ContentType.parse(obj.contentType))
            }
            method == HttpMethod.Post && parts[0] == "list" -> {
                val prefix = (json(call).jsonObject["prefix"] as? JsonPrimitive)?.content.orEmpty().trimEnd('/')
                val start = "${bucketOf(parts[1])}/${if (prefix.isEmpty()) "" else "$prefix/"}"
                // Only objects directly under the prefix are listed; Supabase also lists each
                // subfolder, as an entry with a null id.
                respond(call, JsonArray(objects.filterKeys { it.startsWith(start) && '/' !in it.removePrefix(start) }.map { (k, o) ->
                    js(mapOf("name" to k.removePrefix(start), "id" to o.id, "created_at" to o.created, "updated_at" to o.created,
                        "metadata" to mapOf("size" to o.bytes.size, "mimetype" to o.contentType)))
                }))
            }
            method == HttpMethod.Delete && parts.size == 1 -> {
                needUser()
                val prefixes = json(call).jsonObject["prefixes"]!!.jsonArray.map { it.jsonPrimitive.content }
                val removed = prefixes.filter { objects.remove("${bucketOf(parts[0])}/$it") != null }
                respond(call, JsonArray(removed.map { js(mapOf("name" to it, "bucket_id" to parts[0])) }))
            }
            method == HttpMethod.Post || method == HttpMethod.Put -> {
                needUser()
                val objectPath = parts.drop(1).joinToString("/")
                val obj = store(parts[0], objectPath, call.receive<ByteArray>(), call.request.headers["Content-Type"] ?: "application/octet-stream",
                    call.request.headers["x-upsert"] == "true", mustExist = method == HttpMethod.Put)
                respond(call, js(mapOf("Key" to "${parts[0]}/$objectPath", "Id" to obj.id)))
            }
            else -> throw HttpError(404, "Not found", "not_found")
        }
    }

    // ---- resumable (TUS 1.0.0) upload ----

    private suspend fun tus(call: ApplicationCall, id: String) {
        val method = call.request.headers["X-HTTP-Method-Override"]?.let { HttpMethod.parse(it) } ?: call.request.httpMethod
        call.response.header("Tus-Resumable", "1.0.0")
        caller(call.request.headers["Authorization"]) ?: throw HttpError(403, "new row violates row-level security policy", "Unauthorized")
        if (id.isEmpty() && method == HttpMethod.Post) {
            val meta = call.request.headers["Upload-Metadata"].orEmpty().split(",").filter { it.isNotBlank() }.associate {
                it.trim().substringBefore(" ") to String(Base64.getDecoder().decode(it.trim().substringAfter(" ", "")))
            }
            val bucket = bucketOf(meta["bucketName"] ?: throw HttpError(400, "bucketName missing", "invalid"))
            val path = meta["objectName"] ?: throw HttpError(400, "objectName missing", "invalid")
            val upsert = call.request.headers["x-upsert"] == "true"
            if (!upsert && objects.containsKey("$bucket/$path")) throw HttpError(409, "The resource already exists", "Duplicate")
            val upload = TusUpload(bucket, path, call.request.headers["Upload-Length"]!!.toLong(), meta["contentType"] ?: "application/octet-stream", upsert)
            val newId = b64(uuid().toByteArray())
            tusUploads[newId] = upload
            call.response.header("Location", "$baseUrl/storage/v1/upload/resumable/$newId")
            return call.respondText("", status = HttpStatusCode.Created)
        }
        val upload = tusUploads[id] ?: throw HttpError(404, "Upload not found", "not_found")
        when (method) {
            HttpMethod.Head -> {
                call.response.header("Upload-Offset", upload.data.size().toString())
                call.response.header("Upload-Length", upload.length.toString())
                call.response.header("Cache-Control", "no-store")
                call.respondText("", status = HttpStatusCode.OK)
            }
            HttpMethod.Patch -> {
                val offset = call.request.headers["Upload-Offset"]?.toLongOrNull()
                if (offset != upload.data.size().toLong()) throw HttpError(409, "Upload-Offset conflict", "conflict")
                val chunk = call.receive<ByteArray>()
                synchronized(upload) { upload.data.write(chunk) }
                if (chunk.isNotEmpty() && upload.data.size().toLong() >= upload.length) {
                    store(upload.bucket, upload.path, upload.data.toByteArray(), upload.contentType, upload.upsert)
                }
                call.response.header("Upload-Offset", upload.data.size().toString())
                call.respondText("", status = HttpStatusCode.NoContent)
            }
            else -> throw HttpError(405, "Method not allowed", "invalid")
        }
    }

    // ---- realtime (Phoenix channels, vsn 1.0.0) ----

    private suspend fun realtime(socket: Socket, incoming: kotlinx.coroutines.channels.ReceiveChannel<Frame>) {
        sockets += socket
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val msg = Json.parseToJsonElement(frame.readText()).jsonObject
                val topic = msg["topic"]!!.jsonPrimitive.content
                val ref = msg["ref"]
                val payload = msg["payload"]?.jsonObject ?: JsonObject(emptyMap())
                fun token() = payload["access_token"]?.jsonPrimitive?.content
                val response: Any? = when (msg["event"]!!.jsonPrimitive.content) {
                    "phx_join" -> {
                        // An invalid token joins like a missing one, with an ok reply and no user,
                        // so no changes reach this channel; Supabase's realtime server refuses a
                        // join whose token is invalid.
                        val uid = runCatching { caller(token()) }.getOrNull()
                        val changes = (payload["config"]?.jsonObject?.get("postgres_changes") as? JsonArray).orEmpty().mapIndexed { i, c ->
                            JsonObject(c.jsonObject + ("id" to JsonPrimitive(topic.hashCode().toLong() * 100 + i)))
                        }
                        socket.joins[topic] = uid to changes
                        mapOf("postgres_changes" to changes)
                    }
                    "access_token" -> { socket.joins[topic]?.let { socket.joins[topic] = runCatching { caller(token()) }.getOrNull() to it.second }; null }
                    "phx_leave" -> { socket.joins.remove(topic); emptyMap<String, Any>() }
                    else -> emptyMap<String, Any>() // heartbeat
                }
                if (response != null) socket.out.send(Frame.Text(js(mapOf("topic" to topic, "event" to "phx_reply",
                    "payload" to mapOf("status" to "ok", "response" to response), "ref" to ref)).toString()))
            }
        } finally {
            sockets -= socket
        }
    }

    /** Sends an insert to every joined channel that listens on its table and whose user may read the row. */
    private fun published(table: String, row: Row) {
        val record = JsonObject(row.toMap())
        for (socket in sockets) for ((topic, join) in socket.joins) {
            val (uid, changes) = join
            if (uid == null || !Rpcs(db, uid, JsonObject(emptyMap())).canRead(table, row)) continue
            // Only inserts are sent here, always typed INSERT, so a listener for UPDATE or DELETE
            // alone gets nothing, unlike Supabase, which also streams updates and deletes.
            val ids = changes.filter { c -> c["table"]?.jsonPrimitive?.content == table && c["event"]?.jsonPrimitive?.content in setOf("INSERT", "*") }
                .map { it["id"]!! }
            if (ids.isEmpty()) continue
            val payload = mapOf("ids" to ids, "data" to mapOf("schema" to "public", "table" to table, "type" to "INSERT",
                "commit_timestamp" to java.time.Instant.now().toString(), "record" to record, "errors" to null,
                "columns" to record.keys.map { mapOf("name" to it, "type" to "text") }))
            socket.out.trySend(Frame.Text(js(mapOf("topic" to topic, "event" to "postgres_changes", "payload" to payload, "ref" to null)).toString()))
        }
    }
}
