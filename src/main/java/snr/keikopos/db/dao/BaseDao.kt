/*
 * Turns serializable entity classes into JDBC rows. Table derives the column names, the SQL text
 * and the type conversions from a serializer descriptor, passing through a JSON object in both
 * directions. BaseDao runs parameterised SQL on the shared connection, locking on it, and counts
 * writes so that watch flows re-query. A subclass declares its Tables, then calls select,
 * upsertOne or exec. Every successful exec or upsert bumps the counter, even if no row changed.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.*
import snr.keikopos.db.KeikoDatabase
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Maps a @Serializable entity to a table: columns = the entity's field names.
 * Booleans are stored as 0/1, a ByteArray as a BLOB; a NULL or missing column leaves a non-null
 * field at its default.
 */
class Table<T>(
    val name: String,
    val serializer: KSerializer<T>,
    val key: List<String> = listOf("id"),
    /** Key is an INTEGER PRIMARY KEY AUTOINCREMENT: a 0 value is written as NULL so SQLite assigns it. */
    val autoId: Boolean = false,
) {
    private val desc = serializer.descriptor
    /**
     * Serial names in declaration order. The table needs a column for each one, because upsertSql
     * lists them all.
     */
    val columns: List<String> = (0 until desc.elementsCount).map { desc.getElementName(it) }
    private val kinds: List<SerialKind> = (0 until desc.elementsCount).map { desc.getElementDescriptor(it).kind }
    private val nullable: List<Boolean> = (0 until desc.elementsCount).map { desc.getElementDescriptor(it).isNullable }
    /**
     * A field is stored as a BLOB when it is a list of bytes, i.e. a ByteArray.
     */
    private val blob: List<Boolean> = (0 until desc.elementsCount).map { i ->
        desc.getElementDescriptor(i).let { it.kind == StructureKind.LIST && it.getElementDescriptor(0).kind == PrimitiveKind.BYTE }
    }

    /**
     * For fields a, b, c this reads "INSERT OR REPLACE INTO t (a, b, c) VALUES (?, ?, ?)". A
     * conflicting row is deleted and the new one inserted, so every column is rewritten.
     */
    val upsertSql = "INSERT OR REPLACE INTO $name (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"
    /**
     * Uses the same column list, but a conflicting row is skipped and the existing one kept.
     */
    val insertIgnoreSql = "INSERT OR IGNORE INTO $name (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"

    fun read(rs: ResultSet): T {
        val meta = rs.metaData
        // Labels are matched case-insensitively. A label that appears twice, as a join can
        // produce, maps to its last position.
        val labels = (1..meta.columnCount).associateBy { meta.getColumnLabel(it).lowercase() }
        val obj = buildJsonObject {
            columns.forEachIndexed { i, col ->
                val idx = labels[col.lowercase()] ?: return@forEachIndexed
                val raw = rs.getObject(idx)
                if (raw == null) {
                    // A NULL is written only for nullable fields. For non-null fields it is
                    // skipped, so they fall back to their default; a field with no default then
                    // fails to decode.
                    if (nullable[i]) put(col, JsonNull)
                    return@forEachIndexed
                }
                put(col, if (blob[i]) JsonArray((raw as ByteArray).map { JsonPrimitive(it) }) else toJson(raw, kinds[i]))
            }
        }
        // With ignoreUnknownKeys and coerceInputValues, values that do not fit are handled by the
        // serializer rather than failing here.
        return json.decodeFromJsonElement(serializer, obj)
    }

    /**
     * Encodes the entity and converts each field back to a JDBC value, in column order, so the
     * list lines up with the placeholders of upsertSql.
     */
    fun values(entity: T): List<Any?> {
        val obj = json.encodeToJsonElement(serializer, entity).jsonObject
        return columns.mapIndexed { i, col ->
            val v = if (blob[i]) (obj[col] as? JsonArray)?.map { it.jsonPrimitive.int.toByte() }?.toByteArray()
            else fromJson(obj[col], kinds[i])
            // Example: on an autoId table keyed by id, an entity with id = 0 binds NULL, and
            // SQLite assigns the next rowid.
            if (autoId && col == key.first() && (v == 0L || v == "")) null else v
        }
    }

    /**
     * Converts by the field's kind. Booleans come from a nonzero number or the text "1" or "true".
     * Whole numbers are truncated from a number or numeric text, so "12.7" for an Int gives 12 and
     * text that is not a number gives 0. Decimals are converted the same way. Any other kind is
     * kept as text.
     */
    private fun toJson(raw: Any, kind: SerialKind): JsonElement = when (kind) {
        PrimitiveKind.BOOLEAN -> JsonPrimitive(
            when (raw) {
                is Number -> raw.toLong() != 0L
                else -> raw.toString().let { it == "1" || it.equals("true", true) }
            }
        )
        PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE ->
            JsonPrimitive((raw as? Number)?.toLong() ?: raw.toString().toDoubleOrNull()?.toLong() ?: 0L)
        PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT ->
            JsonPrimitive((raw as? Number)?.toDouble() ?: raw.toString().toDoubleOrNull() ?: 0.0)
        else -> JsonPrimitive(raw.toString())
    }

    private fun fromJson(e: JsonElement?, kind: SerialKind): Any? {
        if (e == null || e is JsonNull) return null
        // A nested object or array is stored as its JSON text.
        val p = e as? JsonPrimitive ?: return e.toString()
        return when (kind) {
            PrimitiveKind.BOOLEAN -> if (p.boolean) 1 else 0
            PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE -> p.long
            PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> p.double
            else -> p.content
        }
    }

    companion object {
        /**
         * encodeDefaults and explicitNulls make every field appear in the encoded object, so
         * values() finds a value, or JsonNull, for each column.
         */
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true; explicitNulls = true }
    }
}

/**
 * Base of the JDBC DAOs: parameterised queries, and a version counter so a `Flow`
 * re-emits after each write through this DAO.
 */
abstract class BaseDao(protected val db: KeikoDatabase) {
    protected val conn: Connection get() = db.connection
    /**
     * Belongs to this DAO instance: writes through other DAOs, or raw SQL on the connection, do
     * not bump it.
     */
    private val version = MutableStateFlow(0L)

    /** Marks a write: every Flow of this DAO emits again. */
    protected fun changed() {
        // StateFlow keeps only the latest value, so several quick writes may cause just one
        // re-query.
        version.value = version.value + 1
    }

    /** Emits [query] now and after each write through this DAO (queries run on Dispatchers.IO). */
    protected fun <T> watch(query: () -> T): Flow<T> = version.map { query() }.flowOn(Dispatchers.IO)

    /**
     * JDBC parameters are 1-based. Booleans are bound as 0/1 and enums by name, the same forms
     * Table writes.
     */
    protected fun bind(st: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, a ->
            when (a) {
                null -> st.setObject(i + 1, null)
                is Boolean -> st.setInt(i + 1, if (a) 1 else 0)
                is Enum<*> -> st.setString(i + 1, a.name)
                else -> st.setObject(i + 1, a)
            }
        }
    }

    /**
     * Holds the connection lock while the statement and result set are open, so it cannot
     * interleave with another thread's transaction. All rows are collected before returning.
     */
    protected fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> = synchronized(conn) {
        conn.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeQuery().use { rs ->
                val out = ArrayList<T>()
                while (rs.next()) out.add(map(rs))
                out
            }
        }
    }

    /**
     * Still reads every matching row, then keeps the first.
     */
    protected fun <T> queryOne(sql: String, vararg args: Any?, map: (ResultSet) -> T): T? =
        query(sql, *args, map = map).firstOrNull()

    /**
     * Returns 0 when there is no row. A SQL NULL, such as a SUM over no rows, also reads as 0
     * through getLong.
     */
    protected fun queryLong(sql: String, vararg args: Any?): Long =
        queryOne(sql, *args) { it.getLong(1) } ?: 0L

    protected fun queryDouble(sql: String, vararg args: Any?): Double =
        queryOne(sql, *args) { it.getDouble(1) } ?: 0.0

    /** Runs a write and marks the DAO changed. */
    protected fun exec(sql: String, vararg args: Any?): Int = synchronized(conn) {
        // changed() runs after the lock is released, even when zero rows were affected. If
        // executeUpdate throws, it does not run.
        conn.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeUpdate()
        }
    }.also { changed() }

    /**
     * The where text is appended after the table name as is, so it may be just an ORDER BY. For
     * example, select(t, "WHERE kode = ?", k) runs "SELECT * FROM barang WHERE kode = ?".
     */
    protected fun <T> select(table: Table<T>, where: String = "", vararg args: Any?): List<T> =
        query("SELECT * FROM ${table.name}" + (if (where.isBlank()) "" else " $where"), *args) { table.read(it) }

    protected fun <T> selectOne(table: Table<T>, where: String, vararg args: Any?): T? =
        select(table, where, *args).firstOrNull()

    /** INSERT OR REPLACE of each entity. Returns the rowid of the last one. */
    protected fun <T> upsertAll(table: Table<T>, entities: Collection<T>): Long {
        // An empty collection returns 0 with no transaction and no change mark.
        if (entities.isEmpty()) return 0L
        var last = 0L
        // The whole batch is one transaction, so a failing row undoes the earlier rows of this
        // call. Inside an outer transaction it joins that one instead.
        db.transaction {
            synchronized(conn) {
                conn.prepareStatement(table.upsertSql).use { st ->
                    for (e in entities) {
                        // The prepared statement is reused, rebinding every placeholder for each
                        // entity.
                        bind(st, table.values(e).toTypedArray())
                        st.executeUpdate()
                    }
                }
                // Read on the same connection, under the same lock, right after the loop, so the
                // result is the rowid written by the final entity.
                last = conn.createStatement().use { s -> s.executeQuery("SELECT last_insert_rowid()").use { if (it.next()) it.getLong(1) else 0L } }
            }
        }
        // Reached only when the batch did not throw.
        changed()
        return last
    }

    protected fun <T> upsertOne(table: Table<T>, entity: T): Long = upsertAll(table, listOf(entity))
}
