/*
 * Builds a request from a secure websocket URL with one header, then prints it.
 */
package example

import app.camerax.RequestBuilder

fun main() {
    val builder = RequestBuilder()
    builder.setUrl("wss://example.com/socket?v=1")
    builder.addHeader("Accept", "application/json")
    println(builder.build())
}
