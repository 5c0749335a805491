package scheduling

/** The body of an HTTP request; implemented by the caller. */
interface RequestContent
