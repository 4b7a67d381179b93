/*
 * Wraps the task repository and adds task creation. createTask takes the store country from the
 * url host through Country.countryMap and saves a new task with status 0 and a creation time. It
 * then returns the id of the saved row, and the scheduler later picks that task up. The other
 * methods pass through to repository queries.
 */
package com.norvavel.service.impl;

import com.norvavel.entity.SpiderTask;
import com.norvavel.repository.SpiderTaskRepository;
import com.norvavel.service.SpiderTaskService;
import com.norvavel.util.Country;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpiderTaskServiceImpl implements SpiderTaskService {
    @Autowired
    private SpiderTaskRepository spiderTaskRepository;

    @Override
    public SpiderTask findOneByStatus(Integer status) {
        return spiderTaskRepository.findFirstByStatus(status);
    }

    @Override
    public List<SpiderTask> findAllByStatus(Integer status) {
        return spiderTaskRepository.findAllByStatus(status);
    }

    @Override
    public SpiderTask findById(Long id) {
        // Returns null when no task has this id, instead of an empty Optional.
        return spiderTaskRepository.findById(id).orElse(null);
    }

    @Override
    public SpiderTask save(SpiderTask spiderTask) {
        return spiderTaskRepository.save(spiderTask);
    }

    @Override
    public List<SpiderTask> findAll() {
        // Unlike the plain repository findAll, this lists every task newest first by creation
        // time.
        return spiderTaskRepository.findAllByIdIsNotNullOrderByCreateTimeDesc();
    }

    @Override
    public Long countByStatus(Integer status) {
        return spiderTaskRepository.countByStatus(status);
    }

    @Override
    public SpiderTask findByUrl(String url) {
        return spiderTaskRepository.findByUrl(url);
    }

    @Override
    public Long createTask(String url) {
        SpiderTask spiderTask = new SpiderTask();
        URL myUrl = null;
        try {
            // A malformed url is swallowed here, which leaves myUrl null.
            myUrl = new URL(url);
        } catch (MalformedURLException e) {

        }
        // The host, for example the US store host, maps to a code such as US; an unknown host
        // or a malformed url gives a null country.
        String country = myUrl == null ? null : Country.countryMap.get(myUrl.getHost());

        // A task saved with a null country is later set to status -1 by the scheduler instead of
        // being crawled.
        spiderTask.setCountry(country);
        spiderTask.setUrl(url);
        // Status 0 is the value checkAndStart polls for, so the new task is queued as soon as it
        // is saved.
        spiderTask.setStatus(0);
        spiderTask.setCreateTime(new Date());

        SpiderTask entity = spiderTaskRepository.save(spiderTask);
        // Returns null when the save hands back no entity; otherwise it returns the stored id.
        if(entity!=null){
            return entity.getId();
        }
        return null;
    }
}
