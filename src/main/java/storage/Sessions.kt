/*
 * Reads localSession rows page by page, binds label lists to query parameters, and writes the
 * matching placeholders.
 */
package storage

import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.useReaderConnection
import androidx.sqlite.SQLiteStatement

/** A row of the localSession table. */
data class LocalSession(val timestamp: Long, val labelName: String, val isWork: Boolean)

class SessionDao(val database: SessionDatabase)

object QueryUtil {
    /** Writes [count] comma-separated "?" placeholders. */
    fun appendPlaceholders(count: Int, builder: StringBuilder) {
        // Example: count 3 appends "?,?,?", and count 0 appends nothing.
        repeat(count) { builder.append(if (it == 0) "?" else ",?") }
    }
}

/** Binds the [labels] as text to the first [size] parameters. */
class LabelsBinder(private val size: Int, private val labels: List<String>) : (SQLiteStatement) -> Unit {
    override fun invoke(statement: SQLiteStatement) {
        // SQLite parameters are 1-based, hence i + 1; labels must hold at least size items.
        for (i in 0 until size) statement.bindText(i + 1, labels[i])
    }
}

/** Pages through the sessions that [query] selects. */
class LocalSessionsSource(query: RoomRawQuery, val dao: SessionDao, database: SessionDatabase, tables: Array<String>) :
    LimitOffsetPagingSource<LocalSession>(query, database, *tables) {
    /**
     * Runs on a reader connection, applies the query's bindings, then steps through every row.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<LocalSession> =
        db.useReaderConnection { connection ->
            connection.usePrepared(limitOffsetQuery.sql) { statement ->
                limitOffsetQuery.getBindingFunction()(statement)
                buildList {
                    // Columns 0, 1 and 2 are timestamp, labelName and isWork, in the order of
                    // createAllTables; getBoolean gives true for any nonzero integer.
                    while (statement.step()) add(LocalSession(statement.getLong(0), statement.getText(1), statement.getBoolean(2)))
                }
            }
        }
}
