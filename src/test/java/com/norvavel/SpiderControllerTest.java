/*
 * MockMvc-driven Spring Boot test that calls the endpoints for listing, creating, viewing and
 * exporting tasks, and checks page text, JSON codes, stored rows and the downloaded workbook. Each
 * test starts with empty task and product tables; helper methods write rows straight through the
 * repositories so ids, ranks and create times are fixed by the test.
 */
package com.norvavel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.norvavel.entity.Product;
import com.norvavel.entity.SpiderTask;
import com.norvavel.repository.ProductRepository;
import com.norvavel.repository.SpiderTaskRepository;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Jobs 2, 3, 6 and 7 through the controllers, services and repositories on MariaDB. The mocked
 * TaskScheduler keeps SpiderSchedule's timers from firing during the tests.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SpiderControllerTest {
    @MockBean(answer = Answers.CALLS_REAL_METHODS)
    private TaskScheduler taskScheduler;
    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private SpiderTaskRepository spiderTaskRepository;
    @Autowired
    private ProductRepository productRepository;

    @BeforeEach
    void clean() {
        spiderTaskRepository.deleteAll();
        productRepository.deleteAll();
    }

    @Test
    void indexListsTasksNewestFirst() throws Exception {
        // Create times 1000 and 2000 ms fix the order: the newer DE task must appear first.
        SpiderTask older = task("https://www.amazon.com/Best-Sellers-Books/zgbs/books", "US", 2, 1000L);
        SpiderTask newer = task("https://www.amazon.de/Best-Sellers-Toys/zgbs/toys", "DE", 0, 2000L);
        String page = mockMvc.perform(get("/")).andReturn().getResponse().getContentAsString();
        assertThat(page.indexOf("zgbs/toys")).isPositive().isLessThan(page.indexOf("zgbs/books"));
        assertThat(page).contains("/viewTask?taskId=" + newer.getId(), "/downloadExcel/" + older.getId(),
                "action=\"/createTask\"");
    }

    @Test
    void createTaskStoresWaitingTaskAndRefusesDuplicatesAndOverload() throws Exception {
        // A padded url with a ref suffix; code 1 means the task was created.
        mockMvc.perform(get("/createTask").param("url", " https://www.amazon.co.uk/Best-Sellers-Kitchen/zgbs/kitchen/ref=zg_bs_nav_0 "))
                .andExpect(jsonPath("$.code").value(1));
        SpiderTask created = spiderTaskRepository.findByUrl("https://www.amazon.co.uk/Best-Sellers-Kitchen/zgbs/kitchen");
        // UK is derived from the co.uk host.
        assertThat(created.getCountry()).isEqualTo("UK");
        assertThat(created.getStatus()).isZero();
        assertThat(created.getCreateTime()).isNotNull();

        // Same category with another ref segment, so it matches the stored task; code -3 while
        // that task is waiting.
        String again = "https://www.amazon.co.uk/Best-Sellers-Kitchen/zgbs/kitchen/ref=zg_bs_nav_1";
        mockMvc.perform(get("/createTask").param("url", again)).andExpect(jsonPath("$.code").value(-3));
        created.setStatus(2);
        spiderTaskRepository.save(created);
        // Once finished, the same url gets code -2 with its message.
        mockMvc.perform(get("/createTask").param("url", again))
                .andExpect(jsonPath("$.code").value(-2)).andExpect(jsonPath("$.message").value("任务已存在，已完成!"));
        // An empty url answers an empty JSON object, matched strictly, with no code.
        mockMvc.perform(get("/createTask").param("url", "")).andExpect(content().json("{}", true));

        task("https://www.amazon.com/Best-Sellers-Books/zgbs/books", "US", 1, 0L);
        // Code -1 while another task is running; the count of 2 shows no refused request stored a
        // row.
        mockMvc.perform(get("/createTask").param("url", "https://www.amazon.de/Best-Sellers-Toys/zgbs/toys"))
                .andExpect(jsonPath("$.code").value(-1));
        assertThat(spiderTaskRepository.count()).isEqualTo(2);
    }

    @Test
    void viewTaskShowsProductsByRank() throws Exception {
        // Inserted out of rank order, plus one product of another task.
        product(7L, 2, "B0SECOND02");
        product(7L, 1, "B0FIRST001");
        product(8L, 3, "B0OTHER003");
        String page = mockMvc.perform(get("/viewTask").param("taskId", "7")).andReturn().getResponse().getContentAsString();
        assertThat(page.indexOf("B0FIRST001")).isPositive().isLessThan(page.indexOf("B0SECOND02"));
        assertThat(page).doesNotContain("B0OTHER003").contains("/downloadExcel/7");
    }

    @Test
    void downloadExcelHasHeaderAndOneRowPerProductByRank() throws Exception {
        product(7L, 2, "B0SECOND02");
        product(7L, 1, "B0FIRST001");
        // Task 7 has no SpiderTask row, yet the file name carries UK, the country of its products.
        byte[] bytes = mockMvc.perform(get("/downloadExcel/7"))
                .andExpect(header().string("Content-Disposition", "attachment;filename=BestSeller_UK_7.xlsx"))
                .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Last row index 2 means a header row plus two product rows.
            assertThat(sheet.getLastRowNum()).isEqualTo(2);
            assertThat(sheet.getRow(0).getCell(2).getStringCellValue()).isEqualTo("asin");
            assertThat(sheet.getRow(1).getCell(2).getStringCellValue()).isEqualTo("B0FIRST001");
            // Column 0 holds the rank, 2.0 for the second product in rank order.
            assertThat(sheet.getRow(2).getCell(0).getNumericCellValue()).isEqualTo(2.0);
            assertThat(sheet.getRow(2).getCell(4).getStringCellValue()).isEqualTo("Acme");
        }
        Long fresh = task("https://www.amazon.de/Best-Sellers-Toys/zgbs/toys", "DE", 0, 0L).getId();
        // A DE task with no products still gets DE in the file name.
        mockMvc.perform(get("/downloadExcel/" + fresh))
                .andExpect(header().string("Content-Disposition", "attachment;filename=BestSeller_DE_" + fresh + ".xlsx"));
    }

    private SpiderTask task(String url, String country, int status, long createTime) {
        SpiderTask task = new SpiderTask();
        task.setUrl(url);
        task.setCountry(country);
        task.setStatus(status);
        task.setCreateTime(new Date(createTime));
        return spiderTaskRepository.save(task);
    }

    /**
     * Saves a UK product with fixed page 1, brand Acme and a title ending in its rank.
     */
    private void product(Long taskId, int rank, String asin) {
        Product product = new Product();
        product.setTaskId(taskId);
        product.setRank(rank);
        product.setPageNum(1);
        product.setAsin(asin);
        product.setCountry("UK");
        product.setTitle("Acme kettle " + rank);
        product.setBrand("Acme");
        product.setUrl("https://www.amazon.co.uk/dp/" + asin);
        productRepository.save(product);
    }
}
