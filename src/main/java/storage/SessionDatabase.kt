/*
 * A Room database with a single table, localSession. Its open delegate creates and drops the
 * table, starts invalidation tracking when the database opens, and accepts any existing schema.
 */
package storage

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/** The database of the localSession table, written by hand in place of Room's generated code. */
class SessionDatabase : RoomDatabase() {
    /**
     * The schema is version 1, and IDENTITY serves as both the identity hash and the legacy hash
     * checked against the stored one.
     */
    override fun createOpenDelegate(): RoomOpenDelegateMarker = object : RoomOpenDelegate(1, IDENTITY, IDENTITY) {
        // IF NOT EXISTS keeps a second call harmless; the column order here is the order in which
        // rows are read back by index.
        override fun createAllTables(connection: SQLiteConnection) {
            connection.execSQL(
                "CREATE TABLE IF NOT EXISTS localSession (timestamp INTEGER NOT NULL, labelName TEXT NOT NULL, isWork INTEGER NOT NULL)",
            )
        }

        override fun dropAllTables(connection: SQLiteConnection) = connection.execSQL("DROP TABLE IF EXISTS localSession")

        override fun onCreate(connection: SQLiteConnection) {}

        // Without this call, observers of localSession would not hear of changes.
        override fun onOpen(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)

        override fun onPreMigrate(connection: SQLiteConnection) {}

        override fun onPostMigrate(connection: SQLiteConnection) {}

        override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)
    }

    /**
     * There are no shadow tables or views; localSession is the only tracked table.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), "localSession")

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        emptyList()

    private companion object {
        const val IDENTITY = "localSession-1"
    }
}
