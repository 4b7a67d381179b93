/*
 * Stores category nodes that a page emits under the key nodeTree. It copies the url's path from
 * /zgbs/ to the end into stkey and saves the node. Pages without a node are ignored.
 */
package com.norvavel.spider.pipeline;

import com.norvavel.entity.NodeTree;
import com.norvavel.service.NodeTreeService;
import com.norvavel.util.RegexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import us.codecraft.webmagic.ResultItems;
import us.codecraft.webmagic.Task;
import us.codecraft.webmagic.pipeline.Pipeline;

@Component
public class NodeTreePipeline implements Pipeline {

    private static final Logger logger = LoggerFactory.getLogger(NodeTreePipeline.class);

    @Autowired
    private NodeTreeService nodeTreeService;

    @Override
    public void process(ResultItems resultItems, Task task) {
        NodeTree nodeTree = resultItems.get("nodeTree");
        // Captures from /zgbs/ to the end of the url, so ".../zgbs/books/123" yields
        // "/zgbs/books/123".
        String re = "(/zgbs/.*$)";
        if(nodeTree!=null){
            String stkey = RegexUtil.getStrOfRe(nodeTree.getUrl(), re);
            // When nothing matches, stkey is left as it was, but the node is still saved below.
            if(stkey!=null&&!stkey.equals("")){
                nodeTree.setStkey(stkey);
            }
            nodeTreeService.save(nodeTree);
            logger.info("\n==============================================================================\n level:{},url:{}\n==============================================================================",nodeTree.getLevel1(),nodeTree.getUrl());
        }
    }
}
