/*
 * A polymorphic serializer for a sealed base class. It builds its descriptor once, on first read,
 * from its serial name and itself.
 */
package serialization

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import serialization.internal.AbstractPolymorphicSerializer

/** Serializer of a sealed [baseClass], whose subclasses' serializers are keyed by serial name. */
class SealedClassSerializer<T : Any>(
    serialName: String,
    override val baseClass: KClass<T>,
    val serializersByName: Map<String, KSerializer<out T>>,
) : AbstractPolymorphicSerializer<T>() {
    override val descriptor: SerialDescriptor by lazy { DispatchingLambda(0, serialName, this)() as SerialDescriptor }
}

/**
 * It extends SerializationException, so handlers for that exception also catch it.
 */
class DuplicateNameException(message: String) : SerializationException(message)
