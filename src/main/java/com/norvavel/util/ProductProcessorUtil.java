/*
 * Shared parsing helpers for the country page processors, covering the three page kinds of a
 * bestseller crawl. processPage queues an entry page's pagination links with urlType true and
 * skips output for the entry page. processBaseInfo turns the listed items into parallel field
 * lists and queues each product link with urlType false and its asin. processDetail reads the
 * brand from a product page. The same taskId is copied onto every queued request, so all results
 * stay tied to the task.
 */
package com.norvavel.util;

import com.norvavel.entity.Product;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Request;
import us.codecraft.webmagic.selector.Selectable;

/**
 * 处理产品信息的工具方法
 */
public class ProductProcessorUtil {
	/**
	 * Matches one node per listed item; the field XPaths below are applied to each node in turn.
	 */
	private static final String mainXpath = "//div[@id='zg_centerListWrapper']/div[@class='zg_itemImmersion']";
	private static final String productXpath = "//div[@class='zg_itemWrapper']/div/a/@href";
	private static final String imageXpath = "//div[@class='zg_itemWrapper']/div/a/div[1]/img/@src";
	private static final String titleXpath = "//div[@class='zg_itemWrapper']/div/a/div[2]/text()";
	private static final String rankXpath = "//div[@class='zg_rankDiv']/span/text()";
	private static final String priceXpath = "//span[@class='a-size-base a-color-price']";
	private static final String asinXpath = "//div[@class='zg_itemWrapper']/div/@data-p13n-asin-metadata";
	/**
	 * Stars and reviews are tried in two layouts: div[1] first, then div[2] when the first gives
	 * an empty string.
	 */
	private static final String star1Xpath = "//div[@class='zg_itemWrapper']/div/div[1]/a[1]/i/span/text()";
	private static final String star2Xpath = "//div[@class='zg_itemWrapper']/div/div[2]/a[1]/i/span/text()";
	private static final String review1Xpath = "//div[@class='zg_itemWrapper']/div/div[1]/a[2]/text()";
	private static final String review2Xpath = "//div[@class='zg_itemWrapper']/div/div[2]/a[2]/text()";
	
	private ProductProcessorUtil() {
	}
	
	/**
	 * 处理商品基本信息
	 * 
	 * @param page
	 */
	public static void processBaseInfo(Page page, Long taskId) {
		String url = page.getRequest().getUrl();
		// Captures a trailing page number. For example, a URL ending &pg=3 sets currentPage to 3;
		// with no match, currentPage stays unset.
		String pageRe = ".*&pg=(\\d+)$";
		String pageStr = RegexUtil.getStrOfRe(url, pageRe);
		if (StringUtils.isNotEmpty(pageStr)) {
			page.putField("currentPage", Integer.parseInt(pageStr));
		}
		List<String> products = new ArrayList<>();
		List<String> images = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		List<String> prices = new ArrayList<>();
		List<String> stars = new ArrayList<>();
		List<String> reviews = new ArrayList<>();
		List<String> ranks = new ArrayList<>();
		List<String> asins = new ArrayList<>();
		List<Selectable> selectables = page.getHtml().xpath(mainXpath).nodes();

		if (selectables != null && selectables.size() > 0) {
			// count is only put when at least one item matched.
			page.putField("count", selectables.size());
		}

		for (Selectable selectable : selectables) {
			products.add(getStrByXpath(selectable, productXpath));
			images.add(getStrByXpath(selectable, imageXpath));
			titles.add(getStrByXpath(selectable, titleXpath));
			prices.add(getStrByXpath(selectable, priceXpath));
			String star = getStrByXpath(selectable, star1Xpath);
			if (star.equals("")) {
				star = getStrByXpath(selectable, star2Xpath);
			}
			stars.add(star);
			String review = getStrByXpath(selectable, review1Xpath);
			if(review.equals("")) {				
				review = getStrByXpath(selectable, review2Xpath);
			}
			reviews.add(review);
			ranks.add(getStrByXpath(selectable, rankXpath));
			String temp = getStrByXpath(selectable, asinXpath);
			// Takes the asin out of the metadata attribute's text. For example, "asin":"ABC123"
			// yields ABC123; no match adds an empty string.
			String asinRe = "\"asin\":\"(\\w+)\"";
			String asin = RegexUtil.getStrOfRe(temp, asinRe);
			asins.add(asin);
		}

		// All lists are filled in the same loop, so index i refers to the same item in products,
		// asins and the rest.
		for (int i = 0; i < products.size(); i++) {
			Request request = new Request(products.get(i));
			request.putExtra("urlType", false);
			request.putExtra("taskId", taskId);
			request.putExtra("asin", asins.get(i));
			page.addTargetRequest(request);
		}

		// The lists are put even when empty, so a page with no items still outputs empty lists.
		page.putField("products", products);
		page.putField("images", images);
		page.putField("titles", titles);
		page.putField("prices", prices);
		page.putField("stars", stars);
		page.putField("reviews", reviews);
		page.putField("ranks", ranks);
		page.putField("asins", asins);
	}
	
	/**
	 * 处理页面的下一页
	 * 
	 * @param page
	 */
	public static void processPage(Page page, Long taskId) {
		String pageXpath = "//div[@id='zg_paginationWrapper']/ol/li/a/@href";
		List<String> pageLinks = page.getHtml().xpath(pageXpath).all();
		for (String pageLink : pageLinks) {
			Request request = new Request(pageLink);
			request.putExtra("taskId", taskId);
			request.putExtra("urlType", true);
			page.addTargetRequest(request);
		}
		// The entry page gives no result of its own; only the page links it queued are processed
		// further.
		page.setSkip(true);
	}
	
	/**
	 * 处理商品详细信息
	 * 
	 * @param page
	 * @param taskId
	 * @param asin
	 */
	public static void processDetail(Page page, Long taskId, String asin) {
		String brandRe = "/(\\w+)/";
		
		String url = page.getRequest().getUrl();
		
		// The link text is tried first. If it is empty, the brand link's href is used: its first 9
		// characters are dropped and the first word between slashes is taken.
		String brand = page.getHtml().xpath("//a[@id='brand']/text()").toString();
		if (StringUtils.isEmpty(brand)) {
			String temp = page.getHtml().xpath("//a[@id='brand']/@href").toString();
			if (StringUtils.isNotEmpty(temp)) {
				brand = RegexUtil.getStrOfRe(temp.substring(9), brandRe);
			}
		}
		// Only brand is set on the Product; the asin goes into its own field.
		Product product = new Product();
		product.setBrand(brand);
		// 将详细信息放到page中
		page.putField("asin", asin);
		page.putField("product", product);
		
	}
	
	/**
	 * 根据Selectable和xpath解析某个字符串
	 * 
	 * @param selectable
	 * @param xpath
	 * @return
	 */
	protected static String getStrByXpath(Selectable selectable, String xpath) {
		// A missing match becomes an empty string instead of null. The star and review fallbacks
		// rely on this when they call equals.
		String result = selectable.xpath(xpath).toString();
		if (result != null) {
			return result;
		} else {
			return "";
		}
	}
}
