package capture

/** Implemented by the caller. */
interface GraphListener
