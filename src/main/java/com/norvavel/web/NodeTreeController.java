package com.norvavel.web;

import com.norvavel.spider.downloader.AmazonDownloader;
import com.norvavel.spider.pipeline.NodeTreePipeline;
import com.norvavel.spider.processor.NodeTreeProcessor;

import org.springframework.beans.factory.annotation.Autowired;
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

    @RequestMapping({"/nodeTree"})
    @ResponseBody
    public String startNodeTree(String go) {
        if ((go != null) && (go.equals("666"))) {
            final String startUrl = "https://www.amazon.com/Best-Sellers/zgbs";
            Integer threadNum = Integer.valueOf(20);
            Spider.create(nodeTreeProcessor)
                    .addUrl(new String[]{startUrl})
                    .addPipeline(nodeTreePipeline)
                    .setDownloader(new AmazonDownloader())
                    .thread(threadNum.intValue())
                    .start();
            return "success";
        }
        return "error";
    }
}
