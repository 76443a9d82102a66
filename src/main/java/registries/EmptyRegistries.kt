/*
 * Holds one empty serializers module, with no contextual or polymorphic entries.
 */
package registries

import kotlinx.serialization.modules.EmptySerializersModule

object EmptyRegistries {
    val empty = EmptySerializersModule()
}
