/*
 * Drives crawl tasks from the database on two timers. Every 15 seconds checkAndStart takes one
 * waiting task, chooses a page processor from the task's country, and starts a WebMagic spider on
 * the task url with the product pipeline and the Amazon downloader. Every 30 seconds checkFinish
 * closes each running task that has enough products with saved details. The task id travels on the
 * first request, so the pipeline can tie the stored products to their task. At most one task
 * starts per tick.
 */
package com.norvavel.schedule;

import com.norvavel.entity.SpiderTask;
import com.norvavel.service.ProductService;
import com.norvavel.service.SpiderTaskService;
import com.norvavel.spider.downloader.AmazonDownloader;
import com.norvavel.spider.pipeline.ProductPipeline;
import com.norvavel.spider.processor.DeProcessor;
import com.norvavel.spider.processor.UkProcessor;
import com.norvavel.spider.processor.UsProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import us.codecraft.webmagic.Request;
import us.codecraft.webmagic.Spider;
import us.codecraft.webmagic.processor.PageProcessor;

/**
 * Moves tasks through the statuses 0 (waiting), 1 (running) and 2 (finished) on two timers; a
 * waiting task whose country has no processor gets -1.
 */
@Component
public class SpiderSchedule {

    private static final Logger logger = LoggerFactory.getLogger(SpiderSchedule.class);

    @Autowired
    @Lazy
    private UkProcessor ukProcessor;

    @Autowired
    @Lazy
    private UsProcessor usProcessor;

    @Autowired
    @Lazy
    private DeProcessor deProcessor;

    @Autowired
    @Lazy
    private ProductPipeline productPipeline;

    @Autowired
    private SpiderTaskService spiderTaskService;

    @Autowired
    private ProductService productService;

    /**
     * Sets the number of crawler threads for each spider started here; the value is shared by all
     * of those spiders.
     */
    private static int threadNum = 2;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 爬虫启动器，每15s自动检查一次数据库任务列表，如果有status为0的任务则启动爬虫去解析，否则只记录日志
     */
    @Scheduled(initialDelay = 5*1000,fixedRate = 15*1000)
    public void checkAndStart(){
        // Takes at most one waiting task per tick. The query has no ordering, so the database
        // decides which waiting task is returned.
        SpiderTask spiderTask = spiderTaskService.findOneByStatus(0);
        if(spiderTask!=null){
            //启动爬虫去解析
            Long id = spiderTask.getId();
            logger.info("启动爬虫抓取数据,任务id为{}",id);

            PageProcessor pageProcessor = null;
            String country = spiderTask.getCountry();
            // Any country other than US, UK or DE, null included, leaves pageProcessor null; such a
            // task is set to -1 so that it is not picked again.
            if("US".equals(country)){
                pageProcessor = usProcessor;
            }else if("UK".equals(country)){
                pageProcessor = ukProcessor;
            }else if("DE".equals(country)){
                pageProcessor = deProcessor;
            }
            if(pageProcessor==null){
                logger.warn("国家{}无对应的爬虫，任务不启动，id为{}",country,id);
                spiderTask.setStatus(-1);
                spiderTask.setUpdateTime(new Date());
                spiderTaskService.save(spiderTask);
                return;
            }

            Request request = new Request(spiderTask.getUrl());
            // The pipeline reads a taskId from each page's results, and this value is where it
            // comes from.
            request.putExtra("taskId", id);

            // start() runs the spider on its own thread, so this tick returns at once while
            // crawling goes on. A new downloader is made for every task.
            Spider.create(pageProcessor)
                    .addRequest(request)
                    .addPipeline(productPipeline)
                    .setDownloader(new AmazonDownloader())
                    .thread(threadNum)
                    .start();

            // Setting status 1 keeps the next tick from starting this task again, because only
            // status 0 is selected.
            spiderTask.setStatus(1);
            spiderTask.setUpdateTime(new Date());
            SpiderTask entity = spiderTaskService.save(spiderTask);
            if(entity!=null){
                logger.info("更新状态成功，任务执行中，id为{}",id);
            }else{
                logger.warn("更新失败，请检查日志,id为{}",id);
            }

        }else{
            logger.info("暂无爬取任务，现在时间为:{}",dateFormat.format(new Date()));
        }

    }

    /**
     * 每30s查询一遍数据库状态，任务执行完成后修改状态
     */
    @Scheduled(initialDelay = 30*1000,fixedRate = 30*1000)
    public void checkFinish(){
        // Every running task is checked on each tick.
        for(SpiderTask spiderTask : spiderTaskService.findAllByStatus(1)){
            // Counts this task's products that have status 1, which ProductPipeline sets once a
            // detail page is saved.
            Long count = productService.countFinsh(spiderTask.getId());

            //已完成的商品数达到95即视为任务完成
            if(count>=95){
                // Only finishTime is stamped here; updateTime keeps the value it got when the task
                // was started.
                spiderTask.setStatus(2);
                spiderTask.setFinishTime(new Date());
                spiderTaskService.save(spiderTask);
                logger.info("Id为{}的任务已完成...",spiderTask.getId());
            }else{
                logger.info("Id为{}的任务爬取进度为{}%",spiderTask.getId(),count);
            }


        }

    }

}
