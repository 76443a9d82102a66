/*
 * Checks that kind-numbered DefinitionFunction and PomFunction lambdas turn JSON into
 * aboutlibraries License and Library objects. It also checks that they look up kotlinx serializers
 * from type arguments and read, copy or format their arguments. Licences are converted first from
 * one shared JSON object. They are then handed to PomFunction kind 0, so library JSON can refer to
 * them by key.
 */
package app.pom

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.modules.DefinitionFunction
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import kotlin.reflect.typeOf
import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import state.StateList
import tuples.ValuePair
import ui.OffsetState
import ui.ProgressState

class LicenceValueTest {
    /**
     * Two licence entries with different sets of fields, so the defaults for fields absent from
     * either one are seen.
     */
    private val licensesJson = JSONObject(
        """{"mit": {"name": "MIT License", "url": "https://mit", "spdxId": "MIT"},
            "apache": {"name": "Apache License", "year": "2004", "content": "text"}}""",
    )

    /**
     * Builds a fresh map on each call, keyed by the JSON key, which also becomes each licence's
     * hash, so no test sees another test's objects.
     */
    private fun licenses() = LinkedHashMap<String, License>().apply {
        for (key in licensesJson.keys()) put(key, DefinitionFunction(3)(licensesJson.getJSONObject(key), key) as License)
    }

    private fun library(json: String) = PomFunction(0, licenses())(JSONObject(json)) as Library

    @Test
    fun licencesBecomeLibraries() {
        val apache = licenses()["apache"]!!
        assertEquals(License("Apache License", "", "2004", "", "text", "apache"), apache)
        val full = library(
            """{"uniqueId": "org.a:a", "artifactVersion": "1.0", "name": "A", "licenses": ["mit", "gpl", "apache"],
                "developers": [{"name": "Ann", "organisationUrl": "https://ann"}], "organization": {"name": "Org"},
                "scm": {"url": "https://scm"}, "funding": [{"platform": "github", "url": "https://fund"}]}""",
        )
        // gpl has no entry in the licence map, so it is dropped without error, leaving only mit
        // and apache.
        assertEquals(setOf("mit", "apache"), full.licenses.map { it.hash }.toSet())
        assertEquals("Ann", full.developers.single().name)
        assertEquals("", full.organization!!.url)
        assertEquals("https://scm", full.scm!!.url)
        assertEquals("github", full.funding.single().platform)
        // With only a uniqueId, the name falls back to it, the optional objects stay null and the
        // lists stay empty.
        val bare = library("""{"uniqueId": "org.b:b"}""")
        assertEquals("org.b:b", bare.name)
        assertNull(bare.organization)
        assertNull(bare.scm)
        assertTrue(bare.funding.isEmpty() && bare.licenses.isEmpty())

        // A missing uniqueId and an organization without a name both raise JSONException.
        assertThrows(JSONException::class.java) { library("""{"name": "C"}""") }
        assertThrows(JSONException::class.java) { library("""{"uniqueId": "org.d:d", "organization": {"url": "https://d"}}""") }
    }

    @Test
    fun serializersAreLookedUpForTypeArguments() {
        // Kind 11 resolves a serializer from a class plus its type arguments; List with a String
        // argument gives an ArrayList descriptor over String.
        val list = DefinitionFunction(11)(List::class, listOf(typeOf<String>())) as KSerializer<*>
        assertEquals("kotlin.collections.ArrayList(PrimitiveDescriptor(kotlin.String))", list.descriptor.toString())
        val array = DefinitionFunction(11)(Array<String>::class, listOf(typeOf<String>())) as KSerializer<*>
        assertEquals("kotlin.Array", array.descriptor.serialName)
        // Kind 12 gives a nullable serializer, or null for String given an Int argument.
        assertTrue((DefinitionFunction(12)(List::class, listOf(typeOf<Int>())) as KSerializer<*>).descriptor.isNullable)
        assertNull(DefinitionFunction(12)(String::class, listOf(typeOf<Int>())))
        // Thread has no serializer, so kind 11 throws instead of returning null.
        assertThrows(SerializationException::class.java) { DefinitionFunction(11)(List::class, listOf(typeOf<Thread>())) }
    }

    @Test
    fun valueLambdasReadTheirArguments() {
        assertEquals(true, DefinitionFunction(0)(true, "ignored"))
        // Two distinct lists with equal contents give true, so kind 4 compares by equality, not
        // identity.
        assertEquals(true, DefinitionFunction(4)(listOf(1), listOf(1)))
        var position = 3
        // The position is read through the lambda, so kind 5 reports 5, the value set after
        // construction.
        val progress = ProgressState({ position }, true)
        position = 5
        assertEquals(ValuePair(5, true), DefinitionFunction(5)(null, progress))
        assertEquals(ValuePair(7, false), DefinitionFunction(6)(null, OffsetState({ 7 }, false)))
        assertEquals(8, DefinitionFunction(7)(7, null))
        val items = mutableListOf<Any?>("a")
        // Kind 26 returns a copy: adding b afterwards leaves the snapshot at [a].
        val snapshot = DefinitionFunction(26)(null, StateList(items))
        items.add("b")
        assertEquals(listOf("a"), snapshot)
        // 10f becomes 20.dp at density 1 and font scale 2, so the font scale takes part in the
        // conversion.
        assertEquals(20.dp, PomFunction(1, Density(1f, 2f))(10f))

        val list = mutableListOf<Any?>()
        // Kind 10 writes (this Collection) only for the bound list itself; an equal but different
        // empty list prints as [].
        assertEquals("(this Collection)", PomFunction(10, list)(list))
        assertEquals("[]", PomFunction(10, list)(mutableListOf<Any?>()))
        val map = mutableMapOf<Any?, Any?>()
        val copy = mutableMapOf<Any?, Any?>()
        assertEquals("(this Map)=(this Map)", PomFunction(11, map)(mapOf(map to map).entries.single()))
        // copy equals map but is a different object, so it prints as {} rather than (this Map).
        assertEquals("{}=1", PomFunction(11, map)(mapOf(copy to 1).entries.single()))
    }
}
