/*
 * Casts a builder's loosely typed slots into a request, and parses http or https URL text into a
 * WebUrl that always carries a port.
 */
package http

import app.camerax.RequestBuilder
import header.HeaderList
import scheduling.RequestContent
import java.net.URI

class HttpRequest(builder: RequestBuilder) {
    /**
     * Each cast throws ClassCastException if the slot holds another type; toList copies the
     * headers, so later builder changes do not reach this request.
     */
    val url = builder.url as WebUrl
    val method = builder.method as String
    val headers = (builder.headers as HeaderList).namesAndValues.toList()
    val body = builder.body as RequestContent?

    override fun toString() = "HttpRequest{method=$method, url=$url, headers=$headers}"
}

class WebUrl(val scheme: String, val host: String, val port: Int, val path: String, val query: String?) {
    override fun toString() = "$scheme://$host:$port$path" + (query?.let { "?$it" } ?: "")
}

class WebUrlParser {
    private var url: WebUrl? = null

    /** Returns 1 when [input], resolved against [base] if given, is an absolute http or https URL with a host. */
    fun parse(base: WebUrl?, input: String): Int {
        // A syntax error or a failed resolve gives 0 instead of throwing.
        val uri = runCatching { base?.let { URI(it.toString()).resolve(input) } ?: URI(input) }.getOrNull() ?: return 0
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https" || uri.host == null) return 0
        // URI reports -1 when there is no port, so the scheme's default fills in: 80 for http and
        // 443 for https.
        val port = if (uri.port == -1) (if (scheme == "http") 80 else 443) else uri.port
        if (port > 65535) return 0
        // An empty path becomes "/", and the raw path and query keep their percent-escapes.
        url = WebUrl(scheme, uri.host, port, uri.rawPath.ifEmpty { "/" }, uri.rawQuery)
        return 1
    }

    /**
     * Call this only after parse has returned 1; before that, url is null and the !! throws.
     */
    fun build(): WebUrl = url!!
}
