/*
 * Returns one of four fixed browser User-Agent strings, picked uniformly at random on each call;
 * ThreadLocalRandom lets concurrent callers pick without sharing a lock.
 */
package com.norvavel.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 浏览器的User-Agent，随机取一个
 */
public class UserAgentUtil {
	private static final String[] userAgents = {
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36",
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:54.0) Gecko/20100101 Firefox/54.0",
			"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/603.2.4 (KHTML, like Gecko) Version/10.1.1 Safari/603.2.4",
			"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36" };

	private UserAgentUtil() {
	}

	public static String randomUserAgent() {
		// nextInt(length) yields 0 to 3, always a valid index into the array.
		return userAgents[ThreadLocalRandom.current().nextInt(userAgents.length)];
	}
}
