/*
 * Checks the descriptors built by the package's polymorphic, sealed, enum, object and triple
 * serializers. It also checks the map of JsonNames alternatives that DispatchingLambda kind 4
 * builds, and the text of MissingFieldException. Small nested types supply annotations, enum
 * constants and property names. PomFunction kinds 2 and 4 run inside buildClassSerialDescriptor to
 * copy a serializer's elements and annotations into a new descriptor.
 */
package serialization

import app.pom.PomFunction
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.descriptors.getPolymorphicDescriptors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import serialization.internal.EnumSerializer
import serialization.internal.ObjectSerializer
import serialization.internal.TripleSerializer

class DescriptorTest {
    /**
     * Only its instances are used, to show that annotations reach the descriptors.
     */
    annotation class Marker

    enum class Color { RED, GREEN }

    @Serializable
    data class Named(@JsonNames("a", "b") val first: Int, @JsonNames("c") val second: Int, val third: Int)

    /**
     * b is claimed by both properties, the clash that kind 4 must reject.
     */
    @Serializable
    data class Clash(@JsonNames("a", "b") val first: Int, @JsonNames("b") val second: Int)

    /**
     * The same name given twice on one property also counts as a duplicate.
     */
    @Serializable
    data class Repeated(@JsonNames("a", "a") val first: Int)

    @Serializable
    data class Plain(val first: Int)

    private fun names(descriptor: SerialDescriptor) = descriptor.elementNames.toList()

    @Test
    fun polymorphicDescriptorsCarryTheBaseClassAndAnnotations() {
        val plain = PolymorphicSerializer(Number::class).descriptor
        assertEquals(PolymorphicKind.OPEN, plain.kind)
        /**
         * A polymorphic descriptor has two elements: the type discriminator and the value, whose
         * serial name embeds the base class.
         */
        assertEquals(listOf("type", "value"), names(plain))
        assertEquals("kotlinx.serialization.Polymorphic<Number>", plain.getElementDescriptor(1).serialName)
        assertTrue(plain.annotations.isEmpty())
        val module = SerializersModule { polymorphic(Number::class) { subclass(Int::class, Int.serializer()) } }
        /**
         * The module finds registered subclasses through this descriptor.
         */
        assertEquals(listOf(Int.serializer().descriptor), module.getPolymorphicDescriptors(plain))
        val marker = Marker()
        val annotated = PolymorphicSerializer(Number::class, arrayOf(marker))
        assertEquals(listOf(marker), annotated.descriptor.annotations)

        /**
         * Kind 2 adds the serializer's elements and annotations to the builder, giving the same
         * shape under the new name.
         */
        val built = buildClassSerialDescriptor("built") { PomFunction(2, annotated)(this) }
        assertEquals("built(type: kotlin.String, value: kotlinx.serialization.Polymorphic<Number>)", built.toString())
        assertEquals(listOf(marker), built.annotations)
        /**
         * Kind 3 formats the element at the given index as name: serial name.
         */
        assertEquals("value: kotlinx.serialization.Polymorphic<Number>", PomFunction(3, built)(1))
    }

    @Test
    fun sealedEnumObjectAndTripleDescriptors() {
        // The subclass names become the elements of the value descriptor, in map order.
        val sealed = SealedClassSerializer("Shape", Any::class, mapOf("int" to Int.serializer(), "text" to String.serializer()))
        assertEquals(PolymorphicKind.SEALED, sealed.descriptor.kind)
        val value = sealed.descriptor.getElementDescriptor(1)
        assertEquals("kotlinx.serialization.Sealed<Any>", value.serialName)
        assertEquals(listOf("int", "text"), names(value))
        assertEquals("kotlin.String", value.getElementDescriptor(1).serialName)

        val colors = EnumSerializer("Color", Color.entries.toTypedArray()).descriptor
        assertEquals(SerialKind.ENUM, colors.kind)
        // Elements are indexed by constant name in declaration order, and each element is an
        // object descriptor.
        assertEquals(1, colors.getElementIndex("GREEN"))
        assertEquals(StructureKind.OBJECT, colors.getElementDescriptor(0).kind)
        assertEquals("Color(RED: Color.RED, GREEN: Color.GREEN)", colors.toString())

        val marker = Marker()
        val objectSerializer = ObjectSerializer<Unit>("Done", listOf(marker))
        assertEquals(StructureKind.OBJECT, objectSerializer.descriptor.kind)
        assertEquals(listOf(marker), objectSerializer.descriptor.annotations)
        // Kind 4 copies the object serializer's annotations into the builder.
        assertEquals(listOf(marker), buildClassSerialDescriptor("x") { PomFunction(4, objectSerializer)(this) }.annotations)

        val triple = TripleSerializer(Int.serializer(), String.serializer(), Boolean.serializer()).descriptor
        assertEquals("kotlin.Triple(first: kotlin.Int, second: kotlin.String, third: kotlin.Boolean)", triple.toString())
    }

    @Test
    fun alternativeNamesMapToTheirElement() {
        // Each alternative maps to its property's index; third has no JsonNames, so it has no
        // entry.
        assertEquals(mapOf("a" to 0, "b" to 0, "c" to 1), DispatchingLambda(4, Named.serializer().descriptor, Json)())
        // assertSame shows that a class with no alternatives gets the shared empty map, not a
        // newly built one.
        assertSame(emptyMap<String, Int>(), DispatchingLambda(4, Plain.serializer().descriptor, Json)())
        val clash = assertThrows(DuplicateNameException::class.java) { DispatchingLambda(4, Clash.serializer().descriptor, Json)() }
        // The message names the clashing alternative, both properties and the descriptor's text.
        assertEquals(
            "The suggested name 'b' for property second is already one of the names for property first in " +
                Clash.serializer().descriptor,
            clash.message,
        )
        assertThrows(DuplicateNameException::class.java) { DispatchingLambda(4, Repeated.serializer().descriptor, Json)() }
    }

    @Test
    fun missingFieldNamesTheField() {
        // The single-field constructor wraps the field name in a list and leaves the cause null.
        val missing = MissingFieldException("id", "User")
        assertEquals(listOf("id"), missing.missingFields)
        assertEquals("Field 'id' is required for type with serial name 'User', but it was missing", missing.message)
        assertNull(missing.cause)
    }
}
