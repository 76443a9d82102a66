/*
 * Runs one of many small two-argument operations, chosen by the constructor's kind: folding
 * elements into a context, building a License from JSON, pairing state values, counting or
 * capturing thread-bound elements, looking up parametrized serializers, and definitions that
 * resolve collaborators from an InjectionScope and construct a service. Each branch casts its
 * arguments without checking, so a caller passing the wrong types gets a ClassCastException. Scope
 * branches call get with a parameter list, a qualifier and a class. Loggers get a tag parameter
 * list, and task scopes get an io_scope or worker_scope qualifier. A kind not matched by any
 * branch builds a new scope from a fresh job plus the background dispatcher.
 */
package app.modules

import android.content.Context
import com.mikepenz.aboutlibraries.entity.License
import common.Serializers
import common.SharedService
import contexts.ContextMath
import coroutine.CombinedTaskContext
import coroutine.ContextElement
import coroutine.EmptyTaskContext
import coroutine.Interceptor
import coroutine.InterceptorKey
import coroutine.TaskContext
import data.Repository
import feedback.ContextService
import feedback.FeedbackChannel
import feedback.FeedbackGroup
import feedback.SoundPlayer
import feedback.TorchManager
import handlers.AlarmManagerHandler
import handlers.ContextBoundHandler
import handlers.HandlerSupport
import handlers.SessionResetHandler
import io.IoHelper
import io.IoManager
import kotlin.reflect.KClass
import logging.TaggedLogger
import lookup.SerializerLookup
import org.json.JSONObject
import parameters.ParameterLists
import qualifier.NamedQualifier
import registries.EmptyRegistries
import reminders.ReminderHelper
import scope.InjectionScope
import serializers.TypeArgumentsProvider
import state.StateList
import stores.ScopedRepository
import threading.ThreadBoundElement
import threading.ThreadStates
import tuples.ValuePair
import ui.OffsetState
import ui.ProgressState
import viewmodels.RepositoryViewModel

// Shared implementation of several two-argument lambdas, selected by kind.
class DefinitionFunction(private val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Fetched on every call, but only kinds 11 and 12 read it, for serializer lookup.
        val registry = EmptyRegistries.empty
        return when (kind) {
            // p2 is ignored, and a non-Boolean p1 throws.
            0 -> p1 as Boolean
            // Kinds 1 and 2 run the same code, adding one element to a context with plus.
            1 -> (p1 as TaskContext).plus(p2 as ContextElement)
            2 -> (p1 as TaskContext).plus(p2 as ContextElement)
            3 -> {
                val obj = p1 as JSONObject
                val key = p2 as String
                // A missing name makes getString throw JSONException, while the other fields use
                // optString and do not throw when absent. p2 becomes the last constructor
                // argument.
                License(obj.getString("name"), obj.optString("url"), obj.optString("year"), obj.optString("spdxId"), obj.optString("content"), key)
            }
            // Kotlin == is null-safe structural equality, so two nulls compare equal.
            4 -> p1 == p2
            5 -> {
                val state = p2 as ProgressState
                // p1 is ignored; the pair holds the position's current value and the enabled flag,
                // as kind 6 does for OffsetState.
                ValuePair(state.position.current(), state.enabled)
            }
            6 -> {
                val state = p2 as OffsetState
                ValuePair(state.position.current(), state.enabled)
            }
            7 -> (p1 as Int) + 1
            8 -> {
                // Counts thread-bound elements; a zero count yields the element itself.
                if (p2 is ThreadBoundElement) {
                    // A non-Int accumulator, including the element a previous zero step returned,
                    // restarts at 1. For example, starting from 0 with bound elements A and B, A
                    // returns A, then B gives 2; starting from 5, one bound element gives 6.
                    // Non-bound elements pass the accumulator through unchanged.
                    val count = p1 as? Int ?: 1
                    if (count == 0) p2 else count + 1
                } else {
                    p1
                }
            }
            9 -> {
                // Once an element is found it is kept for the rest of the fold; otherwise p2 is
                // taken if it is thread-bound, else null.
                val found = p1 as ThreadBoundElement?
                found ?: (p2 as? ThreadBoundElement)
            }
            10 -> {
                val states = p1 as ThreadStates
                if (p2 is ThreadBoundElement) {
                    // The value returned by updateThreadContext is stored at the current index,
                    // with the element in the matching slot, so values and elements stay parallel.
                    // The arrays must have room for every bound element, or the write throws.
                    val value = p2.updateThreadContext(states.context)
                    val index = states.index
                    states.values[index] = value
                    states.index = index + 1
                    states.elements[index] = p2
                }
                states
            }
            11 -> {
                val clazz = p1 as KClass<*>
                val types = p2 as List<*>
                // The double-bang throws a NullPointerException if no serializers are found for
                // the type list.
                val serializers = SerializerLookup.serializersForTypes(registry, types, true)!!
                SerializerLookup.parametrizedSerializer(clazz, serializers, TypeArgumentsProvider(0, types))
            }
            12 -> {
                val clazz = p1 as KClass<*>
                val types = p2 as List<*>
                val serializers = SerializerLookup.serializersForTypes(registry, types, true)!!
                // This differs from kind 11 only in the provider's first argument and in wrapping
                // the result as nullable.
                val serializer = SerializerLookup.parametrizedSerializer(clazz, serializers, TypeArgumentsProvider(1, types))
                // A missing serializer stays null rather than being wrapped.
                if (serializer != null) Serializers.nullable(serializer) else null
            }
            13 -> {
                val scope = p1 as InjectionScope
                // Repository is resolved by class alone, and the io TaskScope by its named
                // qualifier.
                val repository = scope.get(null, null, Repository::class) as Repository
                val ioScope = scope.get(null, NamedQualifier("io_scope"), TaskScope::class) as TaskScope
                ScopedRepository(repository, ioScope)
            }
            14 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                ContextService(context)
            }
            15 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                ContextBoundHandler(context)
            }
            16 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val support = scope.get(null, null, HandlerSupport::class) as HandlerSupport
                // The logger's tag is passed as a parameter, not as a qualifier, so each consumer
                // gets a logger tagged with its own name.
                val logger = scope.get(ParameterLists.of("AlarmManagerHandler"), null, TaggedLogger::class) as TaggedLogger
                AlarmManagerHandler(context, support, logger)
            }
            17 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val repository = scope.get(null, null, Repository::class) as Repository
                val logger = scope.get(ParameterLists.of("ReminderHelper"), null, TaggedLogger::class) as TaggedLogger
                ReminderHelper(context, repository, logger)
            }
            18 -> {
                val scope = p1 as InjectionScope
                val repository = scope.get(null, null, Repository::class) as Repository
                RepositoryViewModel(repository)
            }
            19 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val ioScope = scope.get(null, NamedQualifier("io_scope"), TaskScope::class) as TaskScope
                // Two TaskScopes are resolved by class and told apart only by their qualifiers.
                val workerScope = scope.get(null, NamedQualifier("worker_scope"), TaskScope::class) as TaskScope
                val repository = scope.get(null, null, Repository::class) as Repository
                val logger = scope.get(ParameterLists.of("SoundPlayer"), null, TaggedLogger::class) as TaggedLogger
                SoundPlayer(context, ioScope, workerScope, repository, logger)
            }
            20 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val workerScope = scope.get(null, NamedQualifier("worker_scope"), TaskScope::class) as TaskScope
                val ioScope = scope.get(null, NamedQualifier("io_scope"), TaskScope::class) as TaskScope
                val repository = scope.get(null, null, Repository::class) as Repository
                // Here the constructor takes the repository before the scopes, and the worker
                // scope before the io scope, unlike kinds 19 and 21.
                FeedbackChannel(context, repository, workerScope, ioScope)
            }
            21 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val ioScope = scope.get(null, NamedQualifier("io_scope"), TaskScope::class) as TaskScope
                val workerScope = scope.get(null, NamedQualifier("worker_scope"), TaskScope::class) as TaskScope
                val repository = scope.get(null, null, Repository::class) as Repository
                val logger = scope.get(ParameterLists.of("TorchManager"), null, TaggedLogger::class) as TaggedLogger
                TorchManager(context, ioScope, workerScope, repository, logger)
            }
            22 -> {
                val scope = p1 as InjectionScope
                val soundPlayer = scope.get(null, null, SoundPlayer::class) as SoundPlayer
                val channel = scope.get(null, null, FeedbackChannel::class) as FeedbackChannel
                val torchManager = scope.get(null, null, TorchManager::class) as TorchManager
                // Resolves the three types that kinds 19, 20 and 21 construct, by class without
                // qualifiers.
                FeedbackGroup(soundPlayer, channel, torchManager)
            }
            23 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val logger = scope.get(ParameterLists.of("SessionResetHandler"), null, TaggedLogger::class) as TaggedLogger
                SessionResetHandler(context, logger)
            }
            24 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val ioScope = scope.get(null, NamedQualifier("io_scope"), TaskScope::class) as TaskScope
                IoHelper(context, ioScope)
            }
            25 -> {
                val scope = p1 as InjectionScope
                val context = scope.get(null, null, Context::class) as Context
                val service = scope.get(null, null, SharedService::class) as SharedService
                val ioHelper = scope.get(null, null, IoHelper::class) as IoHelper
                // Needs an IoHelper, the type kind 24 builds, plus a SharedService and a Context.
                IoManager(context, service, ioHelper)
            }
            // p1 is ignored; the result is the item list of a fresh snapshot of p2.
            26 -> (p2 as StateList).snapshot().items
            27 -> {
                val acc = p1 as String
                val element = p2 as ContextElement
                // A zero-length accumulator is replaced by the element's text; otherwise the
                // element is appended after a comma and a space, so accumulator "A" with element B
                // gives "A, B".
                if (acc.length == 0) element.toString() else "$acc, $element"
            }
            28 -> {
                // Adds the element to the context, keeping the interceptor outermost.
                val acc = p1 as TaskContext
                val element = p2 as ContextElement
                // Dropping any element with the same key first makes the new element replace it
                // instead of appearing twice.
                val removed = acc.minusKey(element.key)
                if (removed === EmptyTaskContext) {
                    // Nothing else remains, so the element alone is the whole context.
                    element
                } else {
                    // Keeping the interceptor outermost means a later lookup of InterceptorKey
                    // finds it at the top of the combined context.
                    val interceptor = removed.get(InterceptorKey) as Interceptor?
                    if (interceptor == null) {
                        CombinedTaskContext(element, removed)
                    } else {
                        val left = removed.minusKey(InterceptorKey)
                        if (left === EmptyTaskContext) {
                            // Only the interceptor remained, so it is paired directly with the new
                            // element.
                            CombinedTaskContext(interceptor, element)
                        } else {
                            CombinedTaskContext(interceptor, CombinedTaskContext(element, left))
                        }
                    }
                }
            }
            else -> ScopeSupport.scopeOf(ContextMath.plus(ScopeSupport.newJob(), DispatcherPool.background))
        }
    }
}
