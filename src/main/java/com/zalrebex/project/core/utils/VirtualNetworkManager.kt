/*
 * Holds the current virtual network as LiveData, lazily seeded from the first stored network or
 * null, and derives its call name from it.
 */
package com.zalrebex.project.core.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.http.VirtualNetwork

object VirtualNetworkManager {

    var _virtualNetworkData: MutableLiveData<VirtualNetwork>? = null
    private fun createVirtualNetworkData() {
        val list = ZangiEngine.getInstance().storageService.getVirtualNetworkList()
        // given to the constructor, not set: an incoming call's session makes it on the signalling thread
        this._virtualNetworkData = MutableLiveData<VirtualNetwork>(if (list.isEmpty()) null else list[0])
    }

    fun getVirtualNetworkData(): MutableLiveData<VirtualNetwork> {
        if (_virtualNetworkData == null) {
            createVirtualNetworkData()
        }
        return _virtualNetworkData!!
    }


    /**
     * This is built during object initialization, which creates the LiveData. It follows only that
     * instance, and a null network or callName gives an empty string.
     */
    val networkCallName: LiveData<String> = getVirtualNetworkData().map {
        if (it != null) {
            it.callName ?: ""
        } else ""
    }
}
