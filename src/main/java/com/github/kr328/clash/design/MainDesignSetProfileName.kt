/*
 * Sets the profile label to one fixed prompt string on the main thread.
 */
package com.github.kr328.clash.design

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainDesign.setProfileName() {
    withContext(Dispatchers.Main) {
        binding.profileName = "首次安装请先点这里"
    }
}
