/*
 * Describes values of an open polymorphic hierarchy as two elements: a string "type" and a
 * contextual "value" named after the base class. withContext ties the descriptor to baseClass. The
 * descriptor is built on first access, so annotations set by the secondary constructor are already
 * in place by then.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package serialization

import kotlin.reflect.KClass
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.descriptors.withContext
import serialization.internal.AbstractPolymorphicSerializer

public class PolymorphicSerializer<T : Any>(
    override val baseClass: KClass<T>
) : AbstractPolymorphicSerializer<T>() {
    internal var annotations: List<Annotation> = listOf()

    @OptIn(ExperimentalSerializationApi::class)
    private val lazyDescriptor =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            buildSerialDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN) {
                element("type", serialDescriptor<String>())
                val elementDescriptor =
                    buildSerialDescriptor(
                        "kotlinx.serialization.Polymorphic<${baseClass.simpleName}>",
                        SerialKind.CONTEXTUAL,
                    )
                element("value", elementDescriptor)

                // Copies the serializer's annotations at build time, so later changes to the
                // annotations property do not reach an already built descriptor.
                annotations = this@PolymorphicSerializer.annotations
            }.withContext(baseClass)
        }

    override val descriptor: SerialDescriptor by lazyDescriptor

    public constructor(baseClass: KClass<T>, classAnnotations: Array<Annotation>) : this(baseClass) {
        // Assigning after the primary constructor still reaches the descriptor, because the lazy
        // builder has not run yet.
        annotations = classAnnotations.asList()
    }

    override fun toString(): String = "kotlinx.serialization.PolymorphicSerializer(baseClass: $baseClass)"
}
