/*
 * Holds an executor, backends, scheduler, event storage and sync guard as a Scheduler that adds no
 * behavior of its own.
 */
package runtime

import backend.Backends
import events.EventStorage
import scheduling.Scheduler
import sync.SyncGuard
import java.util.concurrent.Executor

class SchedulerImpl(
    val executor: Executor,
    val backends: Backends,
    val scheduler: Scheduler,
    val eventStorage: EventStorage,
    val syncGuard: SyncGuard
) : Scheduler
