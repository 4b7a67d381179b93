/*
 * Walks a bestseller category tree one level at a time. Each category page yields one NodeTree
 * record, and each of its child categories is queued as a new request. The root page arrives
 * without a level extra; it becomes the level-0 node, and its children are queued at level 1 with
 * the root's id and kind as their parent. Deeper pages go through processByLevel. It builds an
 * XPath one nested ul deeper per level, links the children it finds to the new node's id, and
 * stops expanding at limitLevel or when no children are found.
 */
package com.norvavel.spider.processor;

import com.norvavel.entity.NodeTree;
import com.norvavel.util.IdGenerateFactory;
import com.norvavel.util.RegexUtil;
import com.norvavel.util.SpiderUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Request;
import us.codecraft.webmagic.Site;
import us.codecraft.webmagic.processor.PageProcessor;
import us.codecraft.webmagic.selector.Html;

@Component
public class NodeTreeProcessor implements PageProcessor {
	private static final Logger logger = LoggerFactory.getLogger(NodeTreeProcessor.class);

	/**
	 * Unlike the country processors, retries and timing are fixed here rather than read from
	 * SpiderUtil. Only Host and Referer use the US values.
	 */
	Site site = Site.me()
    		.setRetryTimes(3)
    		.setSleepTime(500)
    		.setTimeOut(30000)
    		.setCycleRetryTimes(3)
    		.addHeader("Accept", SpiderUtil.accept)
    		.addHeader("Accept-Encoding", SpiderUtil.acceptEncoding)
    		.addHeader("Accept-Language", SpiderUtil.acceptLanguage)
    		.addHeader("Cache-Control", SpiderUtil.cacheControl)
    		.addHeader("Connection", SpiderUtil.connection)
    		.addHeader("Upgrade-Insecure-Requests", SpiderUtil.upgradeInsecureRequests)
    		.addHeader("Host", SpiderUtil.UsHost)
    		.addHeader("Referer", SpiderUtil.UsReferer)
    		.setUserAgent(SpiderUtil.userAgent);
	
	private static final String preXpath = "//ul[@id='zg_browseRoot']/";
	private static final String postXpathForLink = "li/a/@href";
	private static final String postXpathForText = "li/a/text()";
	/**
	 * Repeated level+1 times between preXpath and the li/a suffix to reach the list nested at the
	 * current depth.
	 */
	private static final String ulText = "ul/";
	/**
	 * A page at this level or deeper is recorded with open 0, and its children are not queued.
	 */
	private static final Integer limitLevel = 6;
	/**
	 * Removes everything from the first /ref to the end of a link. For example,
	 * /gp/bestsellers/books/ref=x becomes /gp/bestsellers/books.
	 */
	private static final String urlRe = "/ref.*$";
	
	@Override
	public void process(Page page) {
		// 这里需要判断是第几层url
		Integer level = page.getRequest().getExtra("level");
		// A missing level marks the root page. It is output as a NodeTree at level 0 with open 1.
		if (level == null) {
			Html html = page.getHtml();
			String linkXpath = "//ul[@id='zg_browseRoot']/ul/li/a/@href";
			String textXpath = "//ul[@id='zg_browseRoot']/ul/li/a/text()";
			List<String> tempList = html.xpath(linkXpath).all();
			List<String> urlList = RegexUtil.replaceByRe(tempList, urlRe, "");
			List<String> kindList = html.xpath(textXpath).all();
			// The root's kind is the text of a span inside an li under the browse root; toString
			// keeps only the first match.
			String kind = html.xpath("//ul[@id='zg_browseRoot']//li/span/text()").toString();
			// The id is generated before the children are queued so each child can carry it as
			// fatherId.
			Long id = IdGenerateFactory.nextId();
			Integer open = 1;
			level = 0;
			NodeTree nodeTree = new NodeTree();
			nodeTree.setId(id);
			nodeTree.setUrl(page.getRequest().getUrl());
			nodeTree.setKind(kind);
			nodeTree.setOpen1(open);
			nodeTree.setLevel1(level);
			page.putField("nodeTree", nodeTree);
			// urlList and kindList are paired by index, so both XPaths must match the same anchors
			// in the same order.
			for (int i = 0; i < urlList.size(); i++) {
				Request request = new Request(urlList.get(i));
				request.putExtra("level", level + 1);
				request.putExtra("kind", kindList.get(i));
				request.putExtra("fatherId", id);
				request.putExtra("fatherKind", kind);
				page.addTargetRequest(request);
			}
		} else {
			processByLevel(page, level);
		}
	}

	public void processByLevel(Page page, Integer level) {
		Html html = page.getHtml();
		String midXpath = "";
		Integer i = 0;
		while (i < level + 1) {
			midXpath = midXpath + ulText;
			i ++;
		}
		String linkXpath = preXpath + midXpath + postXpathForLink;
		String textXpath = preXpath + midXpath + postXpathForText;
		List<String> tempList = html.xpath(linkXpath).all();
		List<String> kindList = html.xpath(textXpath).all();
		Integer open = 1;
		// An id is made even for a leaf page, because a node record is always put on the page.
		Long id = IdGenerateFactory.nextId();
		String kind = page.getRequest().getExtra("kind");
		Long fatherId = page.getRequest().getExtra("fatherId");
		String fatherKind = page.getRequest().getExtra("fatherKind");
		// Children are queued only while level is below 6 and the XPath found links; otherwise
		// open becomes 0. Each child receives this page's own kind from its request extra as
		// fatherKind.
		if (level < limitLevel && tempList != null && tempList.size() > 0) {
			List<String> urlList = RegexUtil.replaceByRe(tempList, urlRe, "");
			for (int index = 0; index < urlList.size(); index++) {
				Request request = new Request(urlList.get(index));
				request.putExtra("kind", kindList.get(index));
				request.putExtra("level", level + 1);
				request.putExtra("fatherId", id);
				request.putExtra("fatherKind", kind);
				page.addTargetRequest(request);
			}
		} else {
			open = 0;
		}
		// 创建NodeTree对象并将其放到page中
		NodeTree nodeTree = new NodeTree();
		nodeTree.setId(id);
		nodeTree.setKind(kind);
		nodeTree.setUrl(page.getRequest().getUrl());
		nodeTree.setOpen1(open);
		nodeTree.setLevel1(level);
		nodeTree.setFatherId(fatherId);
		nodeTree.setFatherKind(fatherKind);
		page.putField("nodeTree", nodeTree);
	}
	
	@Override
	public Site getSite() {
		return site;
	}

}
