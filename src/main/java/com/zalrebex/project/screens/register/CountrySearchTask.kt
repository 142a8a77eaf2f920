package com.zalrebex.project.screens.register

import android.os.AsyncTask
import android.text.Editable
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.utils.ZangiStringUtils

/**
 * Finds the first country for the typed numeric code; several countries can share one code.
 * aBoolean tells setCountry whether the user is typing a valid number. Empty or unparsable input
 * yields no country with aBoolean false, which clears the code field.
 */
class CountrySearchTask(private val watcher: CountryCodeTextWatcher) : AsyncTask<Editable, Void, Country?>() {
    internal var aBoolean: Boolean = false

    override fun doInBackground(vararg editables: Editable): Country? {
        if (editables.size == 0) {
            aBoolean = false
            return null
        }

        val i = ZangiStringUtils.parseInt(editables[0].toString(), -1)
        if (!editables[0].isEmpty() && i != -1) {
            aBoolean = true
            val countries: List<Country?>? = MainApplication.commonStorageService?.getCountriesByCode(Integer.parseInt(editables[0].toString()))
            return if (!countries.isNullOrEmpty()) countries[0] else null
        } else {
            aBoolean = false
            return null
        }
    }

    override fun onPostExecute(country: Country?) {
        super.onPostExecute(country)
        if (country != null) {
            watcher.fragment.screenManager?.countryIso = country.iso

        }
        watcher.fragment.setCountry(country, aBoolean)
    }
}
