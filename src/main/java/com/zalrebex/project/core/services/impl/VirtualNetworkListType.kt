/*
 * Gson TypeToken capturing the VirtualNetwork type for deserialization.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.http.VirtualNetwork
import com.google.gson.reflect.TypeToken

class VirtualNetworkListType : TypeToken<VirtualNetwork>() {
}
