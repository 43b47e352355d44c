/*
 * Continuation that MainActivity.aliyunCoroutine resumes through: invokeSuspend stores the
 * incoming result, marks label and calls that method again, passing this object with its saved
 * fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.github.kr328.clash

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class AliyunCoroutineContinuation(
    private val activity: MainActivity,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    // State kept across the suspension points of aliyunCoroutine
    var savedLong: Long = 0L
    var savedActivity: MainActivity? = null
    var savedUrl: Ref.ObjectRef<*>? = null

    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result

        // Sets the sign bit and keeps the lower bits, so label 1 becomes Int.MIN_VALUE or 1.
        label = label or Int.MIN_VALUE
        return activity.aliyunCoroutine(this)
    }
}
