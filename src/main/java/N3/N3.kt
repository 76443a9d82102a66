package N3

/** Builds a chart from series of points, [a] holding each series. */
class v_2 {
    val a = mutableListOf<List<w_2>>()
}

data class w_2(val x: Int, val y: Number)
