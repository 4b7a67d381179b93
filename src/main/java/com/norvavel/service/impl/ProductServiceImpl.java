/*
 * Implements product storage as direct calls to the product repository, adding only the boolean
 * save result and the fixed finished status.
 */
package com.norvavel.service.impl;

import com.norvavel.entity.Product;
import com.norvavel.repository.ProductRepository;
import com.norvavel.service.ProductService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductServiceImpl implements ProductService {

    @Autowired
    private ProductRepository productRepository;

    @Override
    public Product findByAsinAndTaskId(String asin, Long taskId){
        return productRepository.findFirstByAsinAndTaskId(asin,taskId);
    }

    @Override
    public boolean save(Product product) {
        return productRepository.save(product)!=null;
    }

    @Override
    public List<Product> findByTaskIdOrderByRankAsc(Long taskId) {
        return productRepository.findByTaskIdOrderByRankAsc(taskId);
    }

    @Override
    public Long countFinsh(Long taskId) {
        return productRepository.countByTaskIdAndStatus(taskId,1);
    }
}
