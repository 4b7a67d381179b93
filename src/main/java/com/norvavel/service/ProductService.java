/*
 * Product storage used by the pipeline and the scheduler: lookup by asin and task, saving,
 * rank-ordered listing and counts of finished products.
 */
package com.norvavel.service;

import com.norvavel.entity.Product;

import java.util.List;

public interface ProductService {
    Product findByAsinAndTaskId(String asin, Long taskId);

    boolean save(Product product);

    List<Product> findByTaskIdOrderByRankAsc(Long taskId);

    Long countFinsh(Long taskId);
}
