/*
 * Holds a tunnel state as one of three Mode values.
 */
package com.github.kr328.clash.core.model

class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct,
        Global,
        Rule,
    }
}
