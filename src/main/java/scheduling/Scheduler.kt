package scheduling

/** Implemented by the caller. */
interface Scheduler
