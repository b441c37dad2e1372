// Stands in for the Supabase backend: the database tables and the PostgREST query engine over them.
package com.velnevo.video_analysis_tool.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Keeps each table as an in-memory list of JSON rows and answers PostgREST-style inserts, upserts,
 * updates and GET queries against them, raising PgError with PostgREST-like status and codes.
 * Insert, update and select each lock the Db. onInsert runs once for each newly added row, but not
 * when an upsert merges into an existing row.
 */
typealias Row = MutableMap<String, JsonElement>

/** An error as PostgREST sends it: HTTP status plus the Postgres code, message, details and hint. */
class PgError(val status: Int, val code: String, override val message: String, val details: String? = null) : Exception(message) {
    fun body() = JsonObject(mapOf("code" to JsonPrimitive(code), "details" to JsonPrimitive(details),
        "hint" to JsonNull, "message" to JsonPrimitive(message)))
}

fun raise(message: String): Nothing = throw PgError(400, "P0001", message)

private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")
fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP)
fun uuid(): String = UUID.randomUUID().toString()
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Collection<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}
fun Row.str(col: String): String? = (this[col] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * One table: [key] is its primary key, [unique] its other unique constraints, [defaults] fills the
 * columns an insert leaves out (serial or uuid ids, timestamps, flags).
 */
class Table(val name: String, val key: List<String>, val unique: List<List<String>> = emptyList(),
            val defaults: Map<String, () -> Any?> = emptyMap()) {
    val rows = mutableListOf<Row>()
    fun find(vararg pairs: Pair<String, Any?>): Row? = rows.firstOrNull { r -> pairs.all { (c, v) -> r.str(c) == v?.toString() } }
    fun all(vararg pairs: Pair<String, Any?>): List<Row> = rows.filter { r -> pairs.all { (c, v) -> r.str(c) == v?.toString() } }
}

class Db(private val onInsert: (String, Row) -> Unit) {
    private var serial = 0L
    private fun nextId(): () -> Any = { synchronized(this) { ++serial } }
    private val created = mapOf<String, () -> Any?>("created_at" to ::now)
    val tables = listOf(
        Table("users", listOf("user_id"), defaults = mapOf("updated_at" to ::now)),
        Table("connection_codes", listOf("user_id"), listOf(listOf("code"))),
        Table("videos", listOf("id"), listOf(listOf("uuid")), mapOf("id" to nextId(), "uuid" to ::uuid, "deleted" to { false },
            "thumbnail_uploaded" to { false }) + created),
        Table("shared_videos", listOf("id"), listOf(listOf("video_id", "shared_with_user_id")), mapOf("id" to nextId()) + created),
        Table("athletes", listOf("id"), defaults = mapOf("id" to ::uuid, "deleted" to { false })),
        Table("account_link_requests", listOf("id"), defaults = mapOf("id" to ::uuid, "status" to { "PENDING" }) + created),
        Table("notifications", listOf("id"), defaults = mapOf("id" to ::uuid, "timestamp" to ::now, "read" to { false })),
        Table("messages", listOf("id"), defaults = mapOf("id" to ::uuid, "deleted" to { false }, "edited_at" to { null }) + created),
        Table("conversations", listOf("id"), defaults = mapOf("id" to ::uuid, "updated_at" to ::now) + created),
        Table("conversation_participants", listOf("conversation_id", "user_id"),
            defaults = mapOf("joined_at" to ::now, "muted" to { false }, "last_read_at" to { null })),
        Table("teams", listOf("id"), listOf(listOf("join_code")), mapOf("id" to ::uuid) + created),
        Table("team_members", listOf("team_id", "user_id"), defaults = mapOf("joined_at" to ::now, "role" to { "MEMBER" })),
        Table("team_join_requests", listOf("id"), defaults = mapOf("id" to ::uuid, "status" to { "PENDING" }) + created),
        Table("team_invites", listOf("token"), defaults = mapOf("token" to ::uuid, "status" to { "VALID" }) + created),
        Table("blocks", listOf("blocker_id", "blocked_id"), defaults = created),
        Table("reports", listOf("id"), defaults = mapOf("id" to ::uuid) + created),
        Table("device_tokens", listOf("token"), defaults = mapOf("updated_at" to ::now)),
        Table("activation_claims", listOf("user_id", "definition_version"), defaults = created),
    ).associateBy { it.name }

    /** Embeds PostgREST resolves through foreign keys: (parent, child) -> (parent column, child column, one row). */
    private val relations = mapOf(("users" to "connection_codes") to Triple("user_id", "user_id", true))

    operator fun get(name: String): Table = tables[name] ?: throw PgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")

    /** Inserts [values] into [table]; with [upsert] a row whose [onConflict] columns match is merged instead. */
    fun insert(table: String, values: Map<String, JsonElement?>, upsert: Boolean = false, onConflict: List<String>? = null): Row = synchronized(this) {
        val t = this[table]
        val row: Row = LinkedHashMap()
        values.forEach { (k, v) -> row[k] = v ?: JsonNull }
        t.defaults.forEach { (k, f) -> if (k !in row) row[k] = js(f()) }
        val conflictKey = onConflict ?: t.key
        val existing = if (upsert) t.rows.firstOrNull { r -> conflictKey.all { r.str(it) == row.str(it) } } else null
        if (existing != null) return existing.also { update(table, it, values.mapValues { v -> v.value ?: JsonNull }) }
        // A row with a null primary-key column passes this check and is stored, whereas Postgres
        // rejects a null in a primary key. Columns no table defines are also stored as given,
        // where PostgREST answers with an error.
        checkUnique(t, row, null)
        t.rows += row
        onInsert(table, row)
        row
    }

    fun update(table: String, row: Row, values: Map<String, JsonElement>) = synchronized(this) {
        checkUnique(this[table], LinkedHashMap(row).apply { putAll(values) }, row)
        row.putAll(values)
    }

    private fun checkUnique(t: Table, candidate: Row, self: Row?) {
        for (cols in listOf(t.key) + t.unique) {
            if (cols.any { candidate.str(it) == null }) continue
            t.rows.firstOrNull { it !== self && cols.all { c -> it.str(c) == candidate.str(c) } }?.let {
                throw PgError(409, "23505", "duplicate key value violates unique constraint \"${t.name}_${if (cols == t.key) "pkey" else cols.joinToString("_") + "_key"}\"",
                    "Key (${cols.joinToString(", ")})=(${cols.joinToString(", ") { c -> candidate.str(c)!! }}) already exists.")
            }
        }
    }

    // ---- PostgREST query side ----

    class Query(val table: String, params: Map<String, List<String>>) {
        val filters = params.filterKeys { it !in RESERVED }.flatMap { (k, vs) -> vs.map { k to it } }
        val select = params["select"]?.firstOrNull() ?: "*"
        val order = params["order"]?.firstOrNull()
        val limit = params["limit"]?.firstOrNull()?.toInt()
        val offset = params["offset"]?.firstOrNull()?.toInt() ?: 0
        val columns = params["columns"]?.firstOrNull()?.split(",")?.map { it.trim().trim('"') }
        val onConflict = params["on_conflict"]?.firstOrNull()?.split(",")?.map { it.trim() }
        companion object { val RESERVED = setOf("select", "order", "limit", "offset", "columns", "on_conflict") }
    }

    fun matching(q: Query): List<Row> = this[q.table].rows.filter { row -> q.filters.all { (col, f) -> test(row, col, f) } }

    /** Rows for a GET: filtered, ordered, paged; returns the page and the total before paging. */
    fun select(q: Query): Pair<List<JsonObject>, Int> = synchronized(this) {
        var rows = matching(q)
        // Only asc or desc is read from each order term. The nullsfirst and nullslast modifiers
        // that PostgREST accepts are ignored, so nulls always sort last ascending and first
        // descending.
        q.order?.split(",")?.reversed()?.forEach { spec ->
            val parts = spec.split(".")
            val cmp = Comparator<Row> { a, b -> compareValues(a[parts[0]], b[parts[0]]) }
            rows = rows.sortedWith(if ("desc" in parts) cmp.reversed() else cmp)
        }
        val total = rows.size
        val page = rows.drop(q.offset).let { if (q.limit != null) it.take(q.limit) else it }
        page.map { project(q.table, it, q.select) } to total
    }

    /** Applies a select list (`*`, columns, `alias:column`, `relation(columns)` embeds) to one row. */
    fun project(table: String, row: Row, select: String): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        // A ::type cast is dropped and the stored value is returned unconverted, unlike PostgREST,
        // which applies the cast.
        for (item in splitTop(select.replace(" ", ""))) {
            val alias = item.substringBefore(":", "").takeIf { ":" in item.substringBefore("(") }
            val body = if (alias != null) item.substringAfter(":") else item
            if ("(" in body) {
                val rel = body.substringBefore("(").substringBefore("!")
                val inner = body.substringAfter("(").removeSuffix(")")
                val (pc, cc, one) = relations[table to rel] ?: throw PgError(400, "PGRST200", "Could not find a relationship between '$table' and '$rel' in the schema cache")
                val found = this[rel].rows.filter { it.str(cc) == row.str(pc) }.map { project(rel, it, inner) }
                out[alias ?: rel] = if (one) found.firstOrNull() ?: JsonNull else JsonArray(found)
            } else if (body == "*") out.putAll(row)
            else out[alias ?: body.substringBefore("::")] = value(row, body.substringBefore("::")) ?: JsonNull
        }
        return JsonObject(out)
    }

    private fun splitTop(s: String): List<String> {
        val parts = mutableListOf<String>(); var depth = 0; var start = 0
        s.forEachIndexed { i, c ->
            when (c) { '(' -> depth++; ')' -> depth--; ',' -> if (depth == 0) { parts += s.substring(start, i); start = i + 1 } }
        }
        parts += s.substring(start)
        return parts.filter { it.isNotEmpty() }
    }

    private fun value(row: Row, col: String): JsonElement? {
        if ("->" !in col) return row[col]
        // ->> yields the same JSON element as ->, while PostgREST returns the ->> result as text.
        val path = col.split(Regex("->>?"))
        var cur: JsonElement? = row[path[0]]
        for (key in path.drop(1)) {
            if (cur is JsonPrimitive && cur.isString) cur = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(cur.content) }.getOrNull()
            cur = (cur as? JsonObject)?.get(key)
        }
        return cur
    }

    private fun test(row: Row, col: String, filter: String): Boolean {
        if (filter.startsWith("not.")) return !test(row, col, filter.removePrefix("not."))
        val op = filter.substringBefore(".")
        val arg = filter.substringAfter(".")
        val v = value(row, col)
        val isNull = v == null || v is JsonNull
        // Only is, in, like, ilike and the six comparisons are handled. Other PostgREST operators
        // such as cs or fts throw PGRST100, or simply match nothing when the column is null. An
        // or= or and= logic filter is taken as a column name. In like patterns _ is literal,
        // unlike Postgres, where it matches any one character.
        return when (op) {
            "is" -> when (arg) { "null" -> isNull; "true" -> (v as? JsonPrimitive)?.booleanOrNull == true
                "false" -> (v as? JsonPrimitive)?.booleanOrNull == false; else -> false }
            "in" -> !isNull && splitList(arg).any { compare(v!!, it) == 0 }
            "like", "ilike" -> !isNull && Regex(Regex.escape(arg).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"),
                if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet()).matches(text(v!!))
            else -> !isNull && compare(v!!, arg).let { c ->
                when (op) { "eq" -> c == 0; "neq" -> c != 0; "gt" -> c > 0; "gte" -> c >= 0; "lt" -> c < 0; "lte" -> c <= 0
                    else -> throw PgError(400, "PGRST100", "failed to parse filter ($filter)") }
            }
        }
    }

    private fun splitList(arg: String): List<String> =
        Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]+)").findAll(arg.removePrefix("(").removeSuffix(")"))
            .map { m -> m.groups[1]?.value?.replace("\\\"", "\"") ?: m.groups[2]!!.value.trim() }.toList()

    private fun text(v: JsonElement) = if (v is JsonPrimitive) v.content else v.toString()

    /** Compares a stored value with a filter argument the way Postgres would for the column's type. */
    private fun compare(v: JsonElement, arg: String): Int {
        val p = v as? JsonPrimitive ?: return text(v).compareTo(arg)
        if (!p.isString) {
            p.booleanOrNull?.let { return it.toString().compareTo(arg.lowercase()) }
            p.doubleOrNull?.let { d -> arg.toDoubleOrNull()?.let { return d.compareTo(it) } }
        }
        val a = instant(p.content); val b = instant(arg)
        return if (a != null && b != null) a.compareTo(b) else p.content.compareTo(arg)
    }

    private fun compareValues(a: JsonElement?, b: JsonElement?): Int = when {
        a == null || a is JsonNull -> if (b == null || b is JsonNull) 0 else 1
        b == null || b is JsonNull -> -1
        else -> compare(a, text(b))
    }

    private fun instant(s: String) = if (s.length >= 19 && s[4] == '-' && s[10] == 'T')
        runCatching { OffsetDateTime.parse(s.replace(" ", "+")).toInstant() }.getOrNull() else null
}
