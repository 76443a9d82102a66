/*
 * Runs one of many unrelated zero-argument actions, chosen by an integer case, and reads its two
 * inputs from untyped fields that each branch casts to the types it needs. Several branches build
 * serialization descriptors or a Json alternative-name map. The others drive navigation,
 * view-model coroutines, UI state updates and a raw Room query source. If the case index does not
 * match the argument types, invoking the action throws a ClassCastException.
 */
package serialization

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.room.RoomRawQuery

import com.apps.adrcotfas.goodtime.MainActivity

import commands.Command
import commands.CommandDispatcher
import commands.DispatchCommandJob

import components.ComponentValue

import events.EventListener

import feedback.FeedbackPerformer

import home.HomeLoadJob
import home.HomeObserveJob
import home.HomeStateJob
import home.HomeViewModel

import host.ListenerOwner

import java.time.DayOfWeek

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import overview.OverviewRefreshJob
import overview.OverviewViewModel

import routes.PrimaryRoute
import routes.SecondaryRoute

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import serialization.internal.EnumDescriptor
import serialization.internal.EnumSerializer
import serialization.internal.ObjectSerializer
import serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import serialization.json.internal.namingStrategy

import stats.StatsViewModel

import storage.LabelsBinder
import storage.LocalSessionsSource
import storage.QueryUtil

import store.PreferenceStore

import ui.ScreenState

import values.SelectedValue

/**
 * Holds several small lambda bodies in one class; [caseIndex] selects the one that [invoke] runs.
 */
class DispatchingLambda(val caseIndex: Int, val first: Any, val second: Any) : () -> Any? {

    /**
     * Puts the serial name in first and the enum serializer in second, which is the order that
     * case 2 casts them in.
     */
    constructor(serializer: EnumSerializer<*>, serialName: String) : this(2, serialName, serializer)

    /**
     * Every branch either returns a built value or returns Unit, and any index outside 0 to 15,
     * including negative ones, reaches the final branch.
     */
    override fun invoke(): Any? {
        when (caseIndex) {
            // Builds a sealed polymorphic descriptor named by first, with its elements supplied by
            // DescriptorBuilderAction case 0.
            0 -> {
                val serializer = second as SealedClassSerializer<*>
                return buildSerialDescriptor(
                    first as String,
                    PolymorphicKind.SEALED,
                    builder = DescriptorBuilderAction(0, serializer)
                )
            }
            1 -> {
                MainActivity.setActive(first as MainActivity, true)
                (second as MutableState<Boolean>).value = true
                return Unit
            }
            2 -> {
                val serializer = second as EnumSerializer<*>
                val values = serializer.values
                val descriptor: PluginGeneratedSerialDescriptor = EnumDescriptor(first as String, values.size)
                // Element indices match the order of values, so index 0 is the first enum
                // constant, and each constant is added with the flag false.
                for (element in values) {
                    descriptor.addElement(element.name, false)
                }
                return descriptor
            }
            3 -> {
                // Builds an object descriptor with no elements that only carries the serializer's
                // annotations.
                val serializer = second as ObjectSerializer<*>
                return buildSerialDescriptor(
                    first as String,
                    StructureKind.OBJECT,
                    builder = { annotations = serializer.annotations }
                )
            }
            4 -> {
                // Maps each alternative name from a JsonNames annotation to the index of the
                // element that declares it, and LinkedHashMap keeps the names in encounter order.
                val map = LinkedHashMap<String, Int>()
                val json = second as Json
                val descriptor = first as SerialDescriptor
                namingStrategy(descriptor, json)
                for (i in 0 until descriptor.elementsCount) {
                    // singleOrNull yields null both when there is no JsonNames annotation and when
                    // there is more than one, so such elements contribute no names.
                    val nameSuggestion = descriptor.getElementAnnotations(i).filterIsInstance<JsonNames>().singleOrNull()
                    nameSuggestion?.names?.forEach { name ->
                        val elementKind = if (descriptor.kind == SerialKind.ENUM) "enum value" else "property"
                        // Example: element 0 declares names a and b and element 2 declares b. When
                        // element 2 is reached, b is already mapped to 0, so this throws and the
                        // message names both elements.
                        if (map.containsKey(name)) {
                            val conflictingProperty = map.getValue(name)
                            throw DuplicateNameException(
                                "The suggested name '$name' for $elementKind ${descriptor.getElementName(i)} is already " +
                                    "one of the names for $elementKind ${descriptor.getElementName(conflictingProperty)} in $descriptor"
                            )
                        }
                        map[name] = i
                    }
                }
                // When no element suggested a name, the built map is replaced by emptyMap.
                return map.ifEmpty { emptyMap() }
            }

            5 -> {
                (first as FeedbackPerformer).perform(9)
                (second as NavController).navigate(PrimaryRoute)
                return Unit
            }

            // Navigation happens before the flag is cleared.
            6 -> {
                (first as NavController).navigate(SecondaryRoute)
                (second as MutableState<Boolean>).value = false
                return Unit
            }
            7 -> {
                val state = second as ScreenState
                (first as CoroutineScope).launch(block = HomeStateJob(state, null))
                return Unit
            }
            // The callback passed in first runs before the refresh job is launched.
            8 -> {
                (first as () -> Any?).invoke()
                val viewModel = second as OverviewViewModel
                viewModel.viewModelScope.launch(block = OverviewRefreshJob(viewModel, null))
                return Unit
            }
            9 -> {
                val viewModel = first as HomeViewModel
                // launch returns at once, so the callback below runs without waiting for either
                // job to finish.
                viewModel.viewModelScope.launch(block = HomeLoadJob(viewModel, null))
                viewModel.viewModelScope.launch(block = HomeObserveJob(viewModel, null))
                (second as () -> Any?).invoke()
                return Unit
            }
            10 -> {
                // The ref is read at invocation time rather than at construction, so the Command
                // gets whatever value element holds at that moment.
                val value = (second as Ref.IntRef).element
                val dispatcher = first as CommandDispatcher
                dispatcher.scope.launch(block = DispatchCommandJob(dispatcher, Command(value, false), null))
                return Unit
            }
            11 -> {
                (first as (DayOfWeek) -> Any?).invoke(second as DayOfWeek)
                return Unit
            }
            12 -> {
                // The count is taken from the preference store's current state value when the
                // lambda runs.
                val count = (second as PreferenceStore).state.value.count()
                val viewModel = first as StatsViewModel
                // StateFlow update reapplies the copy if the state changes concurrently; both
                // lists are cleared and the background flag is set.
                viewModel.uiState.update {
                    it.copy(
                        items = emptyList(),
                        selectedItems = emptyList(),
                        nodesInCloud = count,
                        backgroundEnabled = true
                    )
                }
                return Unit
            }
            13 -> {
                val repository = (first as StatsViewModel).repository
                val labels = second as List<String>
                val dao = repository.sessionDao
                val builder = StringBuilder()
                // The statement gets one placeholder per label inside IN, followed by one more ?
                // that is compared with 1 as an alternative to isWork = 1. For example, two labels
                // give two placeholders inside the parentheses.
                builder.append("\n        SELECT * FROM localSession\n        WHERE labelName IN (")
                val size = labels.size
                QueryUtil.appendPlaceholders(size, builder)
                val sql = builder.append(")").append("\n").append("        AND (").append("?")
                    .append(" = 1 OR isWork = 1)").append("\n").append("        ORDER BY timestamp DESC")
                    .append("\n").append("    ").toString()
                // LabelsBinder receives the label count and the list so it can fill the
                // placeholders built above.
                val query = RoomRawQuery(sql, LabelsBinder(size, labels))
                // The localSession table name is passed alongside the query and DAO.
                return LocalSessionsSource(query, dao, dao.database, arrayOf("localSession"))
            }

            14 -> {
                val owner = first as ListenerOwner
                val listener = second as EventListener
                // Removes the exact listener instance that this lambda was built with from the
                // owner's listeners.
                owner.listeners.remove(listener)
                return Unit
            }
            15 -> {
                (first as (SelectedValue) -> Any?).invoke(second as SelectedValue)
                return Unit
            }
            else -> {
                (first as (ComponentValue) -> Any?).invoke(second as ComponentValue)
                return Unit
            }
        }
    }

}
