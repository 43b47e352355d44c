/*
 * A Runnable whose run does nothing, so posting it has no effect.
 */
package com.github.kr328.clash

class AuthLoginFailureRunnable : Runnable {
    override fun run() {
    }
}
