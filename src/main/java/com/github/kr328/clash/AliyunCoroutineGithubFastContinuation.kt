/*
 * Continuation for MainActivity.aliyunCoroutinegithubFast, keeping one saved activity;
 * invokeSuspend stores the result, marks label and hands this object back to that method.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.github.kr328.clash

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class AliyunCoroutineGithubFastContinuation(
    private val activity: MainActivity,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    // State kept across the suspension points of aliyunCoroutinegithubFast
    var savedActivity: MainActivity? = null

    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result

        // The lower bits survive, so a label of 1 becomes Int.MIN_VALUE or 1.
        label = label or Int.MIN_VALUE
        return activity.aliyunCoroutinegithubFast(this)
    }
}
