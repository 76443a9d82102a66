/*
 * Keeps the last Int passed to b; null until the first call.
 */
package Z

class k_2 {
    var last: Int? = null

    fun b(value: Int) {
        last = value
    }
}
