/*
 * Exposes the file operations of FileService under the /file path, with cross-origin requests
 * allowed. Each handler passes its request parts or parameters straight to one service method and
 * returns that method's result unchanged. Validation, storage paths and error responses therefore
 * all come from the service.
 */
package com.quarorex.backend.controllers;

import com.quarorex.backend.data.dtos.ReferenceChartDto;
import com.quarorex.backend.services.FileService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@CrossOrigin
@RestController
@RequestMapping("file")
public class FileController {

    @Autowired
    private FileService service;

    /**
     * Multipart request with a JSON part for the chart data and a file part, both bound by
     * parameter name; returns the id of the saved reference chart.
     */
    @PostMapping(
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    public String addFile(@RequestPart ReferenceChartDto referenceChart, @RequestPart MultipartFile file) {
        return service.addFile(referenceChart, file);
    }

    @PostMapping(
            value = "targetDataSet",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    public String addTargetDataSet(@RequestPart MultipartFile file) {
        return service.addTargetDataSet(file);
    }

    /**
     * Total bytes of the files under the temp folder, or -1 when walking it fails.
     */
    @GetMapping("dataSize")
    public long getDataSize() {
        return service.getDataSize();
    }

    /**
     * Moves the whole storage folder to newPath and records it; the result is null when no
     * location was recorded yet.
     */
    @PutMapping("changeStorageLocation")
    public String changeStorageLocation(@RequestParam String newPath) {
        return service.changeStorageLocation(newPath);
    }

    /**
     * filePath is used as given, so a relative value resolves against the server's working
     * directory; the service rejects paths outside the storage root.
     */
    @GetMapping("readFileContent")
    public String readFileContent(@RequestParam String filePath) throws IOException {
        return service.getFileContent(filePath);
    }

}
