package inject

import providers.Provider

/** A provider that builds a new instance on each get(). */
interface Factory : Provider
