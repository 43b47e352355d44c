/*
 * Shows the localized name of the current tunnel mode, switching to the main thread because the
 * binding drives views.
 */
package com.github.kr328.clash.design

import com.github.kr328.clash.core.model.TunnelState
import com.github.moonApp.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainDesign.setMode(mode: TunnelState.Mode) {
    withContext(Dispatchers.Main) {
        binding.mode = when (mode) {
            TunnelState.Mode.Direct -> context.getString(R.string.direct_mode)
            TunnelState.Mode.Global -> context.getString(R.string.global_mode)
            TunnelState.Mode.Rule -> context.getString(R.string.rule_mode)
            else -> context.getString(R.string.rule_mode)
        }
    }
}
