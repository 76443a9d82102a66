/*
 * A data class holding two values of any type.
 */
package tuples

data class ValuePair(val first: Any?, val second: Any?)
