/*
 * Exercises kind-numbered PomFunction and DispatchingLambda lambdas against real Compose,
 * Navigation, Room, Paging and coroutine objects. Pure state updates are checked by comparing
 * copied values. View-model launches are checked after swapping Dispatchers.Main for an unconfined
 * test dispatcher, so launched work finishes before each assertion. Room queries run against an
 * in-memory database with the bundled SQLite driver. Flow filters go through the collect helper,
 * which feeds fixed values through a wrapping collector and returns what reaches the end.
 */
package app.weekly

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.Navigator
import androidx.navigation.createGraph
import androidx.paging.PagingSource
import androidx.room.Room
import androidx.room.useWriterConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import app.data.DaySchedule
import app.data.DisplayMode
import app.data.Entry
import app.data.EntryType
import app.data.ScreenMode
import app.data.ScreenState
import app.data.SettingsState
import app.data.TypeSelection
import app.entry.EntryViewModel
import app.pom.PomFunction
import chart.ChartBuilder
import chart.ChartPoint
import commands.Command
import commands.CommandDispatcher
import components.ComponentValue
import data.Repository
import events.EventListener
import feedback.FeedbackPerformer
import home.HomeViewModel
import host.ListenerOwner
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import overview.OverviewViewModel
import routes.PrimaryRoute
import routes.SecondaryRoute
import serialization.DispatchingLambda
import stats.StatsUiState
import stats.StatsViewModel
import storage.LocalSession
import storage.LocalSessionsSource
import storage.SessionDao
import storage.SessionDatabase
import store.PreferenceStore
import values.SelectedValue

@OptIn(ExperimentalCoroutinesApi::class)
class AppLambdaTest {
    /**
     * Defaults to a plain SessionDatabase; the Room test passes its built in-memory database
     * instead.
     */
    private fun repository(database: SessionDatabase = SessionDatabase()) = Repository(SessionDao(database))

    /**
     * filter wraps a collector that appends to out, so the returned list holds exactly the values
     * the wrapper lets through, in order.
     */
    private suspend fun collect(filter: (FlowCollector<Any?>) -> FlowCollector<Any?>, vararg values: Any?): List<Any?> {
        val out = mutableListOf<Any?>()
        flowOf(*values).collect(filter { out.add(it) })
        return out
    }

    @Test
    fun stateUpdatesCopyTheirState() {
        val schedule = DaySchedule(setOf(0))
        // Kind 14 toggles one day, with Monday at index 0. Friday, index 4, is added to the set;
        // Monday is already present, so it is removed and the set becomes empty.
        assertEquals(DaySchedule(setOf(0, 4)), PomFunction(14, FRIDAY)(schedule))
        assertEquals(DaySchedule(emptySet()), PomFunction(14, MONDAY)(schedule))
        assertEquals(SettingsState(DisplayMode.CALENDAR), PomFunction(15, DisplayMode.CALENDAR)(SettingsState(DisplayMode.LIST)))
        assertEquals(TypeSelection(EntryType.BREAK), PomFunction(19, EntryType.BREAK)(TypeSelection(EntryType.WORK)))
        assertEquals(ScreenState(ScreenMode.FULLSCREEN), PomFunction(20, ScreenMode.FULLSCREEN)(ScreenState(ScreenMode.NORMAL)))
    }

    @Test
    fun viewModelLaunchesUpdateTheirState() {
        // Main is replaced before any view model is built, so their launches run at once; the
        // finally block restores it even when an assertion fails.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val entries = EntryViewModel()
            PomFunction(17, entries)(Entry(MONDAY))
            assertEquals(Entry(MONDAY), entries.saved.value)
            val weekly = WeeklyViewModel()
            // Index 1 selects EntryType.BREAK; an index equal to the entry count is out of range
            // and throws.
            PomFunction(21, weekly)(1)
            assertEquals(TypeSelection(EntryType.BREAK), weekly.selection.value)
            assertThrows(IndexOutOfBoundsException::class.java) { PomFunction(21, weekly)(EntryType.entries.size) }

            // This is ui.ScreenState, a different class from the imported app.data.ScreenState.
            val screen = ui.ScreenState()
            DispatchingLambda(7, CoroutineScope(UnconfinedTestDispatcher()), screen)()
            assertTrue(screen.home)
            var calls = 0
            val overview = OverviewViewModel()
            // Kind 8 is expected to call the callback once and raise the overview's refresh count
            // once.
            DispatchingLambda(8, { calls++ }, overview)()
            assertEquals(1 to 1, calls to overview.refreshes.value)
            val home = HomeViewModel()
            // calls is already 1 here, so the expected 2 means kind 9 ran the callback exactly
            // once more, besides marking home loaded and observing.
            DispatchingLambda(9, home, { calls++ })()
            assertEquals(Triple(true, true, 2), Triple(home.loaded.value, home.observing.value, calls))

            val commands = CommandDispatcher(CoroutineScope(UnconfinedTestDispatcher()))
            val ref = Ref.IntRef()
            val dispatch = DispatchingLambda(10, commands, ref)
            // The lambda reads ref when it runs, not when it is built, so setting 4 after creation
            // still sends Command(4, false).
            ref.element = 4
            dispatch()
            assertEquals(Command(4, false), commands.commands.tryReceive().getOrNull())

            val stats = StatsViewModel(repository())
            // Non-empty items and selection are set first, so their reset to empty lists is
            // visible.
            stats.uiState.value = StatsUiState(items = listOf(1), selectedItems = listOf(1))
            DispatchingLambda(12, stats, PreferenceStore(MutableStateFlow(listOf("a", "b", "c"))))()
            assertEquals(StatsUiState(emptyList(), emptyList(), 3, true), stats.uiState.value)
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test
    fun sessionsOfTheLabelsLoadNewestFirst() = runBlocking {
        // Rows are inserted by raw SQL in column order time, label, work flag, with 1 meaning
        // true.
        val database = Room.inMemoryDatabaseBuilder { SessionDatabase() }.setDriver(BundledSQLiteDriver()).build()
        database.useWriterConnection { connection ->
            for ((time, label, work) in listOf(Triple(1L, "a", 1L), Triple(2L, "a", 0L), Triple(3L, "b", 1L), Triple(4L, "c", 1L))) {
                connection.usePrepared("INSERT INTO localSession VALUES (?, ?, ?)") {
                    it.bindLong(1, time)
                    it.bindText(2, label)
                    it.bindLong(3, work)
                    it.step()
                }
            }
        }
        // Only labels a and b are requested; c's row must not appear.
        val source = DispatchingLambda(13, StatsViewModel(repository(database)), listOf("a", "b"))() as LocalSessionsSource
        // A refresh with a null key and load size 10 asks for the first page, large enough for
        // every matching row.
        val page = source.load(PagingSource.LoadParams.Refresh(null, 10, false)) as PagingSource.LoadResult.Page
        // Of the four rows only 3/b and 1/a match: 2/a has work flag 0 and 4/c has another label.
        // Descending time puts 3 before 1.
        assertEquals(listOf(LocalSession(3, "b", true), LocalSession(1, "a", true)), page.data)
        database.close()
    }

    @Test
    fun navigationMovesBetweenTheRoutes() {
        val nav = NavController()
        // A bare Navigator that makes plain destinations lets the graph be built without any UI;
        // both routes use it.
        val navigator = object : Navigator<NavDestination>("test") {
            override fun createDestination() = NavDestination(this)
        }
        nav.navigatorProvider.addNavigator(navigator)
        nav.graph = nav.createGraph(startDestination = PrimaryRoute::class) {
            destination(NavDestinationBuilder(navigator, PrimaryRoute::class, emptyMap()))
            destination(NavDestinationBuilder(navigator, SecondaryRoute::class, emptyMap()))
        }
        val shown = mutableStateOf(true)
        // Kind 6 clears the shown flag and moves to SecondaryRoute.
        DispatchingLambda(6, nav, shown)()
        assertTrue(!shown.value && nav.currentDestination!!.hasRoute<SecondaryRoute>())
        val performed = mutableListOf<Int>()
        // Kind 5 performs feedback type 9 and brings PrimaryRoute back as the current destination.
        DispatchingLambda(5, object : FeedbackPerformer {
            override fun perform(type: Int) {
                performed.add(type)
            }
        }, nav)()
        assertEquals(listOf(9), performed)
        assertTrue(nav.currentDestination!!.hasRoute<PrimaryRoute>())
    }

    @Test
    fun callbacksReceiveTheirArguments() {
        val seen = mutableListOf<Any?>()
        // Kinds 11, 15 and 16 each pass their bound value to the callback unchanged, in call
        // order.
        DispatchingLambda(11, { day: Any? -> seen.add(day) }, FRIDAY)()
        DispatchingLambda(15, { value: Any? -> seen.add(value) }, SelectedValue(1))()
        DispatchingLambda(16, { value: Any? -> seen.add(value) }, ComponentValue(2))()
        assertEquals(listOf(FRIDAY, SelectedValue(1), ComponentValue(2)), seen)
        val owner = ListenerOwner()
        val listener = object : EventListener {}
        owner.listeners.add(listener)
        // Kind 14 removes the bound listener from the owner's list, leaving it empty.
        DispatchingLambda(14, owner, listener)()
        assertTrue(owner.listeners.isEmpty())

        // Kind 7 returns the bound Callable's result; the argument here is null.
        assertEquals("called", PomFunction(7, java.util.concurrent.Callable { "called" })(null))
        val holder = W1.z_2()
        val value = h2.a_2()
        // Kinds 8, 9, 12 and 18 are each expected to leave their argument readable from the bound
        // object, as the last assertion checks.
        PomFunction(8, holder)(value)
        val d = W1.D_2()
        val b = W1.b_2()
        PomFunction(9, d)(b)
        val o = Y1.o_2()
        val m = Y1.m_2()
        PomFunction(12, o)(m)
        val k = Z.k_2()
        PomFunction(18, k)(5)
        assertEquals(listOf(value, b, m, 5), listOf(holder.h, d.last, o.last, k.last))
    }

    @Test
    fun graphicsAlphaAndChartPointsFollowTheirInput() {
        val layer = GraphicsLayerScope()
        // Kind 13 copies a float state into the layer's alpha.
        PomFunction(13, mutableStateOf(0.5f))(layer)
        assertEquals(0.5f, layer.alpha)
        // With an Int state of 1 the alpha is expected as 1f.
        PomFunction(-1, mutableStateOf(1))(layer)
        assertEquals(1f, layer.alpha)

        val chart = ChartBuilder()
        // Each list becomes one series of points indexed from 0 in list order; linkedMapOf keeps
        // series a before series b.
        PomFunction(22, linkedMapOf("a" to listOf(5, 7, 9), "b" to listOf(1)))(chart)
        assertEquals(listOf(listOf(ChartPoint(0, 5), ChartPoint(1, 7), ChartPoint(2, 9)), listOf(ChartPoint(0, 1))), chart.series)
    }

    @Test
    fun weeklyFlowSkipsAndMapsToTheDay() = runBlocking {
        // Starting from a fresh counter at 0, a skip of 2 drops a and b; a skip of 0 lets every
        // value through.
        assertEquals(listOf("c"), collect({ CountedDayFilter(Ref.IntRef(), 2, it) }, "a", "b", "c"))
        assertEquals(listOf("a", "b"), collect({ CountedDayFilter(Ref.IntRef(), 0, it) }, "a", "b"))
        val entries = listOf(Entry(FRIDAY), Entry(MONDAY), "other", Entry(MONDAY))
        // The whole list is a single flow value; one list comes out holding one Monday entry of
        // the two, with Friday and the string left out.
        assertEquals(listOf(listOf(Entry(MONDAY))), collect({ CountedDayFilter(it, MONDAY, 1) }, entries))
    }
}
