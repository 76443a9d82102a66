/*
 * Finds serializers for types. It first gets one serializer per type argument from a serializers
 * module, then picks a built-in serializer for the class that takes them, matched on the exact
 * class.
 */
package lookup

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapEntrySerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.TripleSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import kotlinx.serialization.serializerOrNull

object SerializerLookup {
    /** A serializer for each type; a missing one throws when [failOnMissing], else the result is null. */
    fun serializersForTypes(module: SerializersModule, types: List<*>, failOnMissing: Boolean): List<KSerializer<Any?>>? =
        types.map {
            // The elvis applies only to serializerOrNull, and return null leaves the whole
            // function, so a single missing type makes the result null. With failOnMissing,
            // serializer throws SerializationException instead. Each item must be a KType, or the
            // cast throws.
            if (failOnMissing) module.serializer(it as KType) else module.serializerOrNull(it as KType) ?: return null
        }

    /** The built-in serializer of a collection, map, tuple or array [clazz]; null for any other class. */
    @Suppress("UNCHECKED_CAST")
    fun parametrizedSerializer(
        clazz: KClass<*>,
        serializers: List<KSerializer<Any?>>,
        elementClassifier: () -> KClassifier?,
    ): KSerializer<*>? = when (clazz) {
        // when compares classes by equality, so ArrayList::class or HashMap::class fall through to
        // else. serializers must hold as many entries as the class has type arguments, or indexing
        // throws.
        List::class -> ListSerializer(serializers[0])
        Set::class -> SetSerializer(serializers[0])
        Map::class -> MapSerializer(serializers[0], serializers[1])
        Map.Entry::class -> MapEntrySerializer(serializers[0], serializers[1])
        Pair::class -> PairSerializer(serializers[0], serializers[1])
        Triple::class -> TripleSerializer(serializers[0], serializers[1], serializers[2])
        else -> if (clazz.java.isArray) ArraySerializer(elementClassifier() as KClass<Any>, serializers[0]) else null
    }
}
