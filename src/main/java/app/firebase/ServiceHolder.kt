/*
 * Holds one untyped payload whose meaning depends on which method is called and, for b and the
 * secondary constructor, on kind. Depending on the caller, it acts as a no-argument object
 * factory, a builder of a component graph from an app Context, a collect method that runs a stored
 * suspend block, a serializer, a provider, and a Task callback that resumes a waiting
 * continuation. Each method casts payload to the type it needs, so a holder built with a payload
 * meant for another method fails with ClassCastException. The companion keeps the shared instance
 * that MultiRegistrar creates and maps network capabilities to transport labels.
 */
package app.firebase

import android.content.Context
import android.net.NetworkCapabilities
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import d0.q_2
import java.io.IOException
import java.io.StringWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import k.k_2
import k.n_2
import k1.o0_2
import k1.w0_2
import kotlin.coroutines.coroutineContext
import p2.g_2
import s1.o
import s1.t
import s2.h_2
import s2.i_2
import t2.j_2

class ServiceHolder(
    @JvmField var payload: Any?,
    @JvmField val kind: Int
) : m.b_2, o, h_2, t0.a_2, OnCompleteListener<Any?> {
    /**
     * Kind 2 leaves payload null. Any other kind starts with an empty HashSet.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            2 -> {
                // Kind 2 keeps no payload.
            }
            else ->
                payload = HashSet<Any?>()
        }
    }

    /**
     * The block is stored with kind 9, which is the payload shape collect casts to.
     */
    constructor(block: Function2<*, *, *>) : this(block, 9)

    /**
     * Kind 7 treats payload as a Class. Every other kind treats it as a Constructor, which is
     * invoked with no arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun b(): Any? =
        when (kind) {
            7 -> {
                val type = payload as Class<Any>
                try {
                    // Any exception from t.a.a is rethrown as a RuntimeException with a hint about
                    // adding an InstanceCreator, a TypeAdapter or a no-args constructor.
                    t.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator" +
                            " or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
            else -> {
                val ctor = payload as Constructor<Any>
                try {
                    ctor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + v1.c.b(ctor) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The cause is unwrapped so that the error thrown inside the constructor
                    // itself becomes the cause, not the reflection wrapper.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + v1.c.b(ctor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    v1.c.a
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
        }

    /**
     * Throws IllegalStateException when payload is not a Context. Fields are set in order because
     * each later one reads earlier ones: d and e use c, f uses e and c, and g uses b, c, d and f.
     */
    fun buildGraph(): k_2 {
        val appContext = payload as Context? ?: throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        return k_2().apply {
            b = m.a_2.a(n_2.a)
            c = m.c(appContext)
            d =
                m.a_2.a(
                    android.support.v4.media.h_2(
                        7,
                        c,
                        ServiceHolder(c, 4)
                    )
                )
            e =
                o1.n_2(c, 2)
            f =
                m.a_2.a(
                    o0_2(
                        e,
                        m.a_2.a(
                            o1.n_2(c, 1)
                        ),
                        4
                    )
                )
            // One instance is passed to w0_2, to the c0.a_2 and to q_2, so all three share the
            // same object and not separate copies.
            val sharedFactory = b0.a_2(c, f, y0.d(14), 8)
            g =
                m.a_2.a(
                    b0.a_2(
                        w0_2(
                            b,
                            d,
                            sharedFactory,
                            f,
                            f
                        ),
                        c0.a_2(0).also {
                            it.b = c
                            it.c = d
                            it.d_2 = f
                            it.e = sharedFactory
                            it.f = b
                            it.g = f
                            it.h = f
                        },
                        q_2(
                            9,
                            b,
                            f,
                            sharedFactory,
                            f
                        ),
                        5
                    )
                )
        }
    }

    override suspend fun collect(collector: i_2) {
        // The collector is wrapped with the caller's coroutine context before the stored block
        // runs.
        val safeCollector = j_2(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (payload as suspend (i_2) -> Unit)(safeCollector)
        } finally {
            // The release is in finally, so it also happens when the block throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * payload must be a v0.d. Its a, b, c and d configure the writer, and src is written into a
     * StringWriter.
     */
    fun serialize(src: Any?): String =
        StringWriter()
            .also {
                try {
                    (payload as v0.d).run {
                        v0.e(it, a, b, c, d).run {
                            h(src)
                            j()
                            // Flushing pushes any buffered output into the StringWriter before its
                            // text is read.
                            b.flush()
                        }
                    }
                } catch (e: IOException) {
                }
            }.toString()

    /**
     * payload must be an m.c. Each call builds a new b0.a_2 from its b, cast to Context.
     */
    override fun get(): Any =
        (payload as m.c).run {
            b0.a_2(b as Context?, y0.d(26), y0.d(25), 7)
        }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        (payload as g_2<Any?>).run {
            task.exception?.let {
                resumeWith(Result.failure(it))
            } ?: task.run {
                if (isCanceled) {
                    n(null)
                } else {
                    resumeWith(Result.success(result))
                }
            }
        }
    }

    companion object {
        @JvmField
        @Volatile
        var instance: ServiceHolder? = null

        /**
         * A null capabilities object, or one without NET_CAPABILITY_INTERNET, gives ["none"].
         */
        @JvmStatic
        fun transportTypes(capabilities: NetworkCapabilities?): ArrayList<String> =
            when {
                capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                    arrayListOf("none")
                else ->
                    arrayListOf<String>().apply {
                        // Several labels can appear in a fixed order. For example, Wi-Fi under a
                        // VPN gives ["wifi", "vpn"]. Wi-Fi Aware also counts as wifi.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) add("wifi")
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("mobile")
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
                        // A network with internet over a transport that none of the checks above
                        // match gives ["other"].
                        if (isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) add("other")
                        if (isEmpty()) add("none")
                    }
            }
    }
}
