/*
 * A data class wrapping one selected value, null allowed.
 */
package values

data class SelectedValue(val value: Any?)
