/*
 * Spring Boot integration test that pushes hand-written HTML through the store processors and the
 * category-tree processor with a local crawl helper, then reads back what their pipelines wrote.
 * The helper builds a WebMagic Page from a request and a body, tags the request with task 5, runs
 * the processor and hands the result items to the pipeline only when the processor did not mark
 * them skipped. Follow-up pages are crawled by taking requests from an earlier Page's target
 * requests, so extras set there carry through.
 */
package com.norvavel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.norvavel.entity.NodeTree;
import com.norvavel.entity.Product;
import com.norvavel.entity.SpiderTask;
import com.norvavel.repository.NodeTreeRepository;
import com.norvavel.repository.ProductRepository;
import com.norvavel.repository.SpiderTaskRepository;
import com.norvavel.schedule.SpiderSchedule;
import com.norvavel.spider.downloader.AmazonDownloader;
import com.norvavel.spider.pipeline.NodeTreePipeline;
import com.norvavel.spider.pipeline.ProductPipeline;
import com.norvavel.spider.processor.DeProcessor;
import com.norvavel.spider.processor.NodeTreeProcessor;
import com.norvavel.spider.processor.UkProcessor;
import com.norvavel.spider.processor.UsProcessor;
import com.norvavel.web.NodeTreeController;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.scheduling.TaskScheduler;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Request;
import us.codecraft.webmagic.Spider;
import us.codecraft.webmagic.pipeline.Pipeline;
import us.codecraft.webmagic.processor.PageProcessor;
import us.codecraft.webmagic.selector.PlainText;

/**
 * Jobs 4, 5 and 8: pages in the stores' markup go through the program's processors and pipelines
 * into MariaDB, and SpiderSchedule's checks are called directly (the mocked TaskScheduler keeps
 * their timers from firing).
 */
@SpringBootTest
class CrawlTest {
    /**
     * CALLS_REAL_METHODS runs TaskScheduler's default overloads for real while its abstract
     * methods just return defaults.
     */
    @MockBean(answer = Answers.CALLS_REAL_METHODS)
    private TaskScheduler taskScheduler;
    @Autowired
    private UsProcessor usProcessor;
    @Autowired
    private UkProcessor ukProcessor;
    @Autowired
    private DeProcessor deProcessor;
    @Autowired
    private ProductPipeline productPipeline;
    @Autowired
    private NodeTreeProcessor nodeTreeProcessor;
    @Autowired
    private NodeTreePipeline nodeTreePipeline;
    @Autowired
    private NodeTreeController nodeTreeController;
    @Autowired
    private SpiderSchedule spiderSchedule;
    @Autowired
    private ProductRepository productRepository;
    @Autowired
    private SpiderTaskRepository spiderTaskRepository;
    @Autowired
    private NodeTreeRepository nodeTreeRepository;

    /**
     * Every table is emptied first because several checks read whole tables or all rows of task 5,
     * such as findAll and containsExactly.
     */
    @BeforeEach
    void clean() {
        productRepository.deleteAll();
        spiderTaskRepository.deleteAll();
        nodeTreeRepository.deleteAll();
    }

    @Test
    void categoryPageQueuesItsListPages() {
        // A category url with no page suffix: the test expects no products, only the pagination
        // link queued.
        Page page = crawl(usProcessor, productPipeline, new Request("https://www.amazon.com/Best-Sellers-Electronics/zgbs/electronics"),
                "<div id='zg_paginationWrapper'><ol><li><a href='https://www.amazon.com/Best-Sellers-Electronics/zgbs/electronics/ref=zg_bs_pg_2?_encoding=UTF8&amp;pg=2'>2</a></li></ol></div>");
        // Skipped result items mean crawl never called the pipeline.
        assertThat(page.getResultItems().isSkip()).isTrue();
        Request next = page.getTargetRequests().get(0);
        // The &amp; in the href is decoded to & by HTML parsing.
        assertThat(next.getUrl()).endsWith("zg_bs_pg_2?_encoding=UTF8&pg=2");
        // urlType true marks the queued request as a list page, and the task id 5 put on the
        // category request carries over, so later pages stay tied to the same task.
        assertThat(next.getExtras()).containsEntry("urlType", true).containsEntry("taskId", 5L);
    }

    @Test
    void listPagesSaveProductsInEachStoreFormatAndDetailPagesTheBrand() {
        // US page 2 with two items: one complete, one with blank stars, reviews and price.
        Page page = list(usProcessor, "https://www.amazon.com/x/zgbs/electronics/ref=zg_bs_pg_2?_encoding=UTF8&pg=2",
                item("#21", "B0US000021", "Acme Earbuds", "4.5 out of 5 stars", "1,234", "$12.99")
                        + item("#22", "B0US000022", "Norda Speaker", "", "", ""));
        // UK format uses a pound sign and comma thousands separators.
        list(ukProcessor, "https://www.amazon.co.uk/x/zgbs/kitchen/ref=zg_bs_pg_1?_encoding=UTF8&pg=1",
                item("#1", "B0UK000001", "Kettle", "3.0 out of 5 stars", "12,345", "£1,207.50"));
        // DE format swaps separators: comma for decimals, dot for thousands.
        list(deProcessor, "https://www.amazon.de/x/zgbs/kitchen/ref=zg_bs_pg_1?_encoding=UTF8&pg=1",
                item("#3", "B0DE000003", "Kaffee", "4,5 von 5 Sternen", "1.234", "EUR 1.212,99"));

        // All three stores saved under task 5 because crawl sets the same task id on every
        // request.
        Product us = productRepository.findFirstByAsinAndTaskId("B0US000021", 5L);
        assertThat(us.getRank()).isEqualTo(21);
        assertThat(us.getPageNum()).isEqualTo(2);
        assertThat(us.getTitle()).isEqualTo("Acme Earbuds");
        assertThat(us.getCountry()).isEqualTo("US");
        // The saved url is the short /dp/ form built from the asin, while the detail request below
        // keeps the long href.
        assertThat(us.getUrl()).isEqualTo("https://www.amazon.com/dp/B0US000021");
        assertThat(us.getImage()).isEqualTo("https://www.amazon.com/images/I/B0US000021.jpg");
        // '4.5 out of 5 stars' gives 4.5, '1,234' gives 1234 and '$12.99' gives 12.99.
        assertThat(List.of(us.getPrice(), us.getStars(), us.getReviews())).containsExactly(new BigDecimal("12.99"), 4.5, 1234);
        Product empty = productRepository.findFirstByAsinAndTaskId("B0US000022", 5L);
        // Blank stars, reviews and price all fall back to zero.
        assertThat(List.of(empty.getPrice(), empty.getStars(), empty.getReviews())).containsExactly(new BigDecimal("0.00"), 0.0, 0);
        Product uk = productRepository.findFirstByAsinAndTaskId("B0UK000001", 5L);
        // '£1,207.50' gives 1207.50 and '12,345' gives 12345.
        assertThat(List.of(uk.getPrice(), uk.getStars(), uk.getReviews())).containsExactly(new BigDecimal("1207.50"), 3.0, 12345);
        Product de = productRepository.findFirstByAsinAndTaskId("B0DE000003", 5L);
        // '4,5' gives 4.5, '1.234' gives 1234 and 'EUR 1.212,99' gives 1212.99.
        assertThat(List.of(de.getPrice(), de.getStars(), de.getReviews())).containsExactly(new BigDecimal("1212.99"), 4.5, 1234);

        // Only the US page's detail requests are used, in item order; the UK and DE pages'
        // returned Pages are ignored.
        List<Request> details = page.getTargetRequests();
        assertThat(details.get(0).getUrl()).isEqualTo("https://www.amazon.com/Acme-Earbuds/dp/B0US000021/ref=zg_bs_1");
        // A detail page with a brand link: the test expects brand Velox and status 1 on the US #21
        // row.
        crawl(usProcessor, productPipeline, details.get(0), "<a id='brand' href='/stores/Velox/page/1'>Velox</a>");
        // No brand link here; the test expects "Norda", the first word of the title "Norda
        // Speaker".
        crawl(usProcessor, productPipeline, details.get(1), "<h1>Norda Speaker</h1>");
        // By rank: UK #1 and DE #3 got no detail page and keep null brand and status, then US #21
        // and #22 follow.
        assertThat(productRepository.findByTaskIdOrderByRankAsc(5L)).extracting(Product::getBrand, Product::getStatus)
                .containsExactly(tuple(null, null), tuple(null, null), tuple("Velox", 1), tuple("Norda", 1));
    }

    @Test
    void downloaderDecodesBrotliResponses() throws Exception {
        // Fixed Brotli-compressed body; its content is checked only through the assertion below.
        byte[] br = Base64.getDecoder().decode("Hy8A+MVt7E1n44jQmhFBI19dyCK0CKU5GQUYkYT7PsXcg7AByvYwSgw=");
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "br");
            // Content length is the compressed size, since the bytes are sent as they are.
            exchange.sendResponseHeaders(200, br.length);
            exchange.getResponseBody().write(br);
            exchange.close();
        });
        server.start();
        try {
            // A real HTTP download against the local server, using the US processor's Site as the
            // task, so handleResponse does the decoding.
            Page page = new AmazonDownloader().download(new Request("http://localhost:" + server.getAddress().getPort() + "/"), usProcessor.getSite().toTask());
            // The selector finds the link only if the body was decoded.
            assertThat(page.getHtml().xpath("//a[@id='brand']/text()").toString()).isEqualTo("Acme");
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    void scheduleSetsAsideUnknownCountriesStartsAWaitingTaskAndFinishesItAt95Products() {
        // Already running with no products; the test expects it to stay at 1.
        Long stuck = task("https://www.amazon.com/Best-Sellers-Short/zgbs/short", "US", 1);
        // No country and a non-store host; the first check must mark it -1.
        Long unknown = task("https://www.example.com/Best-Sellers/zgbs/toys", null, 0);
        Long id = task("https://www.amazon.com/Best-Sellers-None/zgbs/none", "US", 0);
        // The unknown task is checked after this call, the waiting US task only after the second.
        spiderSchedule.checkAndStart();
        assertThat(spiderTaskRepository.findById(unknown).get().getStatus()).isEqualTo(-1);
        spiderSchedule.checkAndStart();
        assertThat(spiderTaskRepository.findById(id).get().getStatus()).isEqualTo(1);

        // 95 products with ranks 1 to 95, all detail-saved except rank 95.
        for (int rank = 1; rank <= 95; rank++) {
            Product product = new Product();
            product.setTaskId(id);
            product.setRank(rank);
            product.setStatus(rank == 95 ? null : 1);
            productRepository.save(product);
        }
        // With one product still lacking status 1 the task stays running.
        spiderSchedule.checkFinish();
        assertThat(spiderTaskRepository.findById(id).get().getStatus()).isEqualTo(1);
        // Index 94 is rank 95, the last in rank order.
        Product last = productRepository.findByTaskIdOrderByRankAsc(id).get(94);
        last.setStatus(1);
        productRepository.save(last);
        // Now all 95 have status 1, so the task must move to 2 with a finish time.
        spiderSchedule.checkFinish();
        SpiderTask finished = spiderTaskRepository.findById(id).get();
        assertThat(finished.getStatus()).isEqualTo(2);
        assertThat(finished.getFinishTime()).isNotNull();
        // The running task with no products is left at 1.
        assertThat(spiderTaskRepository.findById(stuck).get().getStatus()).isEqualTo(1);
    }

    @Test
    void categoryTreeIsStoredWithLevelsFathersStkeysAndOpen() throws Exception {
        // Root page: the current node is a span and its child a link, so the Books link is queued.
        Page root = crawl(nodeTreeProcessor, nodeTreePipeline, new Request("https://www.amazon.com/Best-Sellers/zgbs"),
                "<ul id='zg_browseRoot'><li><span>Any Department</span></li><ul><li><a href='https://www.amazon.com/Best-Sellers-Books/zgbs/books/ref=zg_bs_nav_0'>Books</a></li></ul></ul>");
        // Books page: the level above is a link, the current node a span, and Poetry a child link.
        Page books = crawl(nodeTreeProcessor, nodeTreePipeline, root.getTargetRequests().get(0),
                "<ul id='zg_browseRoot'><li><a href='/'>Any Department</a></li><ul><li><span>Books</span></li>"
                        + "<ul><li><a href='https://www.amazon.com/Best-Sellers-Books-Poetry/zgbs/books/10248/ref=zg_bs_nav_1'>Poetry</a></li></ul></ul></ul>");
        // Poetry page has no child links, so it is a leaf.
        crawl(nodeTreeProcessor, nodeTreePipeline, books.getTargetRequests().get(0),
                "<ul id='zg_browseRoot'><li><a href='/'>Any Department</a></li><ul><li><a href='/'>Books</a></li><ul><li><span>Poetry</span></li></ul></ul></ul>");

        // Sorted by level so the rows come out root, Books, Poetry.
        List<NodeTree> rows = nodeTreeRepository.findAll().stream().sorted(Comparator.comparing(NodeTree::getLevel1)).collect(Collectors.toList());
        // Stkey is the url path from /zgbs up to the ref segment, null for the root; open1 is 1
        // for nodes with children and 0 for the leaf.
        assertThat(rows).extracting(NodeTree::getKind, NodeTree::getLevel1, NodeTree::getOpen1, NodeTree::getStkey, NodeTree::getFatherKind)
                .containsExactly(tuple("Any Department", 0, 1, null, null),
                        tuple("Books", 1, 1, "/zgbs/books", "Any Department"),
                        tuple("Poetry", 2, 0, "/zgbs/books/10248", "Books"));
        // Father ids link rows by generated id, not only by name.
        assertThat(rows.get(1).getFatherId()).isEqualTo(rows.get(0).getId());
        assertThat(rows.get(2).getFatherId()).isEqualTo(rows.get(1).getId());
        // The controller refuses the argument "1".
        assertThat(nodeTreeController.startNodeTree("1")).isEqualTo("error");

        // Snapshot of threads already in Spider.run, so leftovers from earlier work are not
        // counted.
        Set<Thread> before = spiderThreads();
        assertThat(nodeTreeController.startNodeTree("666")).isEqualTo("success");
        // A second call in a row still answers success but must not start another spider.
        assertThat(nodeTreeController.startNodeTree("666")).isEqualTo("success");
        // Short wait for the new thread to enter Spider.run.
        Thread.sleep(300);
        Set<Thread> started = spiderThreads();
        started.removeAll(before);
        assertThat(started).hasSize(1);
    }

    /**
     * Picks threads whose current stack holds a frame of Spider.run.
     */
    private Set<Thread> spiderThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(entry -> Arrays.stream(entry.getValue())
                .anyMatch(frame -> frame.getClassName().equals(Spider.class.getName()) && frame.getMethodName().equals("run")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Stores a task with the given status and the current time as create time, returning its
     * generated id.
     */
    private Long task(String url, String country, int status) {
        SpiderTask task = new SpiderTask();
        task.setUrl(url);
        task.setCountry(country);
        task.setStatus(status);
        task.setCreateTime(new Date());
        return spiderTaskRepository.save(task).getId();
    }

    /**
     * Builds one list item in the stores' markup; the host comes from the price prefix, so an
     * empty price yields the .com host.
     */
    private String item(String rank, String asin, String title, String stars, String reviews, String price) {
        String host = price.startsWith("£") ? "www.amazon.co.uk" : price.startsWith("EUR") ? "www.amazon.de" : "www.amazon.com";
        return "<div class='zg_itemImmersion'><div class='zg_rankDiv'><span>" + rank + "</span></div><div class='zg_itemWrapper'>"
                + "<div data-p13n-asin-metadata='{\"ref\":\"zg_bs_1\",\"asin\":\"" + asin + "\"}'>"
                + "<a href='https://" + host + "/" + title.replace(' ', '-') + "/dp/" + asin + "/ref=zg_bs_1'>"
                + "<div><img src='https://" + host + "/images/I/" + asin + ".jpg'></div><div>" + title + "</div></a>"
                + "<div><a href='/r'><i><span>" + stars + "</span></i></a><a href='/r'>" + reviews + "</a></div>"
                + "<div><span class='a-size-base a-color-price'>" + price + "</span></div></div></div></div>";
    }

    /**
     * Marks the request as a list page with urlType true and wraps the items in the list
     * container.
     */
    private Page list(PageProcessor processor, String url, String items) {
        Request request = new Request(url);
        request.putExtra("urlType", true);
        return crawl(processor, productPipeline, request, "<div id='zg_centerListWrapper'>" + items + "</div>");
    }

    private Page crawl(PageProcessor processor, Pipeline pipeline, Request request, String body) {
        // Overwrites any task id already in the extras, so every crawled request belongs to task
        // 5.
        request.putExtra("taskId", 5L);
        Page page = new Page();
        page.setRequest(request);
        page.setUrl(new PlainText(request.getUrl()));
        // The body is wrapped in html and body tags so the processors' selectors parse it as a
        // full document.
        page.setRawText("<html><body>" + body + "</body></html>");
        processor.process(page);
        if (!page.getResultItems().isSkip()) {
            // The Task argument is null here.
            pipeline.process(page.getResultItems(), null);
        }
        return page;
    }
}
