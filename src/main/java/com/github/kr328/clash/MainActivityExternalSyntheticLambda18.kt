package com.github.kr328.clash

import kotlin.jvm.internal.Ref

public final /* synthetic */ class MainActivityExternalSyntheticLambda18(public val activity: MainActivity, public val result: Ref.ObjectRef<String>, public val classId: Int) : Runnable {
    public override /* synthetic */ fun run() {
        when (classId) {
            0 -> {
                activity.isCheckingDomain = false
                activity.jumpToUrl(result.element + "/buy.html")
            }

            else -> {
                activity.isCheckingDomain = false
                activity.jumpToUrl(result.element + "/buy.html")
            }
        }
    }
}
