package sync

/** Implemented by the caller. */
interface SyncGuard
