/*
 * Declares an empty event class, compared only by identity.
 */
package capture

class GraphEvent
