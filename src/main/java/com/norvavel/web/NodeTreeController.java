/*
 * Starts one crawl of the best-sellers category tree, but only when the caller's go parameter
 * matches the configured passphrase. The spider is built from the injected processor and pipeline,
 * a custom downloader and 20 threads. It is kept in a field, so repeat requests while it runs
 * return success without starting a second crawl.
 */
package com.norvavel.web;

import com.norvavel.spider.downloader.AmazonDownloader;
import com.norvavel.spider.pipeline.NodeTreePipeline;
import com.norvavel.spider.processor.NodeTreeProcessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import us.codecraft.webmagic.Spider;

@Controller
public class NodeTreeController {
    @Autowired
    private NodeTreePipeline nodeTreePipeline;
    @Autowired
    private NodeTreeProcessor nodeTreeProcessor;
    // 启动口令，见 application.properties 的 nodeTree.go
    @Value("${nodeTree.go}")
    private String goCode;
    // 上一次启动的爬虫，未停止时不再启动新的
    private Spider spider;

    @RequestMapping("/nodeTree")
    @ResponseBody
    public synchronized String startNodeTree(String go) {
        // A missing or wrong passphrase returns error and never touches the spider.
        if (go != null && go.equals(goCode)) {
            final String startUrl = "https://www.amazon.com/Best-Sellers/zgbs";
            int threadNum = 20;
            // This check runs inside the synchronized method, so two concurrent requests cannot
            // both find no live spider and start two crawls.
            if (spider == null || spider.getStatus() == Spider.Status.Stopped) {
                spider = Spider.create(nodeTreeProcessor)
                        .addUrl(startUrl)
                        .addPipeline(nodeTreePipeline)
                        .setDownloader(new AmazonDownloader())
                        .thread(threadNum);
                spider.start();
            }
            return "success";
        }
        return "error";
    }
}
