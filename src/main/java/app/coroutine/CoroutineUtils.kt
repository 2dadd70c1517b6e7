/*
 * Starts suspending blocks directly on the calling thread, without going through a dispatcher. The
 * two startUndispatched overloads install the completion's thread-context elements and pass any
 * result or early exception to the completion. The runUndispatchedOrReturn variants instead use
 * the ScopeCoroutine as completion and move its job to completing. They then return the value,
 * throw the failure, or return COROUTINE_SUSPENDED when the outcome arrives later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs the block at once on the current thread. probeCoroutineCreated hands the completion to the
 * debug probes, and the continuation it returns is the one that gets resumed.
 */
internal fun <T> (suspend () -> T).startUndispatched(completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        withUndispatchedContextCollector(completion.context, null) {
            startCoroutineUninterceptedOrReturn(actualCompletion)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension becomes a failed resumption, so the caller never
        // sees it thrown.
        actualCompletion.resumeWithException(e)
        return
    }
    // A suspended block resumes the completion on its own later
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

internal fun <R, T> (suspend R.() -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        withUndispatchedContextCollector(completion.context, null) {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

private inline fun <T> withUndispatchedContextCollector(context: CoroutineContext, oldValue: Any?, block: () -> T): T {
    // updateThreadContext returns the prior thread state. The finally block restores it even when
    // block throws, so the thread is left as it was.
    val result = updateThreadContext(context, oldValue)
    try {
        return block()
    } finally {
        restoreThreadContext(context, result)
    }
}

internal fun <T, R> ScopeCoroutine<T>.runUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // makeCompletingOnce completes the job with this result and returns either the final state or
    // the waiting-for-children marker.
    val state = makeCompletingOnce(result)
    // Children are still running, so the result is delivered later
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed final state is rethrown to the caller, while a success is unwrapped from any
    // internal box.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

internal fun <T, R> ScopeCoroutine<T>.runUndispatchedOrReturnIgnoreTimeout(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout of this very coroutine is ignored; the block's own result is returned then
        if (cause !is TimeoutCancellationException || cause.coroutine !== this) throw cause
        if (result is CompletedExceptionally) throw result.cause
        return result
    }
    return state.unboxState()
}
