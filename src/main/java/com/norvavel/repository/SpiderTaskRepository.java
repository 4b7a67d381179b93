/*
 * Derived queries over SpiderTask rows by status or url, and a newest-first listing. The scheduler
 * polls these by status to pick up tasks and to finish them.
 */
package com.norvavel.repository;

import com.norvavel.entity.SpiderTask;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SpiderTaskRepository extends JpaRepository<SpiderTask,Long>{
    SpiderTask findFirstByStatus(Integer status);

    List<SpiderTask> findAllByStatus(Integer status);

    SpiderTask findByUrl(String url);

    List<SpiderTask> findAllByIdIsNotNullOrderByCreateTimeDesc();

    Long countByStatus(Integer status);
}
