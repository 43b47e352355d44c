package com.github.kr328.clash

import android.content.DialogInterface

/**
 * Cancel listener that only prints a line. It changes no state.
 */
public final /* synthetic */ class MainActivityExternalSyntheticLambda4() : DialogInterface.OnCancelListener {
    public override /* synthetic */ fun onCancel(dialog: DialogInterface) {
        println("用户取消了对话框")
    }
}
