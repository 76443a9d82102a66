/*
 * Reads the classifier of the first type in a list, which matches parametrizedSerializer's
 * elementClassifier parameter; an empty list throws.
 */
package serializers

import kotlin.reflect.KClassifier
import kotlin.reflect.KType

/** Gives the classifier of the first type argument, the element class of an array. */
class TypeArgumentsProvider(private val kind: Int, private val types: List<*>) : () -> KClassifier? {
    override fun invoke(): KClassifier? = (types[0] as KType).classifier
}
