/*
 * Exposes project operations under the /project path, with cross-origin requests allowed. Each
 * handler forwards path variables, request parts or the JSON body to a single ProjectService
 * method and returns its result without change. Creation takes a multipart request, while update
 * takes a JSON body. The file download hands the raw servlet response to the service so it can
 * write the content itself.
 */
package com.quarorex.backend.controllers;

import com.quarorex.backend.data.dtos.DetailProjectDto;
import com.quarorex.backend.data.dtos.IndicatorDto;
import com.quarorex.backend.data.dtos.ProjectDto;
import com.quarorex.backend.data.dtos.StatusProjectDto;
import com.quarorex.backend.services.ProjectService;

import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("project")
public class ProjectController {

    @Autowired
    private ProjectService service;

    /**
     * Multipart request with three JSON parts bound by parameter name: the project, an array of
     * strings, and an array of indicator DTOs.
     */
    @PostMapping(
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    public ProjectDto addProject(@RequestPart ProjectDto project,
                                 @RequestPart String[] referenceCharts,
                                 @RequestPart IndicatorDto[] indicators) {
        return service.addProject(project, referenceCharts, indicators);
    }

    /**
     * Returns the DTO produced by the service for the deleted project.
     */
    @DeleteMapping("/{id}")
    public ProjectDto deleteProject(@PathVariable String id) {
        return service.deleteProject(id);
    }

    /**
     * The path id selects the project; the JSON body carries the new values.
     */
    @PutMapping("/{id}")
    public ProjectDto updateProject(@PathVariable String id, @RequestBody ProjectDto updatedProject) {
        return service.updateProject(id, updatedProject);
    }

    @GetMapping("/{id}")
    public DetailProjectDto getProject(@PathVariable String id) {
        return service.getProject(id);
    }

    @GetMapping("/{id}/status")
    public StatusProjectDto getStatus(@PathVariable String id) {
        return service.getStatus(id);
    }

    /**
     * The response object is passed down so the service can set headers and write the file body;
     * the returned stream is what Spring receives as the result.
     */
    @GetMapping("/file/{referencedChartId}")
    public ServletOutputStream getProjectFile(@PathVariable String referencedChartId, HttpServletResponse response) {
        return service.getProjectFile(referencedChartId, response);
    }

    /**
     * The nested list result is whatever the service reports about the temp cleanup, serialized as
     * a JSON array of arrays.
     */
    @DeleteMapping("/cleanTemp")
    public List<List<Object>> cleanTemp() {
        return service.cleanTemp();
    }

    /**
     * Mapped as GET even though it triggers a new run; returns the project DTO from the service.
     */
    @GetMapping("/rerun/{id}")
    public ProjectDto rerunPoject(@PathVariable String id) {
        return service.rerunProject(id);
    }

}
