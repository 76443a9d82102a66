/*
 * Wraps a base key with a lookup block, flattening nested wrappers so every ContextKey points at
 * one non-wrapper root key.
 */
package app.modules

import coroutine.ContextElement
import coroutine.ElementKey

class ContextKey(baseKey: ElementKey, val block: (ContextElement) -> ContextElement?) : ElementKey {
    val rootKey: ElementKey = if (baseKey is ContextKey) baseKey.rootKey else baseKey
}
