/*
 * Holds one static lookup map used in two directions, filled once when the class loads. A country
 * code maps to its product-page URL prefix, and a site domain maps to its country code.
 */
package com.norvavel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 国家代码与域名以及首页的Map
 */
public class Country {
	private Country() {
	}

	/**
	 * Codes and domains share one map, so a lookup by code returns a URL prefix and a lookup by
	 * domain returns a code.
	 */
	public static Map<String, String> countryMap = new HashMap<>();
	
	public static final String UK = "UK";
	public static final String US = "US";
	public static final String DE = "DE";
	
	public static final String UK_URL = "https://www.amazon.co.uk/dp/";
	public static final String US_URL = "https://www.amazon.com/dp/";
	public static final String DE_URL = "https://www.amazon.de/dp/";
	
	public static final String UK_DOMAIN = "www.amazon.co.uk";
	public static final String US_DOMAIN = "www.amazon.com";
	public static final String DE_DOMAIN = "www.amazon.de";

	static {
		countryMap.put(UK, UK_URL);
		countryMap.put(US, US_URL);
		countryMap.put(DE, DE_URL);
		
		countryMap.put(UK_DOMAIN, UK);
		countryMap.put(US_DOMAIN, US);
		countryMap.put(DE_DOMAIN, DE);
	}
}
