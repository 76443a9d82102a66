/*
 * Resolves instances by the exact class and qualifier pair, with no fallback to an unqualified
 * entry.
 */
package scope

import kotlin.reflect.KClass
import qualifier.NamedQualifier

/** Resolves instances from [definitions], keyed by class and qualifier, each called as (scope, parameters). */
class InjectionScope(private val definitions: Map<Pair<KClass<*>, NamedQualifier?>, (Any?, Any?) -> Any?>) {
    fun get(parameters: List<Any?>?, qualifier: NamedQualifier?, clazz: KClass<*>): Any? {
        val definition = definitions[clazz to qualifier]
            ?: throw IllegalStateException("No definition found for class '${clazz.qualifiedName}' and qualifier '$qualifier'")
        // Passing this lets a definition resolve its own dependencies from the same scope.
        return definition(this, parameters)
    }
}
