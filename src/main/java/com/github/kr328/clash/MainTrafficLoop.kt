/*
 * Runs inside withClash, reads the total traffic, and pushes it to the design.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.withClash

/**
 * 流量更新：每次计时触发时采集流量并显示到界面。
 */
suspend fun fetchTraffic(design: MainDesign) {
    withClash {
        design.updateTraffic(queryTrafficTotal())
    }
}
