/*
 * Turns crawl results into Product rows in two branches, and both can run for the same results. A
 * list page carries parallel lists of asins, titles, images, prices, stars, reviews and ranks,
 * plus the page number, country and task id. Each index becomes a new product, with its numbers
 * parsed by country-specific patterns. A detail page carries a product and its asin; the list row
 * for that asin and task is loaded, given a brand and status 1, and saved. Status 1 is what the
 * scheduler counts.
 */
package com.norvavel.spider.pipeline;

import com.norvavel.entity.Product;
import com.norvavel.service.ProductService;
import com.norvavel.util.Country;
import com.norvavel.util.RegexUtil;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import us.codecraft.webmagic.ResultItems;
import us.codecraft.webmagic.Task;
import us.codecraft.webmagic.pipeline.Pipeline;

@Component
public class ProductPipeline implements Pipeline {
    private static final Logger logger = LoggerFactory.getLogger(ProductPipeline.class);

    @Autowired
    private ProductService productService;

    @Override
    public void process(ResultItems resultItems, Task task) {
        List<String> products = resultItems.get("products");
        Long taskId = resultItems.get("taskId");

        // Each parallel list is read at every index of products, so each must be at least as long
        // as products.
        if (products != null && products.size() > 0) {//列表页解析信息
            Integer currentPage = resultItems.get("currentPage");
            List<String> images = resultItems.get("images");
            List<String> titles = resultItems.get("titles");
            List<String> prices = resultItems.get("prices");
            List<String> stars = resultItems.get("stars");
            List<String> reviews = resultItems.get("reviews");
            List<String> ranks = resultItems.get("ranks");
            List<String> asins = resultItems.get("asins");
            String country = resultItems.get("country");

            for (int i = 0; i < products.size(); i++) {
                logger.info("*********asin:[{}]正在保存信息.....",asins.get(i));
                Product product = new Product();
                product.setAsin(asins.get(i));
                product.setPageNum(currentPage);
                product.setTaskId(taskId);
                product.setCountry(country);
                // Titles longer than 255 characters are cut to their first 254, so a 300-character
                // title is stored as 254 characters.
                if (titles.get(i).length() > 255) {
                    product.setTitle(titles.get(i).substring(0, 254));
                } else {
                    product.setTitle(titles.get(i));
                }

                // The value mapped to the country code is put in front of the asin to form the
                // product link.
                String url = Country.countryMap.get(country) + asins.get(i);
                product.setUrl(url);

                Integer rank = null;
                if(StringUtils.isNotEmpty(ranks.get(i))){
                    //从排名文本中取第一个数字作为商品序号
                    String temp = RegexUtil.getStrOfRe(ranks.get(i), "\\b(\\d+)");
                    rank = Integer.parseInt(temp);
                }else{
                    //当商品序号没有时就通过列表的位置排序确定
                    rank = ((i + 1)+((currentPage-1)*20));
                }
                product.setRank(rank);

                if(StringUtils.isNotEmpty(images.get(i))){
                    product.setImage(images.get(i));
                }


                Double star = 0.0;
                if(StringUtils.isNotEmpty(stars.get(i))){
                    String starRe = "";
                    // Turning commas into dots lets "4,5 von 5" read as 4.5, just as "4.7 out of
                    // 5" reads as 4.7. The pattern takes one digit, an optional dot and one
                    // optional digit before the word.
                    String temp = stars.get(i).replaceAll(",", ".");
                    if(country.equals("US")){
                        starRe = "(\\d\\.?\\d?)\\b out";
                    }else if(country.equals("UK")){
                        starRe = "(\\d\\.?\\d?)\\b out";
                    }else if(country.equals("DE")){
                        starRe = "(\\d\\.?\\d?)\\b von";
                    }

                    star = Double.parseDouble(RegexUtil.getStrOfRe(temp,starRe));
                }else{
                    logger.warn("*********asin:[{}]暂无评级信息,{}",asins.get(i),stars.get(i));
                }
                product.setStars(star);

                Integer review = 0;
                // US and UK counts drop their commas and DE counts drop their dots, so "1,234" and
                // "1.234" both become 1234.
                if(StringUtils.isNotEmpty(reviews.get(i))){
                    String reviewRe = "";
                    if(country.equals("US")){
                        reviewRe = ",";
                    }else if(country.equals("UK")){
                        reviewRe = ",";
                    }else if(country.equals("DE")){
                        reviewRe = "\\.";
                    }
                    review =Integer.parseInt(reviews.get(i).replaceAll(reviewRe, ""));
                }else{
                    logger.warn("*********asin:[{}]暂无评论信息,{}",asins.get(i),reviews.get(i));
                }
                product.setReviews(review);

                BigDecimal price = BigDecimal.valueOf(0);
                if(StringUtils.isNotEmpty(prices.get(i))){
                    String priceRe = "";
                    // Thousands separators are dropped and the German decimal comma becomes a dot, so
                    // "$1,234.99" and "EUR 1.234,99" both read as 1234.99.
                    String priceStr = country.equals("DE") ? prices.get(i).replaceAll("\\.", "").replaceAll(",", ".") : prices.get(i).replaceAll(",", "");
                    if(country.equals("US")){
                        // Each pattern needs a decimal part, so a price such as "$12" does not
                        // match. In that case the price stays 0 when the lookup returns nothing.
                        priceRe = "\\$(\\d+\\.\\d+)\\b";
                    }else if(country.equals("UK")){
                        priceRe = "£(\\d+\\.\\d+)\\b";
                    }else if(country.equals("DE")){
                        priceRe = "EUR (\\d+\\.\\d+)\\b";
                    }

                    String temp = RegexUtil.getStrOfRe(priceStr, priceRe);
                    if(StringUtils.isNotEmpty(temp)){
                        // The matched text goes through a double before it becomes a BigDecimal.
                        price = BigDecimal.valueOf(Double.parseDouble(temp));
                    }
                    price = price!=null?price:BigDecimal.valueOf(0);
                }else{
                    logger.warn("*********asin:[{}]暂无价格信息.....",asins.get(i));
                }
                product.setPrice(price);
                boolean isSave = productService.save(product);
                if(isSave){
                    logger.info("*********asin:[{}]信息保存成功...",asins.get(i));
                }else{
                    logger.info("*********asin:[{}]信息保存失败...",asins.get(i));
                }

            }
        }

        Product productNew = resultItems.get("product");
        if(productNew!=null){//商品详情信息
            String asin = resultItems.get("asin");
            // The detail branch expects the list-page row for this asin and task to be stored
            // already, because that row is what gets updated.
            Product productOld = productService.findByAsinAndTaskId(asin, taskId);

            productOld.setStatus(1);

            String brand = productNew.getBrand();
            // With no brand on the detail page, the first word of the stored title is used, so
            // "Acme Widget 3" gives "Acme".
            if(StringUtils.isEmpty(brand)&&StringUtils.isNotEmpty(productOld.getTitle())){
                String re = "\\b(\\w+)\\b\\s";
                brand = RegexUtil.getStrOfRe(productOld.getTitle(),re);
            }

            productOld.setBrand(brand);
            productOld.setStatus(1);
            // Saving status 1 makes this product count toward the task's finish check in the
            // scheduler.
            if(productService.save(productOld)){
                logger.info("---------asin:[{}]详细信息保存成功...",asin);
            }else{
                logger.warn("---------asin:[{}]详细信息保存失败...",asin);
            }
        }
    }
}
