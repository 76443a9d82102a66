/*
 * A marker service class, and a helper that makes any serializer also accept null.
 */
package common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

class SharedService

object Serializers {
    @Suppress("UNCHECKED_CAST")
    fun nullable(serializer: KSerializer<*>): KSerializer<*> = (serializer as KSerializer<Any>).nullable
}
