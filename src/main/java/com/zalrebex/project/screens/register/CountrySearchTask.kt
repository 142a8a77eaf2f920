package com.zalrebex.project.screens.register

import android.os.AsyncTask
import android.text.Editable
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.utils.ZangiStringUtils

/**
 * Finds the first country for the typed numeric code; several countries can share one code.
 * isTextChanging tells setCountry whether the user is typing a valid number. Empty or unparsable input
 * yields no country with isTextChanging false, which clears the code field.
 */
class CountrySearchTask(private val watcher: CountryCodeTextWatcher) : AsyncTask<Editable, Void, Country?>() {
    internal var isTextChanging: Boolean = false

    override fun doInBackground(vararg editables: Editable): Country? {
        if (editables.size == 0) {
            isTextChanging = false
            return null
        }

        val code = ZangiStringUtils.parseInt(editables[0].toString(), -1)
        if (!editables[0].isEmpty() && code != -1) {
            isTextChanging = true
            val countries: List<Country?>? = MainApplication.commonStorageService?.getCountriesByCode(Integer.parseInt(editables[0].toString()))
            return if (!countries.isNullOrEmpty()) countries[0] else null
        } else {
            isTextChanging = false
            return null
        }
    }

    override fun onPostExecute(country: Country?) {
        super.onPostExecute(country)
        if (country != null) {
            watcher.fragment.screenManager?.countryIso = country.iso

        }
        watcher.fragment.setCountry(country, isTextChanging)
    }
}
