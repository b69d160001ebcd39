/*
 * Four shared instances select, by kind, which Executor to fetch from a container. Kinds 0, 1 and
 * 2 each use their own marker class, and any other kind uses a fourth one. The result is cast to
 * Executor and wrapped before it is returned.
 */
package app.component

import c0.a_2
import p0.c
import p0.m_2
import p2.y0_2
import java.util.concurrent.Executor

class ExecutorRegistrar(@JvmField val kind: Int) : c {
    companion object {
        @JvmField
        val BLOCKING = ExecutorRegistrar(0)

        @JvmField
        val LITE = ExecutorRegistrar(1)

        @JvmField
        val UI = ExecutorRegistrar(2)

        @JvmField
        val BACKGROUND = ExecutorRegistrar(3)
    }

    /**
     * The cast throws ClassCastException when the container's f yields something that is not an
     * Executor.
     */
    override fun c(container: a_2): Any =
        y0_2(
            when (kind) {
                0 -> container.f(m_2(o0.a_2::class.java, Executor::class.java))
                1 -> container.f(m_2(o0.c::class.java, Executor::class.java))
                2 -> container.f(m_2(o0.b_2::class.java, Executor::class.java))
                else -> container.f(m_2(o0.d::class.java, Executor::class.java))
            } as Executor
        )
}
