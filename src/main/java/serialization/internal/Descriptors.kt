/*
 * Class and enum descriptors filled in one element at a time, with names and optional flags kept
 * in two lists at the same index. The enum kind builds each constant's object descriptor on
 * request.
 */
package serialization.internal

import app.pom.PomFunction
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder

/** A class descriptor whose elements are added one by one with [addElement]. */
abstract class PluginGeneratedSerialDescriptor(override val serialName: String, final override val elementsCount: Int) :
    SerialDescriptor {
    /**
     * The capacity only presizes the lists. addElement must run elementsCount times before the
     * index getters and toString work, or they throw.
     */
    private val names = ArrayList<String>(elementsCount)
    private val optionals = ArrayList<Boolean>(elementsCount)

    override val kind: SerialKind get() = StructureKind.CLASS

    fun addElement(name: String, isOptional: Boolean) {
        names.add(name)
        optionals.add(isOptional)
    }

    override fun getElementName(index: Int): String = names[index]

    /**
     * indexOf gives -1 for an unknown name, which maps to UNKNOWN_NAME. With names x and y, "y"
     * gives 1 and "z" gives UNKNOWN_NAME.
     */
    override fun getElementIndex(name: String): Int = names.indexOf(name).takeIf { it >= 0 } ?: CompositeDecoder.UNKNOWN_NAME

    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()

    override fun isElementOptional(index: Int): Boolean = optionals[index]

    override fun toString(): String = (0 until elementsCount).map(PomFunction(5, this)).joinToString(", ", "$serialName(", ")")
}

/** An enum's descriptor: each element, a constant, is an object descriptor named "$name.$constant". */
class EnumDescriptor(name: String, count: Int) : PluginGeneratedSerialDescriptor(name, count) {
    override val kind: SerialKind get() = SerialKind.ENUM

    /**
     * Builds a new descriptor on each call, for example "Color.RED" for element RED of Color.
     */
    override fun getElementDescriptor(index: Int): SerialDescriptor =
        buildSerialDescriptor("$serialName.${getElementName(index)}", StructureKind.OBJECT)
}
