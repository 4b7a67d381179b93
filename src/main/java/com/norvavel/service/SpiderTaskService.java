package com.norvavel.service;

import com.norvavel.entity.SpiderTask;

import java.util.List;

/**
 * Creates tasks and looks them up by status, id or url.
 */
public interface SpiderTaskService {
    SpiderTask findOneByStatus(Integer status);

    List<SpiderTask> findAllByStatus(Integer status);

    SpiderTask findById(Long id);

    SpiderTask save(SpiderTask spiderTask);

    List<SpiderTask> findAll();

    Long countByStatus(Integer status);

    SpiderTask findByUrl(String url);

    Long createTask(String url);
}
