/*
 * Tests task contexts and dispatchers: combining and removing keyed elements, matching keys
 * through cast blocks, and in-place, background and bounded dispatch. They also test counting and
 * storing thread-bound elements, and resolving a graph of definitions from an InjectionScope. Each
 * test drives numbered definition functions and checks only their results.
 */
package app.modules

import android.content.ContextWrapper
import common.SharedService
import coroutine.ContextElement
import coroutine.ContextElementBase
import coroutine.ElementKey
import coroutine.EmptyTaskContext
import coroutine.InterceptorKey
import coroutine.TaskContext
import data.Repository
import feedback.FeedbackChannel
import feedback.FeedbackGroup
import feedback.SoundPlayer
import feedback.TorchManager
import handlers.AlarmManagerHandler
import handlers.HandlerSupport
import io.IoHelper
import io.IoManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import logging.TaggedLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import qualifier.NamedQualifier
import scope.InjectionScope
import storage.SessionDao
import storage.SessionDatabase
import stores.ScopedRepository
import threading.ThreadBoundElement
import threading.ThreadStates

class TaskContextTest {
    /**
     * A named element whose toString is its name, so fold output reads as a list of names.
     */
    private class Element(key: ElementKey, private val name: String) : ContextElementBase(key) {
        override fun toString() = name
    }

    /**
     * Each Bound gets its own new key object, so two of them never replace each other.
     */
    private class Bound(private val value: String) : ContextElementBase(object : ElementKey {}), ThreadBoundElement {
        override fun updateThreadContext(context: TaskContext) = value
    }

    private val keyA = object : ElementKey {}
    private val keyB = object : ElementKey {}

    /**
     * Lists the toString of each element in fold order, oldest first.
     */
    private fun names(context: TaskContext) = context.fold(listOf<String>()) { acc, e -> acc + e.toString() }

    @Test
    fun plusAddsElementsAroundTheInterceptor() {
        val a = Element(keyA, "A")
        // The dispatcher must be found under both InterceptorKey and Dispatcher.DEFAULT_KEY.
        val context = DefinitionFunction(1)(InlineDispatcher, a) as TaskContext
        assertSame(InlineDispatcher, context.get(InterceptorKey))
        assertSame(InlineDispatcher, context.get(Dispatcher.DEFAULT_KEY))
        assertSame(a, context.get(keyA))
        // The dispatcher prints last, because it is the outermost element.
        assertEquals("[A, InlineDispatcher@${ScopeSupport.hexAddress(InlineDispatcher)}]", context.toString())

        val grown = DefinitionFunction(2)(context, Element(keyB, "B")) as TaskContext
        assertEquals(listOf("A", "B", InlineDispatcher.toString()), names(grown))
        // Adding A2 under keyA drops A and puts A2 just inside the dispatcher, giving B, A2, then
        // the dispatcher.
        val replaced = grown.plus(Element(keyA, "A2"))
        assertEquals(listOf("B", "A2", InlineDispatcher.toString()), names(replaced))
        // minusKey(InterceptorKey) removes the dispatcher, leaving only A2.
        assertEquals(listOf("A2"), names(replaced.minusKey(keyB).minusKey(InterceptorKey)))
        assertSame(EmptyTaskContext, a.minusKey(keyA))
        // Adding the empty context returns the same instance.
        assertSame(context, context.plus(EmptyTaskContext))
    }

    @Test
    fun contextKeysMatchDispatchersThroughTheirBlock() {
        // A ContextKey pairs a base key with a block; this block returns null, so the test expects
        // no match.
        val refusing = ContextKey(InterceptorKey) { null }
        assertSame(InlineDispatcher, InlineDispatcher.get(ContextKey(Dispatcher.DEFAULT_KEY) { it }))
        assertNull(InlineDispatcher.get(refusing))
        // Since the refusing key does not match, minusKey leaves the dispatcher in place.
        assertSame(InlineDispatcher, InlineDispatcher.minusKey(refusing))
        assertSame(EmptyTaskContext, InlineDispatcher.minusKey(Dispatcher.DEFAULT_KEY))
        assertNull(InlineDispatcher.get(ContextKey(keyA) { it }))
        // rootKey is expected to reach the innermost base key through nested ContextKeys.
        assertSame(InterceptorKey, ContextKey(ContextKey(InterceptorKey) { it }) { it }.rootKey)
    }

    @Test
    fun dispatchersRunBlocksWithinTheirParallelism() {
        // Running a block in place needs no dispatch; the background pool does need one.
        assertFalse(InlineDispatcher.isDispatchNeeded(EmptyTaskContext))
        assertTrue(DispatcherPool.background.isDispatchNeeded(EmptyTaskContext))
        assertThrows(IllegalArgumentException::class.java) { InlineDispatcher.withParallelism(0) }
        var ran = false
        InlineDispatcher.dispatchYield(EmptyTaskContext) { ran = true }
        assertTrue(ran)

        val bounded = DispatcherPool.background.withParallelism(1)
        val running = AtomicInteger()
        // most keeps the highest number of blocks seen running at once.
        val most = AtomicInteger()
        val done = CountDownLatch(6)
        repeat(6) {
            bounded.dispatch(EmptyTaskContext) {
                most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                // The sleep keeps each block running long enough for any overlap to raise most.
                Thread.sleep(20)
                running.decrementAndGet()
                done.countDown()
            }
        }
        // The test waits up to five seconds for all six blocks; a peak of 1 shows they ran one at
        // a time.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(1, most.get())
    }

    @Test
    fun defaultScopeRunsBlocksInTheBackground() {
        // The default scope comes from definition -1, called with no arguments.
        val scope = DefinitionFunction(-1)(null, null) as TaskScope
        val dispatcher = scope.context.get(InterceptorKey) as Dispatcher
        assertSame(DispatcherPool.background, dispatcher)
        // Two elements are expected: the background dispatcher and one more.
        assertEquals(2, scope.context.fold(0) { n, _ -> n + 1 })
        val thread = arrayOfNulls<Thread>(1)
        val done = CountDownLatch(1)
        dispatcher.dispatch(scope.context) { thread[0] = Thread.currentThread(); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // A daemon thread shows that the block ran on a pool thread.
        assertTrue(thread[0]!!.isDaemon)
    }

    @Test
    fun threadBoundElementsAreCountedFoundAndStored() {
        val first = Bound("one")
        val second = Bound("two")
        // The order is first, then A, then second.
        val context = first.plus(Element(keyA, "A")).plus(second)
        // From these starting values the expected results are 2 from 0, first itself over a lone
        // first, and 3 from null.
        assertEquals(2, context.fold<Any?>(0, DefinitionFunction(8)))
        assertSame(first, first.fold<Any?>(0, DefinitionFunction(8)))
        assertEquals(3, context.fold<Any?>(null, DefinitionFunction(8)))
        // Definition 9 is expected to give the first bound element in fold order.
        assertSame(first, context.fold<Any?>(null, DefinitionFunction(9)))

        // Definition 10 fills the arrays in fold order and skips A, leaving index at 2.
        val states = context.fold<Any?>(ThreadStates(context, 2), DefinitionFunction(10)) as ThreadStates
        assertEquals(listOf("one", "two"), states.values.toList())
        assertEquals(listOf(first, second), states.elements.toList())
        assertEquals(2, states.index)
    }

    @Test
    fun definitionsResolveFromTheInjectionScope() {
        val context = ContextWrapper(null)
        val repository = Repository(SessionDao(SessionDatabase()))
        val io = TaskScope(EmptyTaskContext)
        val worker = TaskScope(InlineDispatcher)
        val given = mapOf<Any, Any>(
            android.content.Context::class to context, Repository::class to repository,
            HandlerSupport::class to HandlerSupport(), SharedService::class to SharedService(),
        )
        // Definitions take (scope, parameters); TaggedLogger takes its tag from the first
        // parameter.
        val definitions = mutableMapOf<Pair<kotlin.reflect.KClass<*>, NamedQualifier?>, (Any?, Any?) -> Any?>(
            (TaskScope::class to NamedQualifier("io_scope")) to { _, _ -> io },
            (TaskScope::class to NamedQualifier("worker_scope")) to { _, _ -> worker },
            (TaggedLogger::class to null) to { _, parameters -> TaggedLogger((parameters as List<*>)[0] as String) },
        )
        // Ready-made instances, each returned as is under a null qualifier.
        for ((clazz, instance) in given) definitions[clazz as kotlin.reflect.KClass<*> to null] = { _, _ -> instance }
        val classes = listOf(
            ScopedRepository::class, feedback.ContextService::class, handlers.ContextBoundHandler::class,
            AlarmManagerHandler::class, reminders.ReminderHelper::class, viewmodels.RepositoryViewModel::class,
            SoundPlayer::class, FeedbackChannel::class, TorchManager::class, FeedbackGroup::class,
            handlers.SessionResetHandler::class, IoHelper::class, IoManager::class,
        )
        // Definition numbers follow the list order, ScopedRepository 13 through IoManager 25, so
        // reordering classes changes which definition each class gets.
        classes.forEachIndexed { i, clazz -> definitions[clazz to null] = DefinitionFunction(13 + i) }
        val scope = InjectionScope(definitions)

        assertSame(io, (scope.get(null, null, ScopedRepository::class) as ScopedRepository).ioScope)
        // The logger tag is expected to be the class's simple name.
        assertEquals("AlarmManagerHandler", (scope.get(null, null, AlarmManagerHandler::class) as AlarmManagerHandler).logger.tag)
        // Resolving the group pulls its player, channel and torch manager from the same scope.
        val group = scope.get(null, null, FeedbackGroup::class) as FeedbackGroup
        assertSame(io, group.soundPlayer.ioScope)
        assertSame(worker, group.channel.workerScope)
        assertSame(worker, group.torchManager.workerScope)
        assertEquals("TorchManager", group.torchManager.logger.tag)
        assertSame(io, (scope.get(null, null, IoManager::class) as IoManager).ioHelper.ioScope)
        for (clazz in classes) assertTrue(clazz.isInstance(scope.get(null, null, clazz)))

        // No entry pairs TaskScope with ui_scope. The message names both, as class
        // 'app.modules.TaskScope' and qualifier 'NamedQualifier(name=ui_scope)'.
        val missing = assertThrows(IllegalStateException::class.java) { scope.get(null, NamedQualifier("ui_scope"), TaskScope::class) }
        assertTrue(missing.message!!.contains("app.modules.TaskScope") && missing.message!!.contains("ui_scope"))
    }
}
