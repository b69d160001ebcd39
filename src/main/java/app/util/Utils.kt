/*
 * Top-level helpers. They include null-checked accessors that return a length or an iterator,
 * indexed reads that pass an element in its unsigned form to a callback, small map builders,
 * callbacks that deliver a success or an AndroidWebKitError failure, and a lookup from JSON token
 * number to name.
 */
package app.util

import io.flutter.plugins.webviewflutter.AndroidWebKitError
import java.util.Collections
import kotlin.jvm.internal.Intrinsics

/**
 * Each null check throws with the matching name when its argument is null. transform is only
 * checked and is never called.
 */
fun checkedLength(
    sequence: CharSequence,
    sequenceName: String,
    transform: (Any?) -> Any?,
    transformName: String,
): Int {
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return sequence.length
}

/**
 * The Int is reinterpreted as unsigned, so negative values wrap. For example, 1u plus -1 adds
 * 4294967295u and gives 0u.
 */
fun UInt.plus(value: Int): UInt {
    return this + value.toUInt()
}

/**
 * The sum is plain Int arithmetic and wraps on overflow. For example, 1..5 with offset 2 gives 7.
 */
fun IntRange.checkedEnd(offset: Int): Int {
    return this.endInclusive + offset
}

fun CharSequence.checkedAt(index: Int, transform: (Any?) -> Any?): Any? {
    return transform(this[index])
}

/**
 * The byte is widened to unsigned before transform sees it, so -1 arrives as 255.
 */
fun ByteArray.checkedAt(index: Int, transform: (Any?) -> Any?): Any? {
    return transform(this[index].toUByte())
}

fun IntArray.checkedAt(index: Int, transform: (Any?) -> Any?): Any? {
    return transform(this[index].toUInt())
}

fun LongArray.checkedAt(index: Int, transform: (Any?) -> Any?): Any? {
    return transform(this[index].toULong())
}

fun ShortArray.checkedAt(index: Int, transform: (Any?) -> Any?): Any? {
    return transform(this[index].toUShort())
}

fun Class<*>.checkedCanonicalName(builder: StringBuilder): String {
    return builder.append(this.canonicalName).toString()
}

/**
 * Any value already stored under key is replaced with a new empty list, and that list is returned.
 */
fun LinkedHashMap<Any?, Any?>.getOrPutLinked(key: Any?): ArrayList<Any?> {
    val value = ArrayList<Any?>()
    this[key] = value
    return value
}

/**
 * Behaves like the LinkedHashMap version: the key always gets a fresh list, and any earlier value
 * is dropped.
 */
fun MutableMap<Any?, Any?>.getOrPut(key: Any?): ArrayList<Any?> {
    val value = ArrayList<Any?>()
    this[key] = value
    return value
}

/**
 * Returns a new HashMap whose single entry maps the receiver class to value.
 */
fun Class<*>.checkedArrayListOf(value: w0.a_2): HashMap<Class<*>, w0.a_2> {
    val map = HashMap<Class<*>, w0.a_2>()
    map[this] = value
    return map
}

fun checkedIterator(
    collection: Iterable<Any?>,
    collectionName: String,
    transform: (Any?) -> Any?,
    transformName: String,
): Iterator<Any?> {
    Intrinsics.checkNotNullParameter(collection, collectionName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return collection.iterator()
}

fun iterator(
    sequence: Sequence<Any?>,
    sequenceName: String,
    transform: (Any?) -> Any?,
    transformName: String,
): Iterator<Any?> {
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return sequence.iterator()
}

/**
 * The receiver is copied first, so later changes to it do not show in the returned read-only view.
 */
fun HashMap<Any?, Any?>.copyToUnmodifiableMap(): Map<Any?, Any?> {
    return Collections.unmodifiableMap(HashMap(this))
}

fun sendError(error: AndroidWebKitError, function: (Result<Any?>) -> Unit) {
    function(Result.failure(error))
}

fun sendError(
    code: String,
    message: String,
    details: String,
    function: (Result<Any?>) -> Unit,
) {
    // The three strings are wrapped in an AndroidWebKitError, which is delivered as a failed
    // Result.
    function(Result.failure(AndroidWebKitError(code, message, details)))
}

fun sendSuccess(unit: Unit, function: (Result<Any?>) -> Unit) {
    function(Result.success(unit))
}

// Maps a JSON token number to its name.
fun tokenTypeName(token: Int): String = when (token) {
    // Numbers outside 1 to 10 fall to the last branch and give the text "null", not a null
    // reference.
    1 -> "BEGIN_ARRAY"
    2 -> "END_ARRAY"
    3 -> "BEGIN_OBJECT"
    4 -> "END_OBJECT"
    5 -> "NAME"
    6 -> "STRING"
    7 -> "NUMBER"
    8 -> "BOOLEAN"
    9 -> "NULL"
    10 -> "END_DOCUMENT"
    else -> "null"
}
