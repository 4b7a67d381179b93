/*
 * Serves the task list page, a task's product page, an Excel download of a task's products, and a
 * JSON endpoint that creates crawl tasks. The page and the spreadsheet both get products from the
 * product service ordered by rank ascending, so they list them in the same order. Task creation
 * first caps running tasks. It then normalizes the URL and checks for a duplicate before the task
 * service creates one.
 */
package com.norvavel.web;

import com.norvavel.entity.Product;
import com.norvavel.entity.SpiderTask;
import com.norvavel.service.ProductService;
import com.norvavel.service.SpiderTaskService;
import com.norvavel.util.ExcelTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SpiderController {
    @Autowired
    private SpiderTaskService spiderTaskService;
    @Autowired
    private ProductService productService;
    // 最大同时运行1个任务
    private static final Long maxTask = 1L;
    /**
     * This cuts from the first "/ref" to the end, so "a/b/ref=x?y" becomes "a/b". Links that
     * differ only in that tail then map to the same task.
     */
    private static final String urlRe = "/ref.*$";

    @RequestMapping("/downloadExcel/{taskId}")
    public void downloadExcel(@PathVariable("taskId") Long taskId, HttpServletResponse response) throws IOException {
        List<Product> list = this.productService.findByTaskIdOrderByRankAsc(taskId);
        byte[] bytes = ExcelTool.getProductExcel(list);
        // The download content type and the attachment Content-Disposition make the browser save
        // the bytes as a file instead of rendering them.
        response.setContentType("application/x-msdownload");
        // A task with no products yet takes its country from the task itself.
        String country = list.isEmpty() ? this.spiderTaskService.findById(taskId).getCountry() : list.get(0).getCountry();
        // With country X and task 7, the file name is BestSeller_X_7.xlsx.
        String fileName = "BestSeller_" + country + "_" + taskId + ".xlsx";
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }

    @RequestMapping("/")
    public String index(ModelMap map) {
        List<SpiderTask> list = this.spiderTaskService.findAll();
        map.addAttribute("list", list);
        return "index";
    }

    @RequestMapping("/viewTask")
    public String viewTask(Long taskId, Model model) {
        List<Product> list = this.productService.findByTaskIdOrderByRankAsc(taskId);
        model.addAttribute("list", list);
        model.addAttribute("taskId", taskId);
        return "viewTask";
    }

    @RequestMapping("/createTask")
    @ResponseBody
    public Map<String, Object> createTask(String url) {
        Map<String, Object> result = new HashMap<>();
        // The response codes are -1 when the limit is reached, -2 when a finished task (status 2)
        // exists, -3 when a task exists in any other status, and 1 when a task is created.
        Long totalTask = this.spiderTaskService.countByStatus(1);
        if (totalTask >= maxTask) {
            result.put("code", -1);
            result.put("message", "服务器压力限制，请稍候添加任务!");
            return result;
        }
        // An empty or missing url skips everything below and returns an empty map with no code or
        // message.
        if (StringUtils.isNotEmpty(url)) {
            url = url.trim().replaceAll(urlRe, "");
            // The duplicate lookup uses the trimmed, stripped URL, so the same page with a
            // different tracking tail is found as an existing task.
            SpiderTask spiderTask = this.spiderTaskService.findByUrl(url);
            if (spiderTask != null) {
                if (spiderTask.getStatus() == 2) {
                    result.put("code", -2);
                    result.put("message", "任务已存在，已完成!");
                } else {
                    result.put("code", -3);
                    result.put("message", "任务已存在，爬取中!");
                }
            } else {
                Long taskId = this.spiderTaskService.createTask(url);
                result.put("code", 1);
                result.put("message", "创建任务成功,taskId 为：" + taskId);
            }
        }
        return result;
    }
}
