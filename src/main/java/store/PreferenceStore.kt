/*
 * Holds a state flow of a collection of values.
 */
package store

import kotlinx.coroutines.flow.StateFlow

class PreferenceStore(val state: StateFlow<Collection<Any?>>)
