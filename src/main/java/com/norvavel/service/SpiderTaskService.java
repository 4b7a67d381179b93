package com.norvavel.service;

import com.norvavel.entity.SpiderTask;

import java.util.List;

/**
 * Creates tasks and looks them up by status or url.
 */
public interface SpiderTaskService {
    SpiderTask findOneByStatus(Integer status);

    SpiderTask save(SpiderTask spiderTask);

    List<SpiderTask> findAll();

    Long countByStatus(Integer status);

    SpiderTask findByUrl(String url);

    Long createTask(String url);
}
