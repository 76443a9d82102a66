/*
 * A holder that keeps the last m_2 passed to b, null until then.
 */
package Y1

class o_2 {
    var last: m_2? = null

    fun b(value: m_2) {
        last = value
    }
}

class m_2
