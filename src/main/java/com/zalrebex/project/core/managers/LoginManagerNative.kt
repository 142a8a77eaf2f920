/*
 * Caches the "continue" configuration flag in memory: the first read loads it, defaulting to
 * false, and each write updates the cache, persists the value and passes it to
 * MessagingService.set_isLogIn.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.services.impl.MessagingService

object LoginManagerNative {

    private var _autoLogin: Boolean? = null

    var autoLogin: Boolean
        get() {
            if (_autoLogin == null) {
                _autoLogin = ZangiEngine.getInstance().getConfigurationService()
                    .getBoolean("continue", false)
            }
            return _autoLogin!!
        }
        set(value) {
            _autoLogin = value
            ZangiEngine.getInstance().getConfigurationService()
                .putBoolean("continue", value)
            MessagingService.set_isLogIn(value)
        }

}
