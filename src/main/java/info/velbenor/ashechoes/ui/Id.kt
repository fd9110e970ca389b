/*
 * Hands out strictly increasing ids from the clock; every Id instance shares one counter under a
 * single lock.
 */
package info.velbenor.ashechoes.ui

/**
 * 递增的唯一id：毫秒时间左移12位，同一毫秒内加序号，跨次运行也递增。
 */
class Id {
    companion object {
        private var last = 0L
    }

    fun nextId(): Long = synchronized(Id) {
        // Example: two calls in the same millisecond t give t shl 12 and then (t shl 12) + 1.
        last = maxOf(System.currentTimeMillis() shl 12, last + 1)
        last
    }
}
