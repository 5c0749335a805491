/*
 * Exercises RequestBuilder in each of its roles through its positional slots: building HTTP
 * requests, output configs and audio settings; closing surfaces; linking output edges; creating
 * session processors; acting as a scheduler factory; and buffering events through a channel. The
 * slots helper puts values into url, method, headers, body and pending in that order, so tests
 * reuse these slots for unrelated values.
 */
package app.camerax

import audio.AudioSettings
import backend.Backends
import camera.DynamicRange
import camera.OutputTransform
import camera.SurfaceRequest
import capture.GraphEvent
import capture.GraphListener
import channels.BufferedChannel
import consumers.ListConsumer
import deque.ElementDeque
import dual.DualOutConfig
import events.EventStorage
import factories.SingletonProvider
import flow.Collector
import graph.CameraContext
import graph.CaptureSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pipe.CameraConfig
import pipe.CameraMetadata
import pipe.StreamGraph
import pipeline.CameraThreads
import processing.LinkedOutput
import processing.OutputEdge
import providers.Provider
import runtime.SchedulerImpl
import scheduling.RequestContent
import scheduling.Scheduler
import session.SessionState
import surface.CameraHandle
import surface.DeferrableSurface
import surface.OutputConfig
import sync.SyncGuard
import java.awt.Dimension
import java.awt.Rectangle
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.concurrent.thread

class RequestBuilderTest {
    private val content = object : RequestContent {}
    /**
     * Gathers what consumers, collectors and providers hand back; JUnit builds a new instance for
     * each test method, so each test starts with an empty list.
     */
    private val output = mutableListOf<Any>()

    /** A builder whose url, method, headers, body and pending slots hold [values]. */
    private fun slots(vararg values: Any?) = RequestBuilder(0).apply {
        // Every call must pass five arguments, nulls included, or values[4] throws.
        url = values[0]; method = values[1]; headers = values[2]; body = values[3]; pending = values[4]
    }

    /**
     * Returns the thrown exception's message, and fails the test when no T is thrown.
     */
    private inline fun <reified T : Throwable> message(noinline call: () -> Unit) = assertThrows<T>(call).message

    @Test
    fun buildsRequestFromWebSocketUrl() {
        val request = RequestBuilder().apply {
            // The scheme is an uppercase WS, yet the expected URL is http with port 80 written
            // out.
            setUrl("WS://example.com/chat?room=1")
            setMethod("POST", content)
            addHeader("Accept", "text/plain")
            addHeader("X-Trace", "1")
            // The expected headers keep only Accept, so removal by the lowercase name ignores
            // case.
            removeHeader("x-trace")
        }.build()
        // Compares all four fields in one list, so a mismatch shows them together.
        assertEquals(listOf("http://example.com:80/chat?room=1", "POST", listOf("Accept", "text/plain"), content),
            listOf(request.url.toString(), request.method, request.headers, request.body))
    }

    @Test
    fun refusesBadUrlMethodAndBody() {
        val builder = RequestBuilder()
        // A URL with no host is refused, and the message shows it already turned into https.
        assertEquals("unexpected url: https://", message<IllegalArgumentException> { builder.setUrl("wss://") })
        // The failed setUrl left no url, so build refuses.
        assertEquals("url == null", message<IllegalStateException> { builder.build() })
        // POST requires a body and GET refuses one, each checked when the method is set.
        assertEquals("method POST must have a request body.", message<IllegalArgumentException> { builder.setMethod("POST", null) })
        assertEquals("method GET must not have a request body.", message<IllegalArgumentException> { builder.setMethod("GET", content) })
    }

    @Test
    fun buildsOutputConfigOrNamesEveryMissingSlot() {
        val surface = DeferrableSurface()
        val range = DynamicRange()
        // Slots read as surface, sharedSurfaces, mirrorMode, surfaceGroupId and dynamicRange;
        // equality holds because OutputConfig is a data class and range is the same instance.
        assertEquals(OutputConfig(surface, listOf(surface), 1, 2, range), slots(surface, listOf(surface), 1, 2, range).buildRequest())
        // With every slot null, all five names are listed in slot order.
        assertEquals("Missing required properties: surface sharedSurfaces mirrorMode surfaceGroupId dynamicRange",
            message<IllegalStateException> { RequestBuilder(0).buildRequest() })
    }

    @Test
    fun buildsAudioSettingsAndRefusesBadValues() {
        // Here the slots read as source, capture rate, encode rate, channel count and format.
        assertEquals(AudioSettings(1, 44100, 48000, 2, 3), slots(1, 44100, 48000, 2, 3).buildAudioConfig())
        val refused = "Required settings missing or non-positive:"
        // Each case breaks a single field, zero in this case and negative in the next, and only
        // that field is named.
        assertEquals("$refused channelCount", message<IllegalArgumentException> { slots(1, 44100, 48000, 0, 3).buildAudioConfig() })
        assertEquals("$refused audioSource", message<IllegalArgumentException> { slots(-1, 44100, 48000, 2, 3).buildAudioConfig() })
    }

    @Test
    fun closesEachSurfaceAndReleasesRequests() {
        // Runs once without and once with an extra surface; the second request is passed only when
        // the extra surface exists.
        for (extra in listOf(null, DeferrableSurface())) {
            val surfaces = listOfNotNull(DeferrableSurface(), DeferrableSurface(), extra)
            val requests = listOf(SurfaceRequest(), SurfaceRequest())
            val state = SessionState(OutputSurfaces(surfaces[0], surfaces[1], extra), requests[0], requests[1].takeIf { extra != null })
            // The session state goes in the headers slot and a SurfaceNode in the body slot.
            slots(null, null, state, SurfaceNode(), null).closeSurfaces()
            // Every surface, whether two or three, must end up closed.
            assertEquals(surfaces.map { true }, surfaces.map { it.terminationFuture.isDone })
            // The main request is always released; the second only in the round where it was
            // passed.
            assertEquals(listOf(true, extra != null), requests.map { it.released })
        }
    }

    private val camera = CameraHandle()
    /**
     * 640 is wider than 400, so edges[0] has a camera transform and edges[1], at 320, does not.
     */
    private val edges = listOf(Dimension(640, 480), Dimension(320, 240))
        .map { OutputEdge(OutputEdge.StreamSpec(it), it.width > 400, DeferrableSurface()) }

    /**
     * A Consumer in the url slot, the slot LinkCallback reads, routes linked outputs into output;
     * edges[0] and edges[1] are the primary and secondary edges, and the entry pairs the config
     * with the edge to link.
     */
    private fun link(edge: OutputEdge) = slots(Consumer<Any> { output += it }, null, null, null, null).setupOutputEdge(
        camera, CameraHandle(), edges[0], edges[1],
        SimpleEntry(DualOutConfig(DualOutConfig.Config(Rectangle(1, 1), 90, true, 35), DualOutConfig.Config(Rectangle(2, 2), 180, false, 1)), edge)
    )

    @Test
    fun linksEdgeOnceWhenSurfaceIsProvided() {
        link(edges[1])
        // Providing the surface after linking must produce the output checked below.
        edges[1].settableSurface.provideSurface("surface")
        // Format 35 and each crop, rotation and mirroring come from the matching Config, and the
        // resolutions come from the edges' stream specs; the secondary transform expects no
        // camera.
        val primary = OutputTransform(Dimension(640, 480), Rectangle(1, 1), camera, 90, true)
        val secondary = OutputTransform(Dimension(320, 240), Rectangle(2, 2), null, 180, false)
        assertEquals(listOf(LinkedOutput("surface", 35, primary, secondary)), output)
        // Linking edges[1] a second time is refused.
        assertEquals("Consumer can only be linked once.", message<IllegalStateException> { link(edges[1]) })
        // Closing completes the termination future, so checkNotClosed fails when edges[0] is
        // linked.
        edges[0].settableSurface.close()
        assertEquals("Edge is already closed.", message<IllegalStateException> { link(edges[0]) })
    }

    @Test
    fun refusesSurfaceJobsOffTheMainThread() {
        val failures = mutableListOf<String?>()
        // A new thread's default name is not main, so the stub's check refuses both calls; join
        // makes both messages recorded before the assert.
        thread {
            // Empty slots are enough, since the thread check fails before any slot is read.
            failures += runCatching { RequestBuilder(0).closeSurfaces() }.exceptionOrNull()?.message
            failures += runCatching { link(edges[0]) }.exceptionOrNull()?.message
        }.join()
        assertEquals(List(2) { "Not in application's main thread" }, failures)
    }

    @Test
    fun createsProcessorCompatibleUnlessLegacy() {
        val levels = mapOf("legacy" to 2, "full" to 1)
        val listener = object : GraphListener {}
        val graph = StreamGraph()
        val session = CaptureSession()
        val streams = mapOf(1 to 2)
        val processors = levels.keys.map { id ->
            val context = CameraContext { CameraMetadata(levels.getValue(it)) }
            // Threads go in url, the config in method, the listener in headers, the context in
            // body and the graph in pending; operating mode 7 comes from the config.
            slots(CameraThreads(), CameraConfig(id, 7), listener, context, graph).createSessionProcessor(session, streams, emptyMap<Int, Int>())
        }
        // Legacy level 2 gives false and the full level gives true, in the map's insertion order.
        assertEquals(listOf(false, true), processors.map { it.compatible })
        with(processors[1]) {
            // Every argument and slot must reach the processor unchanged.
            assertEquals(listOf(session, streams, emptyMap<Int, Int>(), 7, listener, graph),
                listOf(this.session, streamToSurfaceMap, outputToSurfaceMap, operatingMode, this.listener, this.graph))
        }
    }

    @Test
    fun factoryBuildsNewSchedulerEachTimeSharingTheSingleton() {
        // Each get makes a new object and records it, so output counts the calls.
        fun provider(make: () -> Any) = object : Provider {
            override fun get(): Any = make().also { output += it }
        }
        // Slot order follows SchedulerImpl's constructor, and only the scheduler provider is
        // wrapped as a singleton; the executor runs tasks inline.
        val factory = slots(provider { Executor { it.run() } }, provider { object : Backends {} },
            SingletonProvider(provider { object : Scheduler {} }), provider { object : EventStorage {} }, provider { object : SyncGuard {} })
        val first = factory.get() as SchedulerImpl
        val second = factory.get() as SchedulerImpl
        assertSame(first.scheduler, second.scheduler)
        assertNotSame(first.syncGuard, second.syncGuard)
        // Two builds ask five providers each, but the singleton asks once, so 2 × 5 − 1 = 9.
        assertEquals(9, output.size)
    }

    /**
     * Five distinct events; the order checks rely on identity.
     */
    private val events = List(5) { GraphEvent() }

    /** A builder buffering through a channel of [capacity] to a collector that takes [taken] events per emit. */
    private fun buffering(capacity: Int, taken: Int) = slots(object : ListConsumer {
        // A List<*> is not an Iterable<Any>, so += adds the whole list as one element.
        override fun accept(list: List<*>) { output += list }
    }, object : Collector {
        // Takes at most taken events from the front per emit, so 0 leaves everything buffered.
        override suspend fun emit(buffer: ElementDeque) = repeat(minOf(taken, buffer.count)) { output += buffer.removeFirst() }
    }, null, BufferedChannel(capacity), ElementDeque())

    @Test
    fun emitsEveryEventInOrderOneAtATime() = runBlocking {
        val builder = buffering(10, 1)
        events.take(3).forEach { builder.offer(it) }
        // Three events are queued before the loop starts and two after, so both cases must be
        // drained.
        val job = launch { RequestBuilder.bufferAndEmit(builder) }
        // RunBlocking runs on one thread, so yield lets the launched loop run until it suspends.
        yield()
        events.drop(3).forEach { builder.offer(it) }
        yield()
        // All five must arrive in the order they were offered.
        assertEquals(events, output)
        // RunBlocking waits for its children, so the loop is cancelled to let the test end.
        job.cancel()
    }

    @Test
    fun refusesEventWhenChannelIsFull() {
        // Capacity 1: the first offer fills the channel, and the second gets false instead of
        // suspending.
        val builder = buffering(1, 1)
        assertTrue(builder.offer(events[0]))
        assertFalse(builder.offer(events[1]))
    }

    @Test
    fun cancellationFlushesLeftoversToConsumerAndIsRethrown() = runBlocking {
        // The collector takes nothing, so all five events stay buffered until cancellation.
        val builder = buffering(10, 0)
        events.forEach { builder.offer(it) }
        var thrown: Throwable? = null
        val job = launch {
            try {
                RequestBuilder.bufferAndEmit(builder)
            } catch (e: Throwable) {
                thrown = e
            }
        }
        yield()
        job.cancel()
        job.join()
        // The leftover five reach the consumer as a single list, the only element of output.
        assertEquals(listOf(events), output)
        // The CancellationException reaches the catch, so it is rethrown after the flush.
        assertTrue(thrown is CancellationException)
    }
}
