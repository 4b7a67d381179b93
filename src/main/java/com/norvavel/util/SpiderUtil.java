/*
 * Holds shared request settings as public static fields, which the country processors read when
 * building their Site objects. It also has a helper that replaces a Site's user agent with a
 * random one. The fields are not final, so a value changed before a processor bean is created
 * changes what that processor uses.
 */
package com.norvavel.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.webmagic.Site;

/**
 * 爬虫的工具，主要是设置头部信息
 */
public class SpiderUtil {
	private static Logger logger = LoggerFactory.getLogger(SpiderUtil.class);

	// 通用的请求设置
	public static int retryTimes = 3; // 重试次数
	/**
	 * Values are in milliseconds: 20,000 ms pause between requests and a 30,000 ms timeout.
	 */
	public static int sleepTimes = 20 * 1000; // 请求间隔
	public static int timeOut = 30 * 1000; // 超时的时间
	/**
	 * Number of times a failed request is put back in the queue for a later try.
	 */
	public static int cycleRetryTimes = 3;

	// 公用头部文件
	public static String accept = "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8";
	public static String acceptEncoding = "gzip, deflate, sdch, br";
	public static String acceptLanguage = "zh-CN,zh;q=0.8";
	public static String cacheControl = "max-age=0";
	public static String connection = "keep-alive";
	public static String upgradeInsecureRequests = "1";
	public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

	// 美国
	public static String UsHost = "www.amazon.com";
	public static String UsReferer = "https://www.amazon.com/";
	// 英国
	public static String UkHost = "www.amazon.co.uk";
	public static String UkReferer = "https://www.amazon.co.uk/";
	// 德国
	public static String DeHost = "www.amazon.de";
	public static String DeReferer = "https://www.amazon.de/";

	
	/**
	 * 随机设置agent
	 * 
	 * @param site
	 */
	public static void randomAgent(Site site) {
		// Replaces only the user agent on the given Site; other headers stay as they were set.
		site.setUserAgent(UserAgentUtil.randomUserAgent());
	}
}
