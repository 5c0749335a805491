package backend

/** Implemented by the caller. */
interface Backends
