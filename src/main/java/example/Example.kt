/*
 * Runs three demonstrations in turn. It builds a license map from JSON and resolves a library
 * against it, combines a new job with InlineDispatcher into a task context, and builds a
 * sealed-class serializer for Shape from named subclass serializers.
 */
package example

import app.modules.DefinitionFunction
import app.modules.InlineDispatcher
import app.modules.ScopeSupport
import app.pom.PomFunction
import com.mikepenz.aboutlibraries.entity.License
import kotlinx.serialization.Serializable
import org.json.JSONObject
import serialization.SealedClassSerializer

/** A shape of the example's sealed hierarchy. */
sealed class Shape {
    @Serializable
    data class Circle(val radius: Double) : Shape()

    @Serializable
    data class Square(val side: Double) : Shape()
}

/** Runs three jobs on the example's own input and prints what they give. */
fun main() {
    val licensesJson = JSONObject("""{"mit": {"name": "MIT License", "url": "https://opensource.org/licenses/MIT", "spdxId": "MIT"}}""")
    // LinkedHashMap keeps the order of the JSON keys when the values print.
    val licenses = LinkedHashMap<String, License>()
    for (key in licensesJson.keys()) licenses[key] = DefinitionFunction(3)(licensesJson.getJSONObject(key), key) as License
    println("Licences: ${licenses.values}")
    val library = JSONObject("""{"uniqueId": "org.example:charts", "name": "Charts", "licenses": ["mit"]}""")
    // The library's licenses array lists keys of the licenses map, here mit.
    println("Library: ${PomFunction(0, licenses)(library)}")

    println("Task context: ${DefinitionFunction(1)(ScopeSupport.newJob(), InlineDispatcher)}")

    val shapes = SealedClassSerializer(
        "example.Shape",
        Shape::class,
        mapOf("circle" to Shape.Circle.serializer(), "square" to Shape.Square.serializer()),
    )
    // Reading descriptor here is its first access, and that access builds the lazy value.
    println("Sealed descriptor: ${shapes.descriptor}")
}
