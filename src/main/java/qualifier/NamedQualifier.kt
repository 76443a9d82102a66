/*
 * A qualifier compared by name, as data classes compare by their fields.
 */
package qualifier

data class NamedQualifier(val name: String)
