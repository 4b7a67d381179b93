/*
 * Saves category tree nodes; NodeTreePipeline calls it once for each parsed node.
 */
package com.norvavel.service;

import com.norvavel.entity.NodeTree;

public interface NodeTreeService {
    NodeTree save(NodeTree nodeTree);
}
