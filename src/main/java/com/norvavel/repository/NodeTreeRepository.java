/*
 * Gives NodeTree rows standard JPA storage keyed by their Long id.
 */
package com.norvavel.repository;

import com.norvavel.entity.NodeTree;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeTreeRepository extends JpaRepository<NodeTree,Long> {
}
