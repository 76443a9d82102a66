/*
 * An activity whose active flag can be written only from within the class; outside code reaches it
 * through the static setActive.
 */
package com.apps.adrcotfas.goodtime

import android.app.Activity

class MainActivity : Activity() {
    /** Whether the activity is shown and active. */
    var active = false
        private set

    companion object {
        @JvmStatic
        fun setActive(activity: MainActivity, active: Boolean) {
            activity.active = active
        }
    }
}
