package com.zalrebex.project.screens.settings

import com.zalrebex.project.core.model.http.CallBackCallOutPriceName
import com.zalrebex.project.core.model.http.ServiceResult

/** Gets the call-out price once it has been fetched (null on failure). */
interface ViewUpdate {
    fun updateOnPostExecute(priceData: ServiceResult<CallBackCallOutPriceName>?)
}
