/*
 * A mutable list of point series, each point an Int x with a Number y.
 */
package chart

/** Builds a chart from series of points, [series] holding each series. */
class ChartBuilder {
    val series = mutableListOf<List<ChartPoint>>()
}

data class ChartPoint(val x: Int, val y: Number)
