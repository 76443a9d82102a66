/*
 * Supplies the element-building step for a sealed class descriptor. The outer pass declares a
 * string "type" element and a contextual "value" element, and a second instance builds that
 * value's own descriptor by listing the subclass serializers by name.
 */
package serialization

import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import serialization.internal.StringSerializer

/**
 * Descriptor builder of [SealedClassSerializer]: case 0 adds the "type" and "value" elements,
 * any other case adds one element per subclass serializer.
 */
class DescriptorBuilderAction(private val caseIndex: Int, private val serializer: SealedClassSerializer<*>) :
    (ClassSerialDescriptorBuilder) -> Unit {
    override fun invoke(builder: ClassSerialDescriptorBuilder) {
        when (caseIndex) {
            0 -> {
                builder.element("type", StringSerializer.descriptor)
                // The nested builder is created with index 1, which falls into the else branch, so
                // the contextual descriptor gets one element per entry in serializersByName.
                builder.element(
                    "value",
                    buildSerialDescriptor(
                        "kotlinx.serialization.Sealed<" + serializer.baseClass.simpleName + ">",
                        SerialKind.CONTEXTUAL,
                        builder = DescriptorBuilderAction(1, serializer)
                    )
                )
                // Annotations are set to an empty list here rather than taken from the serializer.
                builder.annotations = emptyList()
            }

            else -> {
                builder.run {
                    // Element indices follow the iteration order of serializersByName, so that
                    // map's ordering decides which index each subclass gets.
                    for ((name, ser) in serializer.serializersByName) {
                        element(
                            name,
                            ser.descriptor
                        )
                    }
                }
            }
        }
    }
}
