/*
 * Handles crawled pages for the UK site using the same routing as the other country processors. It
 * tags each page with country UK and its taskId. It then picks a step from the urlType extra:
 * absent means an entry page whose pagination is queued, true means a listing page whose product
 * rows are parsed and whose detail links are queued, and false means a product detail page whose
 * brand is read.
 */
package com.norvavel.spider.processor;

import com.norvavel.util.ProductProcessorUtil;
import com.norvavel.util.SpiderUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Site;
import us.codecraft.webmagic.processor.PageProcessor;

@Component
public class UkProcessor implements PageProcessor {

	private static final Logger logger = LoggerFactory.getLogger(UkProcessor.class);

	/**
	 * Shared SpiderUtil timing and headers, with Host and Referer set to the UK domain. The values
	 * are copied when this bean is built, so later changes to SpiderUtil do not reach it.
	 */
	Site site = Site.me()
			.setRetryTimes(SpiderUtil.retryTimes)
			.setSleepTime(SpiderUtil.sleepTimes)
			.setTimeOut(SpiderUtil.timeOut)
			.setCycleRetryTimes(SpiderUtil.cycleRetryTimes)
			.addHeader("Accept", SpiderUtil.accept)
			.addHeader("Accept-Encoding", SpiderUtil.acceptEncoding)
			.addHeader("Accept-Language", SpiderUtil.acceptLanguage)
			.addHeader("Cache-Control", SpiderUtil.cacheControl)
			.addHeader("Connection", SpiderUtil.connection)
			.addHeader("Upgrade-Insecure-Requests", SpiderUtil.upgradeInsecureRequests)
			.addHeader("Host", SpiderUtil.UkHost)
			.addHeader("Referer", SpiderUtil.UkReferer)
			.setUserAgent(SpiderUtil.userAgent);
	
	@Override
	public Site getSite() {
		return site;
	}

	@Override
	public void process(Page page) {
		// 获取该页面中的URL的类型：基本信息、详情信息
		Boolean urlType = page.getRequest().getExtra("urlType");
		// 获取品类节点的taskId
		Long taskId = page.getRequest().getExtra("taskId");
		// 将国家与taskId放到page中
		page.putField("country", "UK");
		page.putField("taskId", taskId);
		
		// A null urlType only occurs on the first URL, because every request queued by
		// ProductProcessorUtil carries the flag.
		if (urlType == null) {
			ProductProcessorUtil.processPage(page, taskId);
		} else if (urlType) {
			processBaseInfo(page, taskId);
		} else if (!urlType) {
			// The asin was attached by processBaseInfo from the listing row that linked to this
			// page.
			String asin = page.getRequest().getExtra("asin");
			processDetailInfo(page, taskId, asin);
		} else {
			logger.warn("This url will not process:{}", page.getRequest().getUrl());
		}
	}

	/**
	 * 处理产品基本信息
	 * 
	 * @param page
	 * @param taskId
	 */
	protected void processBaseInfo(Page page, Long taskId) {
		ProductProcessorUtil.processBaseInfo(page, taskId);
	}

	/**
	 * 处理产品详情信息
	 * 
	 * @param page
	 * @param taskId
	 * @param asin
	 */
	protected void processDetailInfo(Page page, Long taskId, String asin) {
		ProductProcessorUtil.processDetail(page, taskId, asin);
	}
	
}
