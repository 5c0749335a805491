package events

/** Implemented by the caller. */
interface EventStorage
