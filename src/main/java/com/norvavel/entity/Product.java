/*
 * JPA entity for one product row; the database fills id through an identity column on insert, and
 * the rest are plain fields with getters and setters and no logic. CrawlTest and
 * SpiderControllerTest find these rows by asin and taskId, by taskId in rank order, and export
 * them to a workbook one row per product.
 */
package com.norvavel.entity;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One best-seller product of a task: saved from a list page, then given its brand and status 1 by
 * its detail page.
 */
@Entity
public class Product {

    /**
     * The identity strategy means a new Product has a null id until the repository saves it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Plain id of the owning SpiderTask, not a mapped relation, so the mapping does not check that
     * such a task row exists.
     */
    private Long taskId;          //所属任务id

    private String country;       //国家代码

    private String asin;

    /**
     * Parsed from the list item's rank text; CrawlTest expects "#21" to be stored as 21.
     */
    private Integer rank;         //排名

    private Integer pageNum;      //所在列表页

    private String title;

    private String brand;         //品牌

    /**
     * BigDecimal keeps the price exact; CrawlTest expects 0.00 when an item shows no price, and
     * compares with equals, so the scale matters too.
     */
    private BigDecimal price;

    private Double stars;         //评级

    private Integer reviews;      //评论数

    private String url;           //商品详情页url

    private String image;         //图片url

    /**
     * CrawlTest shows it null for products whose detail page has not been crawled.
     */
    private Integer status;       //1为详情已保存

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAsin() {
        return asin;
    }

    public void setAsin(String asin) {
        this.asin = asin;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Double getStars() {
        return stars;
    }

    public void setStars(Double stars) {
        this.stars = stars;
    }

    public Integer getReviews() {
        return reviews;
    }

    public void setReviews(Integer reviews) {
        this.reviews = reviews;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
