/*
 * Derived queries over Product rows: the first row for an asin within a task, a task's rows in
 * rank order, and counts by task and status.
 */
package com.norvavel.repository;

import com.norvavel.entity.Product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductRepository extends JpaRepository<Product,Long> {
    Product findFirstByAsinAndTaskId(String asin, Long taskId);

    List<Product> findByTaskIdOrderByRankAsc(Long taskId);

    Long countByTaskIdAndStatus(Long taskId,Integer status);
}
