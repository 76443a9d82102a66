/*
 * The base class and descriptor that every polymorphic serializer here must supply.
 */
package serialization.internal

import kotlin.reflect.KClass
import kotlinx.serialization.descriptors.SerialDescriptor

/** Base of the serializers of a [baseClass] whose subclass is told by a "type" element. */
abstract class AbstractPolymorphicSerializer<T : Any> {
    abstract val baseClass: KClass<T>

    abstract val descriptor: SerialDescriptor
}
