/*
 * By lazy defaults to synchronized mode, so concurrent first calls still reach the wrapped
 * provider only once.
 */
package factories

import providers.Provider

/** Asks [provider] once, thread-safely, and returns that same instance ever after. */
class SingletonProvider(provider: Provider) : Provider {
    private val instance by lazy { provider.get() }

    override fun get(): Any = instance
}
