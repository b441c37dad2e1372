package io.objectbox

/**
 * ObjectBox's store held in memory, for tests: the store's native library is served for x86 Linux
 * only, so code that reads a store through [BoxStore.boxFor] and [Box.getAll] is tested against this
 * one on every architecture. Both objects are made without running their constructors, which open
 * the native store.
 */
class InMemoryBoxStore private constructor() : BoxStore(null) {
    private lateinit var contents: Map<Class<*>, List<Any>>

    @Suppress("UNCHECKED_CAST")
    override fun <T> boxFor(entityClass: Class<T>): Box<T> =
        InMemoryBox.holding(contents[entityClass].orEmpty() as List<T>)

    companion object {
        /** A store whose boxes hold [entities], each in the box of its class. */
        fun of(vararg entities: Any): BoxStore =
            allocate(InMemoryBoxStore::class.java).apply { contents = entities.groupBy { it.javaClass } }
    }
}

class InMemoryBox<T> private constructor() : Box<T>(null, null) {
    private lateinit var items: List<T>

    override fun getAll(): List<T> = ArrayList(items)

    companion object {
        fun <T> holding(items: List<T>): Box<T> =
            @Suppress("UNCHECKED_CAST")
            (allocate(InMemoryBox::class.java) as InMemoryBox<T>).apply { this.items = items }
    }
}

private fun <T> allocate(type: Class<T>): T {
    val unsafeType = Class.forName("sun.misc.Unsafe")
    val unsafe = unsafeType.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    return type.cast(unsafeType.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type))
}
