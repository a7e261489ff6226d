/*
 * Exposes indicator operations under the /indicator path, with cross-origin requests allowed. Each
 * handler forwards its request parameters to one IndicatorService method and returns the result
 * directly. Listing, lookup by project and generation for a reference chart all happen in the
 * service.
 */
package com.quarorex.backend.controllers;

import com.quarorex.backend.services.IndicatorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("indicator")
public class IndicatorController {

    @Autowired
    private IndicatorService service;

    @GetMapping("/all")
    public String getAllIndicators() throws Exception {
        return service.getAllIndicators();
    }

    /**
     * Although mapped as POST, projectId is read as a request parameter (query or form field), not
     * from a JSON body.
     */
    @PostMapping("/getIndicatorFiles")
    public List<File> getIndicatorFiles(@RequestParam(value = "projectId") String projectId) throws FileNotFoundException {
        return service.getIndicatorFiles(projectId);
    }

    /**
     * Both values arrive as request parameters; the indicator string and chart id are handed to
     * the service unchanged.
     */
    @PostMapping("/generate")
    public List<File> generate(@RequestParam(value = "indicatorString") String indicatorString,
            @RequestParam(value = "referenceChartId") String referenceChartId)
            throws FileNotFoundException {
        return service.generate(indicatorString, referenceChartId);
    }

}
