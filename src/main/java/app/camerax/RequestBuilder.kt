package app.camerax

import camera.DynamicRange
import camera.OutputTransform
import camera.SurfaceRequest

import surface.CameraHandle
import surface.DeferrableSurface
import surface.OutputConfig

import androidx.camera.core.Logger
import androidx.camera.core.impl.utils.Threads

import com.google.common.util.concurrent.MoreExecutors.directExecutor
import java.util.concurrent.Executor
import okhttp3.internal.http.HttpMethod

import audio.AudioSettings
import backend.Backends
import callbacks.LinkCallback
import channels.BufferedChannel
import channels.ChannelFailure
import channels.ChannelResults
import checks.Preconditions
import consumers.ListConsumer
import deque.ElementDeque
import deque.Lists
import dual.DualOutConfig
import events.EventStorage
import factories.SingletonProvider
import flow.Collector
import futures.FutureUtils
import header.HeaderList
import http.HttpRequest
import http.WebUrl
import http.WebUrlParser
import inject.Factory
import processing.LinkFunction
import processing.OutputEdge
import providers.Provider
import runtime.SchedulerImpl
import scheduling.RequestContent
import scheduling.Scheduler
import session.SessionState
import sync.SyncGuard

import pipe.CameraConfig
import pipe.CameraMetadata
import pipe.StreamGraph

import graph.CameraContext
import graph.CaptureSession
import graph.SessionProcessor

import pipeline.CameraThreads

import capture.GraphEvent
import capture.GraphListener

/**
 * Holds five untyped slots that each method reads by casting them to the types it needs. The same
 * fields therefore act as HTTP request parts, surface outputs, audio settings, camera wiring,
 * providers or a channel with its buffer, depending on the method. A method called while the slots
 * hold other types fails at the cast.
 */
class RequestBuilder : Factory {
    @JvmField
    var url: Any? = null
    /**
     * setMethod stores the request content here, while fail, offer and bufferAndEmit read this
     * slot as the BufferedChannel.
     */
    @JvmField
    var body: Any? = null
    /**
     * fail and bufferAndEmit share this slot as the ElementDeque that collects channel elements;
     * the builder methods read it as a DynamicRange or an audio format.
     */
    @JvmField
    var pending: Any? = null
    @JvmField
    var method: Any? = null
    @JvmField
    var headers: Any? = null

    /**
     * Starts as a GET with a new HeaderList while url stays null, so build() throws until setUrl
     * succeeds.
     */
    constructor() {
        method = "GET"
        headers = HeaderList(18)
    }

    /**
     * Leaves every slot null, so the caller must fill the fields before calling any method that
     * casts them to non-null types.
     */
    constructor(variant: Int)

    /**
     * Every null property is recorded before failing, so one IllegalStateException names all of
     * them. For example, url and body both null give "Missing required properties: surface
     * surfaceGroupId". A non-null value of the wrong type fails its cast before the null check.
     */
    fun buildRequest(): OutputConfig {
        val missingProperties = mutableListOf<String>()
        if ((url as DeferrableSurface?) == null) {
            missingProperties += " surface"
        }
        if ((method as List<*>?) == null) {
            missingProperties += " sharedSurfaces"
        }
        if ((headers as Int?) == null) {
            missingProperties += " mirrorMode"
        }
        if ((body as Int?) == null) {
            missingProperties += " surfaceGroupId"
        }
        if ((pending as DynamicRange?) == null) {
            missingProperties += " dynamicRange"
        }
        check(missingProperties.isEmpty()) { "Missing required properties:${missingProperties.joinToString("")}" }
        return OutputConfig(
            url as DeferrableSurface,
            method as List<*>,
            headers as Int,
            body as Int,
            pending as DynamicRange
        )
    }

    /**
     * Only url is validated here, and a null url throws IllegalStateException; the builder itself
     * is handed to HttpRequest.
     */
    fun build(): HttpRequest {
        if ((url as WebUrl?) == null) {
            throw IllegalStateException("url == null")
        }
        return HttpRequest(this)
    }

    /**
     * The settings object is constructed before validation, and the casts to non-null Int fail on
     * a null slot before any check runs. Source and format use -1 as unset, while rates and the
     * channel count must be positive. For example, captureSampleRate 0 and channelCount -1 make
     * require throw IllegalArgumentException with "... non-positive: captureSampleRate
     * channelCount".
     */
    fun buildAudioConfig(): AudioSettings {
        val audioSource = url as Int
        val captureSampleRate = method as Int
        val encodeSampleRate = headers as Int
        val channelCount = body as Int
        val audioFormat = pending as Int
        val audioConfig = AudioSettings(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat)
        val missingRequiredProperties = buildString {
            if (audioSource == -1) append(" audioSource")
            if (captureSampleRate <= 0) append(" captureSampleRate")
            if (encodeSampleRate <= 0) append(" encodeSampleRate")
            if (channelCount <= 0) append(" channelCount")
            if (audioFormat == -1) append(" audioFormat")
        }
        require(missingRequiredProperties.isEmpty()) {
            "Required settings missing or non-positive:$missingRequiredProperties"
        }
        return audioConfig
    }

    /**
     * Must run on the main thread. The primary, secondary and extra outputs are closed in that
     * order, and each termination future gets a listener tagged 0, 1 or 2. Only the primary and
     * extra listeners carry a request. directExecutor runs each listener on whichever thread
     * completes the future.
     */
    fun closeSurfaces() {
        Threads.checkMainThread()
        val state = headers as SessionState
        val outputs = state.outputs as OutputSurfaces
        val mainRequest = state.mainRequest as SurfaceRequest
        val extraRequest = state.extraRequest as SurfaceRequest?
        val primary = outputs.primary!!
        primary.close()
        FutureUtils.nonCancellable(primary.terminationFuture).addListener(SurfaceCallback(mainRequest, 0), directExecutor())
        val secondary = outputs.secondary
        if (secondary != null) {
            secondary.close()
            FutureUtils.nonCancellable(secondary.terminationFuture).addListener(SurfaceCallback(null, 1), directExecutor())
        }
        // The extra output is closed only when more than one surface is registered, even if extra
        // is set.
        if (outputs.surfaces.size > 1) {
            val extra = outputs.extra
            if (extra != null) {
                extra.close()
                FutureUtils.nonCancellable(extra.terminationFuture).addListener(SurfaceCallback(extraRequest, 2), directExecutor())
            }
        }
        body as SurfaceNode
    }

    /**
     * The compatibility flag comes from metadata looked up by config.cameraId through the
     * context's provider. Both maps are passed to SessionProcessor as given.
     */
    fun createSessionProcessor(
        session: CaptureSession,
        streamToSurfaceMap: Map<*, *>,
        outputToSurfaceMap: Map<*, *>
    ): SessionProcessor {
        val threads = url as CameraThreads
        val config = method as CameraConfig
        val operatingMode = config.operatingMode
        val listener = headers as GraphListener
        val graph = pending as StreamGraph
        val context = body as CameraContext
        val metadata = context.metadataProvider.getMetadata(config.cameraId)
        val compatible = CameraMetadata.isCompatible(metadata)
        return SessionProcessor(session, threads, operatingMode, streamToSurfaceMap, outputToSurfaceMap, listener, graph, compatible)
    }

    /**
     * Builds one OutputTransform per camera from that edge's resolution and the matching half of
     * the DualOutConfig key. The camera handle is included only when the edge has a camera
     * transform. The output format is taken from the primary config alone.
     */
    fun setupOutputEdge(
        primaryCamera: CameraHandle?,
        secondaryCamera: CameraHandle?,
        primaryEdge: OutputEdge,
        secondaryEdge: OutputEdge,
        entry: Map.Entry<*, *>
    ) {
        val value = entry.value as OutputEdge?
        Logger.d("DualSurfaceProcessorNode", "     -> outputEdge = $value")
        val primaryTransform = OutputTransform(
            primaryEdge.streamSpec.resolution,
            (entry.key as DualOutConfig).primaryConfig.cropRect,
            if (primaryEdge.hasCameraTransform) primaryCamera else null,
            (entry.key as DualOutConfig).primaryConfig.rotationDegrees,
            (entry.key as DualOutConfig).primaryConfig.mirroring
        )
        val secondaryTransform = OutputTransform(
            secondaryEdge.streamSpec.resolution,
            (entry.key as DualOutConfig).secondaryConfig.cropRect,
            if (secondaryEdge.hasCameraTransform) secondaryCamera else null,
            (entry.key as DualOutConfig).secondaryConfig.rotationDegrees,
            (entry.key as DualOutConfig).secondaryConfig.mirroring
        )
        val format = (entry.key as DualOutConfig).primaryConfig.format
        // An entry with no edge throws here, after both transforms are built but before the
        // main-thread check.
        value!!
        Threads.checkMainThread()
        value.checkNotClosed()
        // An edge links only once: the flag is set right after the check, so a second call fails
        // even while the first surface future is still pending.
        Preconditions.checkState("Consumer can only be linked once.", !value.consumerLinked)
        value.consumerLinked = true
        val settableSurface = value.settableSurface
        // Once the settable surface's future completes, LinkFunction receives it together with the
        // format and both transforms. Its result goes to LinkCallback, and both steps run on the
        // completing thread.
        FutureUtils.addCallback(
            FutureUtils.transform(
                settableSurface.surfaceFuture(),
                LinkFunction(value, settableSurface, format, primaryTransform, secondaryTransform),
                directExecutor()
            ),
            LinkCallback(22, this, value),
            directExecutor()
        )
    }

    /**
     * Each call asks the five providers in slot order, url through pending, and wraps their
     * results in a new SchedulerImpl.
     */
    override fun get(): Any {
        val executor = (url as Provider).get() as Executor
        val backends = (method as Provider).get() as Backends
        val scheduler = (headers as SingletonProvider).get() as Scheduler
        val eventStorage = (body as Provider).get() as EventStorage
        val syncGuard = (pending as Provider).get() as SyncGuard
        return SchedulerImpl(executor, backends, scheduler, eventStorage, syncGuard)
    }

    /**
     * Requires headers to still hold the HeaderList set by the no-argument constructor.
     */
    fun addHeader(name: String, value: String) {
        (headers as HeaderList).add(name, value)
    }

    /**
     * Per the HTTP method rules, GET with content or POST without content throws
     * IllegalArgumentException. Both fields change only after every check passes, so a rejected
     * call leaves the builder as it was.
     */
    fun setMethod(method: String?, body: RequestContent?) {
        if (method == null || method.length == 0) {
            throw IllegalArgumentException("method == null || method.length() == 0")
        }
        if (body != null && !HttpMethod.permitsRequestBody(method)) {
            throw IllegalArgumentException("method $method must not have a request body.")
        }
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            throw IllegalArgumentException("method $method must have a request body.")
        }
        this.method = method
        this.body = body
    }

    // Closes the channel and hands whatever is still buffered to the consumer.
    fun fail(cause: Throwable) {
        val buffer = pending as ElementDeque
        val channel = body as BufferedChannel
        // When close returns false, nothing is drained or delivered. Otherwise the remaining
        // elements join whatever bufferAndEmit left in the shared buffer and are delivered
        // together.
        if (channel.close(cause, false)) {
            var element = channel.tryReceive()
            while (element !is ChannelFailure) {
                ChannelResults.check(element)
                buffer.addLast(element)
                element = channel.tryReceive()
            }
            // An empty buffer skips the consumer, so it is never handed an empty list from here.
            if (!buffer.isEmpty()) {
                (url as ListConsumer).accept(Lists.copyOf(buffer))
                buffer.clear()
            }
        }
    }

    fun removeHeader(name: String) {
        (headers as HeaderList).removeAll(name)
    }

    /**
     * Does not suspend: the result is false whenever trySend yields a ChannelFailure, and true
     * otherwise.
     */
    fun offer(event: GraphEvent): Boolean {
        return (body as BufferedChannel).trySend(event) !is ChannelFailure
    }

    fun setUrl(url: String?) {
        if (url == null) {
            throw IllegalArgumentException("url == null")
        }
        var finalUrl = url
        // WebSocket schemes are mapped to their HTTP equivalents.
        if (url.regionMatches(0, "ws:", 0, 3, ignoreCase = true)) {
            finalUrl = "http:" + url.substring(3)
        } else if (url.regionMatches(0, "wss:", 0, 4, ignoreCase = true)) {
            finalUrl = "https:" + url.substring(4)
        }
        val parser = WebUrlParser()
        var parsed: WebUrl? = null
        // Only a parse result of 1 counts as success; any other result leaves parsed null and
        // throws with the rewritten URL in the message.
        if (parser.parse(null, finalUrl) == 1) {
            parsed = parser.build()
        }
        if (parsed == null) {
            throw IllegalArgumentException("unexpected url: $finalUrl")
        }
        this.url = parsed
    }

    companion object {
        @JvmField
        var num = 0

        // Receives elements from the channel and emits them to the collector in batches,
        // draining everything already available before each emit.
        @JvmStatic
        suspend fun bufferAndEmit(builder: RequestBuilder) {
            val channel = builder.body as BufferedChannel
            val buffer = builder.pending as ElementDeque
            try {
                while (true) {
                    // Suspends until at least one element arrives, so the buffer is never empty
                    // when the inner loop starts.
                    buffer.addLast(channel.receive())
                    while (!buffer.isEmpty()) {
                        var element = channel.tryReceive()
                        while (element !is ChannelFailure) {
                            ChannelResults.check(element)
                            buffer.addLast(element)
                            element = channel.tryReceive()
                        }
                        // The collector is expected to remove what it handles. For example, with 3
                        // buffered, if emit removes 2 the count changes, so the loop drains again
                        // and re-emits with the leftover. If emit removes none, the inner loop
                        // breaks and waits for new input rather than re-emitting the same
                        // elements.
                        val countBeforeEmit = buffer.count
                        (builder.method as Collector).emit(buffer)
                        if (countBeforeEmit == buffer.count) break
                    }
                }
            } catch (e: Throwable) {
                // Any throwable from receive or emit closes the channel with that cause and
                // flushes the buffer through fail before it is rethrown.
                builder.fail(e)
                throw e
            }
        }
    }
}
