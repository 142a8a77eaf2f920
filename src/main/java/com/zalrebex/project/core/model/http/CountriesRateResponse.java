package com.zalrebex.project.core.model.http;

/** The rates of all countries, as the v4 rates endpoint answers. */
public class CountriesRateResponse extends RateResponse {
}
