package com.zalrebex.project.core.model.http;

/** The rates of one country, as the v4 rates endpoint answers. */
public class CountryRateResponse extends RatesListItem {
}
