/*
 * Wraps the inflated design_main tree. Setting mode, profileName or colorClashStopped updates its
 * view at once. The init block wires ten clickable views to MainDesign requests, which are passed
 * to self.
 */
package com.github.kr328.clash.design.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.MainDesign.Request
import com.github.moonApp.meta.R

/**
 * The views of design_main: setting a field shows it, and each clickable view asks self for its request.
 */
class DesignMainBinding private constructor(val root: View) {
    var self: MainDesign? = null
    var colorClashStarted: Int = 0
    var colorClashStopped: Int = 0
        set(value) {
            field = value
            root.findViewById<View>(R.id.status_card).setBackgroundColor(value)
        }
    /**
     * Setting null leaves the mode text empty, and the same holds for profileName below.
     */
    var mode: String? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mode).text = value
        }
    var profileName: String? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.profile_name).text = value
        }

    /**
     * Each listener reads self only when it is clicked. A click made before self is assigned, or
     * after it is cleared, sends no request.
     */
    init {
        mapOf(
            R.id.status_card to Request.ToggleStatus,
            R.id.settings_icon to Request.OpenSettings,
            R.id.profile_card to Request.OpenHelp,
            R.id.proxy_label to Request.OpenProxy,
            R.id.profiles_label to Request.OpenProfiles,
            R.id.history_label to Request.DownloadFromHistory,
            R.id.subscription_label to Request.OpenSubscription,
            R.id.zip_label to Request.DownloadZip,
            R.id.providers_label to Request.OpenProviders,
            R.id.about_label to Request.OpenAbout,
        ).forEach { (id, request) ->
            root.findViewById<View>(id).setOnClickListener { self?.request(request) }
        }
    }

    companion object {
        /**
         * The view is inflated unattached. When attach is set it is added to parent, if there is
         * one, before the constructor looks up its children.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): DesignMainBinding =
            DesignMainBinding(inflater.inflate(R.layout.design_main, parent, false).also { if (attach) parent?.addView(it) })
    }
}
