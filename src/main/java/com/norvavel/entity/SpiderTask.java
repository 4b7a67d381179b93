/*
 * JPA entity for one crawl task row; the id comes from an identity column and the three timestamps
 * are java.util.Date. The tests create these rows through the repository and read status back
 * after SpiderSchedule's checks and the createTask endpoint.
 */
package com.norvavel.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One crawl of a best-seller category url; status 0 waiting, 1 running, 2 finished, -1 no processor
 * for its country.
 */
@Entity
public class SpiderTask {

    /**
     * The database assigns the key on insert, so id is null before save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String country;       //国家代码

    /**
     * SpiderControllerTest expects the stored url trimmed and cut before its /ref= segment.
     */
    private String url;           //分类列表url

    private Integer status;       //0等待 1执行中 2已完成 -1国家不支持

    /**
     * Set when the task is stored; the index page lists tasks newest first by this value.
     */
    private Date createTime;

    private Date updateTime;

    /**
     * CrawlTest expects it set once the task reaches status 2.
     */
    private Date finishTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
}
