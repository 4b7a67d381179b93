/*
 * Passes node saves straight to the JPA repository and returns the stored entity, with no checks
 * of its own.
 */
package com.norvavel.service.impl;

import com.norvavel.entity.NodeTree;
import com.norvavel.repository.NodeTreeRepository;
import com.norvavel.service.NodeTreeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeTreeServiceImpl implements NodeTreeService {

    @Autowired
    private NodeTreeRepository nodeTreeRepository;

    @Override
    public NodeTree save(NodeTree nodeTree) {
        return nodeTreeRepository.save(nodeTree);
    }
}
