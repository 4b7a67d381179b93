/*
 * Stores one node of a category tree: its name, url, the part of that url from /zgbs/ onward, a
 * link to its parent by id and name, and its level. NodeTreePipeline fills in the /zgbs/ path and
 * saves the node through NodeTreeService.
 */
package com.norvavel.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class NodeTree {

    /**
     * No generation strategy is declared, so the id has to be set on the node before it is saved.
     */
    @Id
    private Long id;

    /**
     * Names longer than 200 characters do not fit the column.
     */
    @Column(length = 200)
    private String kind; 	        //分类名称

    private String url;           //该分类节点的url

    /**
     * Holds at most 150 characters. The pipeline sets it only when the url contains /zgbs/;
     * otherwise it keeps whatever value the node already had.
     */
    @Column(length = 150)
    private String stkey;         //分类节点url中/zgbs/开始的路径部分

    private Integer open1;

    /**
     * Points at the parent node's id, and fatherKind repeats that parent's name, so the two have
     * to be kept in step by whoever builds the node.
     */
    private Long fatherId;         //父分类节点id

    private String fatherKind;    //父分类名称

    private Integer level1;        //分类级别
    @Override
    public String toString() {
        return "NodeTree{" +
                "id=" + id +
                ", kind='" + kind + '\'' +
                ", url='" + url + '\'' +
                ", stkey='" + stkey + '\'' +
                ", open1=" + open1 +
                ", fatherId=" + fatherId +
                ", fatherKind='" + fatherKind + '\'' +
                ", level1=" + level1 +
                '}';
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStkey() {
        return stkey;
    }

    public void setStkey(String stkey) {
        this.stkey = stkey;
    }

    public Integer getOpen1() {
        return open1;
    }

    public void setOpen1(Integer open1) {
        this.open1 = open1;
    }

    public Long getFatherId() {
        return fatherId;
    }

    public void setFatherId(Long fatherId) {
        this.fatherId = fatherId;
    }

    public String getFatherKind() {
        return fatherKind;
    }

    public void setFatherKind(String fatherKind) {
        this.fatherKind = fatherKind;
    }

    public Integer getLevel1() {
        return level1;
    }

    public void setLevel1(Integer level1) {
        this.level1 = level1;
    }
}
