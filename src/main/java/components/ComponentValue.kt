/*
 * A data class wrapping one value of any type, null allowed.
 */
package components

data class ComponentValue(val value: Any?)
