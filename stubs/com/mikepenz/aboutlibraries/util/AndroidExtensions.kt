/*
 * Stand-in: the org.json flavour of aboutlibraries' forEachObject, which is published only in the
 * library's Android AAR. Written from its one caller (PomFunction kind 0).
 */
package com.mikepenz.aboutlibraries.util

import org.json.JSONArray
import org.json.JSONObject

/** Runs [block] on each object of the array, collecting the results; a null array gives an empty list. */
fun <T> JSONArray?.forEachObject(block: JSONObject.() -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { getJSONObject(it).block() }
}
