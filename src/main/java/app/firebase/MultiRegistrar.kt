/*
 * Implements several callback interfaces in one class, and an integer kind selects what some of
 * them do. As a component factory, kind 0 reads a set from the container and pairs it with a
 * lazily created process-wide ServiceHolder, kind 10 passes the container to one static
 * FirebaseSessionsRegistrar method, and every other kind passes it to another. As a key parser,
 * kind 6 and all other kinds each check a type URL, parse a protobuf key, and require version 0
 * and a matching size before returning a fresh object. The other overrides encode a session event
 * as UTF-8 bytes, report the app's target SDK as text, and ignore failures.
 */
package app.firebase

import android.content.Context
import android.util.Log
import android.view.SurfaceControl
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.j_2
import com.google.crypto.tink.shaded.protobuf.r_2
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import d0.o
import h.h_2
import i0.d0_2
import i0.l_2
import j0.g_2
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttributeView
import java.security.GeneralSecurityException
import k1.q0_2
import k1.r0_2
import kotlin.text.Charsets
import p0.m_2

/**
 * Only c and a branch on kind. apply, d and b behave the same for every kind.
 */
class MultiRegistrar(@JvmField val kind: Int) :
    p0.c,
    d0.b_2,
    h_2,
    h.e,
    h1.e {
    // Kind 9; the argument is not kept.
    constructor(source: k1.l_2) : this(9)

    /**
     * Kind 0 builds its result from the container and the shared holder, kind 10 uses
     * FirebaseSessionsRegistrar.b, and every remaining kind uses FirebaseSessionsRegistrar.a.
     */
    override fun c(container: c0.a_2): Any =
        when (kind) {
            0 -> {
                // The set is read from the container before the holder is resolved, and both are
                // passed to h1.c.
                val instances = container.d(m_2.a(h1.a_2::class.java))
                // Lazily creates the shared holder with double-checked locking.
                var registrar = ServiceHolder.instance
                // The first check reads the @Volatile ServiceHolder.instance without a lock, so it
                // is cheap once the holder exists.
                if (registrar == null) {
                    synchronized(ServiceHolder::class.java) {
                        // Reading the field again under the class lock means that when two threads
                        // both see null above, only one of them creates the holder.
                        registrar = ServiceHolder.instance
                        if (registrar == null) {
                            // The one-argument constructor with kind 0 gives the holder an empty
                            // HashSet as its payload.
                            registrar = ServiceHolder(0)
                            ServiceHolder.instance = registrar
                        }
                    }
                }
                h1.c(instances, registrar)
            }
            10 ->
                FirebaseSessionsRegistrar.b(container)
            else ->
                FirebaseSessionsRegistrar.a(container)
        }

    override fun d(exception: Exception) {
        // Failures are ignored.
    }

    /**
     * An event that is not a q0_2 fails the cast with ClassCastException. The event is turned into
     * a String by r0_2.b.d, and that text is encoded as UTF-8.
     */
    override fun apply(event: Any?): Any {
        val eventTyped = event as q0_2
        val eventBytes =
            r0_2.b
                .d(eventTyped).toByteArray(Charsets.UTF_8)
        // The log text is a constant and does not read the event.
        Log.d("EventGDTLogger", "Session Event Type: SESSION_START")
        return eventBytes
    }

    /**
     * A wrong type URL throws IllegalArgumentException before the try. Only protobuf parse errors
     * are turned into GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    override fun a(serialization: o): w.b_2 =
        when (kind) {
            6 -> {
                if ((serialization.b as String) != "type.googleapis.com/google.crypto.tink.AesCtrHmacStreamingKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesCtrHmacStreamingParameters.parseParameters")
                }
                try {
                    // serialization.d is parsed as the key message with r_2.a() as the extension
                    // registry.
                    val key = l_2.C(serialization.d as j_2, r_2.a())
                    // A key whose A() is not 0 is rejected, so only version 0 passes.
                    if (key.A() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    // The parameters come from the key's z() and the length of its y() bytes.
                    val params = j0.d.b(key.z(), key.y().size())
                    val bytes = key.y().f()
                    val keyHolder = ServiceHolder(l0.a_2.a(bytes), 5)
                    // The parameters' b must equal the byte count held by the wrapped l0.a_2. For
                    // example, when params.b is 32 and the key bytes number 16, this throws.
                    if (params.b != (keyHolder.payload as l0.a_2).a_3.size) {
                        throw GeneralSecurityException("Key size mismatch")
                    }
                    // This new object is the branch's result. The parsed key and parameters are
                    // used only in the checks above.
                    j0.a_2()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesCtrHmacStreamingKey failed")
                }
            }
            else -> {
                // Every kind other than 6 takes this branch, with the same steps as above but for
                // the AES-GCM-HKDF key type.
                if ((serialization.b as String) != "type.googleapis.com/google.crypto.tink.AesGcmHkdfStreamingKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesGcmHkdfStreamingParameters.parseParameters")
                }
                try {
                    val key = d0_2.C(serialization.d as j_2, r_2.a())
                    if (key.A() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val params = g_2.a(key.z(), key.y().size())
                    val bytes = key.y().f()
                    val keyHolder = ServiceHolder(l0.a_2.a(bytes), 5)
                    if (params.b != (keyHolder.payload as l0.a_2).a_3.size) {
                        throw GeneralSecurityException("Key size mismatch")
                    }
                    j0.e()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesGcmHkdfStreamingKey failed")
                }
            }
        }

    /**
     * The safe call only guards a null applicationInfo, because targetSdkVersion is a plain Int.
     * For example, a target of 34 gives "34", and a missing applicationInfo gives the empty
     * string.
     */
    override fun b(context: Context): String =
        context.applicationInfo?.targetSdkVersion?.toString() ?: ""

    /**
     * These helpers either return java.nio enum constants or cast their argument. A null argument
     * casts to null, and an argument of the wrong type throws ClassCastException.
     */
    companion object {
        @JvmStatic
        fun asTransaction(value: Any?): SurfaceControl.Transaction? =
            value as SurfaceControl.Transaction?

        @JvmStatic
        fun followLinks(): FileVisitOption =
            FileVisitOption.FOLLOW_LINKS

        /**
         * The getter reads the enum constant on each access and stores nothing.
         */
        @JvmStatic
        val CONTINUE: FileVisitResult
            get() =
                FileVisitResult.CONTINUE

        @JvmStatic
        fun asFileVisitResult(value: Any?): FileVisitResult? =
            value as FileVisitResult?

        @JvmStatic
        fun noFollowLinks(): LinkOption =
            LinkOption.NOFOLLOW_LINKS

        @JvmStatic
        fun asPath(value: Any?): Path? =
            value as Path?

        @JvmStatic
        fun replaceExisting(): StandardCopyOption =
            StandardCopyOption.REPLACE_EXISTING

        @JvmStatic
        fun append(): StandardOpenOption =
            StandardOpenOption.APPEND

        @JvmStatic
        fun basicFileAttributesClass(): Class<*> =
            BasicFileAttributes::class.java

        @JvmStatic
        val SKIP_SUBTREE: FileVisitResult
            get() =
                FileVisitResult.SKIP_SUBTREE

        @JvmStatic
        val TERMINATE: FileVisitResult
            get() =
                FileVisitResult.TERMINATE

        @JvmStatic
        fun fileAttributeViewClass(): Class<*> =
            FileAttributeView::class.java
    }
}
