/*
 * Gson TypeToken capturing the VirtualNetworkErrorMSG type for deserialization.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.http.VirtualNetworkErrorMSG
import com.google.gson.reflect.TypeToken

class VirtualNetworkErrorMsgListType : TypeToken<VirtualNetworkErrorMSG>() {
}
