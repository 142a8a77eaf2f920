/*
 * Supplies the premium screen's adapter, filled with one monthly plan whose texts come from string
 * resources and whose price is a fixed string.
 */
package com.zalrebex.project.screens.settings.premium

import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

class MyPremiumsFragmentViewModel: ViewModel() {

    var adapter: MyPremiumsAdapter? = null

    private fun initAdapterData() {
        val itemData = MyPremiumAdapterDataSource()
        itemData.title = MainApplication.mainContext.getString(R.string.premium_monthly)
        itemData.description = MainApplication.mainContext.getString(R.string.premium_monthly_description)
        itemData.priceText = "$8.99"
        itemData.priceTime = MainApplication.mainContext.getString(R.string.premium_monthly_price_time)

        val result = ArrayList<MyPremiumAdapterDataSource>()
        result.add(itemData)

        // This writes through the nullable adapter, so the list is dropped unless loadModel has
        // created the adapter first.
        adapter?.items = result
    }

    fun loadModel() {
        // A fresh adapter is created on every call.
        adapter = MyPremiumsAdapter()
        initAdapterData()
    }
}
