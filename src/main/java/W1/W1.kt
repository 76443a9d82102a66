/*
 * Holders that remember the last value passed in, or a nullable a_2 field.
 */
package W1

class z_2 {
    var h: h2.a_2? = null
}

class D_2 {
    var last: b_2? = null

    fun g(value: b_2) {
        last = value
    }
}

class b_2
