package app.weekly

import java.io.Serializable
import java.time.DayOfWeek
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Collector with two behaviours: kind 0 drops values until [count] of them have been skipped;
 * otherwise each list is turned into the entries for a day on [Dispatchers.Default] before
 * being passed downstream.
 */
class CountedDayFilter private constructor(
	val kind: Int,
	val downstream: FlowCollector<Any?>,
	val state: Serializable,
	val count: Int,
) : FlowCollector<Any?> {

	constructor(downstream: FlowCollector<Any?>, day: DayOfWeek, count: Int) : this(1, downstream, day, count)

	constructor(skipped: Ref.IntRef, count: Int, downstream: FlowCollector<Any?>) : this(0, downstream, skipped, count)

	override suspend fun emit(value: Any?) {
		when (kind) {
			0 -> {
				val skipped = state as Ref.IntRef
				// The first count values are dropped: with count 2, the values a, b, c yield only
				// c. A count of zero or less passes everything.
				if (skipped.element >= count) {
					downstream.emit(value)
				} else {
					skipped.element++
				}
			}
			else -> {
				// The mapping runs on Dispatchers.Default; the result is emitted back in the
				// caller's context.
				val result = withContext(Dispatchers.Default) {
					entriesForDay(value as List<*>, state as DayOfWeek, count)
				}
				downstream.emit(result)
			}
		}
	}
}
