/*
 * Two objects with no fields, marked @Serializable so they can be serialized as route values.
 */
package routes

import kotlinx.serialization.Serializable

@Serializable
object PrimaryRoute

@Serializable
object SecondaryRoute
