/*
 * Runs one of many small single-argument behaviours, chosen by an integer kind, on a value
 * captured at construction. Each branch casts both the argument and the captured value to the
 * types it expects. The branches build library metadata from JSON, convert sp to dp, fill or
 * describe serial descriptors, format self-referencing collections, return copied state objects,
 * and start coroutine work on view models or a backup restorer. Any kind not listed, such as 23,
 * falls to the last branch.
 */
package app.pom

import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.lifecycle.viewModelScope
import app.backup.BackupRestorer
import app.data.DaySchedule
import app.data.DisplayMode
import app.data.Entry
import app.data.EntryType
import app.data.ScreenMode
import app.data.ScreenState
import app.data.SettingsState
import app.data.TypeSelection
import app.entry.EntryViewModel
import app.util.dayIndex
import app.weekly.WeeklyViewModel
import chart.ChartBuilder
import chart.ChartPoint
import com.mikepenz.aboutlibraries.entity.Developer
import com.mikepenz.aboutlibraries.entity.Funding
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import com.mikepenz.aboutlibraries.entity.Organization
import com.mikepenz.aboutlibraries.entity.Scm
import com.mikepenz.aboutlibraries.util.forEachObject
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.DayOfWeek
import java.util.concurrent.Callable
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import org.json.JSONObject
import serialization.PolymorphicSerializer
import serialization.internal.ObjectSerializer
import serialization.internal.PluginGeneratedSerialDescriptor
import serialization.internal.TripleSerializer

/**
 * One function object standing for several small lambdas: [kind] selects the body,
 * [captured] is the value that body closes over.
 */
class PomFunction(val kind: Int, val captured: Any?) : (Any?) -> Any? {

  /**
   * Every cast is unchecked, so a kind paired with the wrong captured type fails with a
   * ClassCastException at its first cast, not at construction.
   */
  @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
  @Suppress("UNCHECKED_CAST")
  override fun invoke(arg: Any?): Any? = when (kind) {
    // The captured map turns license ids into License objects, and each remaining field is read
    // from the JSON with a default.
    0 -> {
      val json = arg as JSONObject
      val licenseIds = json.optJSONArray("licenses")
      val licenses: List<License?> = if (licenseIds == null) {
        emptyList()
      } else {
        val found = ArrayList<License?>()
        for (i in 0 until licenseIds.length()) {
          // An id missing from the map gives null here and is dropped by filterNotNull below.
          found.add((captured as LinkedHashMap<String, License>)[licenseIds.getString(i)])
        }
        found
      }
      // Duplicates collapse in the set, so the ids ["MIT", "MIT", "unknown"] end up as a single
      // license.
      val licenseSet = licenses.filterNotNull().toHashSet()
      val developerArray = json.optJSONArray("developers")
      val developers: List<Developer> = if (developerArray == null) {
        emptyList()
      } else {
        val found = ArrayList<Developer>()
        for (i in 0 until developerArray.length()) {
          val developer = developerArray.getJSONObject(i)
          found.add(Developer(developer.optString("name"), developer.optString("organisationUrl")))
        }
        found
      }
      val organization = json.optJSONObject("organization")?.let {
        // Organization name uses getString, so an organization object without "name" throws
        // JSONException while every other field falls back to a default.
        Organization(it.getString("name"), it.optString("url"))
      }
      val scm = json.optJSONObject("scm")?.let {
        Scm(it.optString("connection"), it.optString("developerConnection"), it.optString("url"))
      }
      val funding = json.optJSONArray("funding").forEachObject {
        Funding(optString("platform"), optString("url"))
      }.toSet()
      // uniqueId is the only required top-level field and also serves as the fallback for a
      // missing "name".
      val uniqueId = json.getString("uniqueId")
      Library(
        uniqueId,
        json.optString("artifactVersion"),
        json.optString("name", uniqueId),
        json.optString("description"),
        json.optString("website"),
        developers.toImmutableList(),
        organization,
        scm,
        licenseSet.toImmutableSet(),
        funding.toImmutableSet(),
        json.optString("tag"),
      )
    }
    // The argument is a size in sp, and the captured Density, with its font scale, gives the Dp
    // result.
    1 -> with(captured as Density) { TextUnit(arg as Float, TextUnitType.Sp).toDp() }
    2 -> {
      // A polymorphic value is described as two elements: a "type" string, then a contextual
      // "value" named after the base class, e.g. "kotlinx.serialization.Polymorphic<Shape>" for
      // base class Shape.
      val builder = arg as ClassSerialDescriptorBuilder
      builder.element("type", String.serializer().descriptor)
      val serializer = captured as PolymorphicSerializer<*>
      builder.element(
        "value",
        buildSerialDescriptor(
          "kotlinx.serialization.Polymorphic<" + serializer.baseClass.simpleName + ">",
          SerialKind.CONTEXTUAL,
        ),
      )
      builder.annotations = serializer.annotations
      Unit
    }
    3 -> {
      val index = arg as Int
      val descriptor = captured as SerialDescriptor
      // Formats one element as "name: serialName", e.g. an Int element named id gives "id:
      // kotlin.Int".
      descriptor.getElementName(index) + ": " + descriptor.getElementDescriptor(index).serialName
    }
    4 -> {
      (arg as ClassSerialDescriptorBuilder).annotations = (captured as ObjectSerializer<*>).annotations
      Unit
    }
    5 -> {
      val index = arg as Int
      val descriptor = captured as PluginGeneratedSerialDescriptor
      descriptor.getElementName(index) + ": " + descriptor.getElementDescriptor(index).serialName
    }
    // Elements are added in the order first, second, third, which fixes their indices 0, 1 and 2
    // in the descriptor.
    6 -> {
      val builder = arg as ClassSerialDescriptorBuilder
      val serializer = captured as TripleSerializer
      builder.element("first", serializer.aSerializer.descriptor)
      builder.element("second", serializer.bSerializer.descriptor)
      builder.element("third", serializer.cSerializer.descriptor)
      Unit
    }
    // The argument is ignored, and any exception from call() propagates to the caller.
    7 -> (captured as Callable<*>).call()
    8 -> {
      (captured as W1.z_2).h = arg as h2.a_2
      Unit
    }
    9 -> (captured as W1.D_2).g(arg as W1.b_2)
    // The identity check prints a placeholder for a collection that contains itself, so its string
    // form cannot recurse without end.
    10 -> if (arg === captured) "(this Collection)" else arg.toString()
    // Key and value are each checked by identity, so a map holding itself under key "a" prints
    // "a=(this Map)".
    11 -> {
      val entry = arg as Map.Entry<*, *>
      val key = entry.key
      val value = entry.value
      StringBuilder()
        .append(if (key === captured) "(this Map)" else key.toString())
        .append('=')
        .append(if (value !== captured) value.toString() else "(this Map)")
        .toString()
    }
    12 -> {
      (captured as Y1.o_2).b(arg as Y1.m_2)
      Unit
    }
    13 -> {
      (arg as GraphicsLayerScope).alpha = ((captured as State<*>).value as Number).toFloat()
      Unit
    }
    // Toggles the day: the day index is removed if present, otherwise added.
    14 -> {
      val schedule = arg as DaySchedule
      val days = schedule.days
      val day = captured as DayOfWeek
      schedule.copy(
        days = if (days.contains(dayIndex(day))) days - dayIndex(day) else days + dayIndex(day),
      )
    }
    // Returns a new settings object with its first parameter set to the captured mode, and the
    // argument is left unchanged.
    15 -> (arg as SettingsState).copy(captured as DisplayMode)
    16 -> {
      // A null uri does nothing.
      val uri = arg as Uri?
      if (uri != null) {
        val restorer = captured as BackupRestorer
        // The whole stream replaces the file at targetPath on the calling thread, and use closes
        // the stream even if the copy throws.
        restorer.context.contentResolver.openInputStream(uri).use { stream ->
          Files.copy(stream, Paths.get(restorer.targetPath!!), StandardCopyOption.REPLACE_EXISTING)
        }
        // onRestored is launched only after the copy has finished without throwing.
        restorer.scope.launch { restorer.onRestored() }
      }
      Unit
    }
    17 -> {
      val entry = arg as Entry
      val viewModel = captured as EntryViewModel
      // Returns at once, and the save runs later in the view model's scope.
      viewModel.viewModelScope.launch { viewModel.save(entry) }
      Unit
    }
    18 -> (captured as Z.k_2).b(arg as Int)
    19 -> (arg as TypeSelection).copy(captured as EntryType)
    20 -> (arg as ScreenState).copy(captured as ScreenMode)
    21 -> {
      // The argument is an ordinal into EntryType.entries, so a value outside 0 until entries.size
      // throws.
      val type = EntryType.entries[arg as Int]
      val viewModel = captured as WeeklyViewModel
      viewModel.viewModelScope.launch { viewModel.selectType(type) }
      Unit
    }
    22 -> {
      val builder = arg as ChartBuilder
      // Each series becomes (index, value) points.
      for (list in (captured as Map<*, List<Number>>).values) {
        // Map keys are ignored, and the list [5, 7, 9] becomes the points (0,5), (1,7), (2,9).
        builder.series.add(list.indices.toList().zip(list) { x, y -> ChartPoint(x, y) })
      }
      Unit
    }
    else -> {
      (arg as GraphicsLayerScope).alpha = ((captured as State<*>).value as Number).toFloat()
      // Same alpha update as kind 13, applied to every unlisted kind.
      Unit
    }
  }
}
