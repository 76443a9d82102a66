/*
 * Serializers whose descriptors come from dispatching lambdas or a class builder; String handling
 * is delegated to the library's String serializer.
 */
package serialization.internal

import app.pom.PomFunction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import serialization.DispatchingLambda

/** Serializer of the enum [values], one descriptor element per constant. */
class EnumSerializer<T : Enum<T>>(serialName: String, val values: Array<T>) {
    /**
     * by lazy, which is synchronized by default, builds the descriptor once on first read and then
     * reuses it.
     */
    val descriptor: SerialDescriptor by lazy { DispatchingLambda(this, serialName)() as SerialDescriptor }
}

/** Serializer of an object, whose descriptor carries only its [annotations]. */
class ObjectSerializer<T : Any>(serialName: String, val annotations: List<Annotation>) {
    val descriptor: SerialDescriptor by lazy { DispatchingLambda(3, serialName, this)() as SerialDescriptor }
}

object StringSerializer : KSerializer<String> by String.serializer()

/** Serializer of a [Triple] from the serializers of its three parts. */
class TripleSerializer(val aSerializer: KSerializer<*>, val bSerializer: KSerializer<*>, val cSerializer: KSerializer<*>) {
    /**
     * Built as soon as the serializer is constructed and named kotlin.Triple; the builder is
     * handed to PomFunction(6, ...) together with this serializer.
     */
    val descriptor: SerialDescriptor = buildClassSerialDescriptor("kotlin.Triple") { PomFunction(6, this@TripleSerializer)(this) }
}
