package com.github.kr328.clash

 class AuthLoginSyntheticLambda1 : Runnable {
     override fun run() {
    }
}
