/*
 * Creates, reads, updates and deletes projects, and starts a neural-network run for each of a
 * project's indicators. Creating a project links a stored target data set, reference charts and
 * indicators to it, moves their uploaded files from the temp folder into per-project folders, and
 * saves each entity. For every indicator it then registers a SenderLocalNN in the shared static
 * Sender.senderList. getStatus reads that same list later to turn sender flags into a project
 * status. Related rows are found by loading all rows with findAll and filtering on the project id
 * in memory.
 */
package com.quarorex.backend.services;

import com.quarorex.NeuronalNetwork.Sender;
import com.quarorex.NeuronalNetwork.SenderLocalNN;
import com.quarorex.backend.data.dtos.DetailProjectDto;
import com.quarorex.backend.data.dtos.IndicatorDto;
import com.quarorex.backend.data.dtos.ProjectDto;
import com.quarorex.backend.data.dtos.ReferenceChartDto;
import com.quarorex.backend.data.dtos.StatusProjectDto;
import com.quarorex.backend.data.dtos.TargetDataSetDto;
import com.quarorex.backend.data.entities.IndicatorEntity;
import com.quarorex.backend.data.entities.ProjectEntity;
import com.quarorex.backend.data.entities.ReferenceChartEntity;
import com.quarorex.backend.data.entities.TargetDataSetEntity;
import com.quarorex.backend.data.enums.Status;
import com.quarorex.backend.data.repositories.RepositoryProvider;
import com.quarorex.backend.exception.ApiRequestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose repositories are injected through the provider; the mapper and file service
 * are plain fields created with new.
 */
@Service
public class ProjectService {

    /**
     * ModelMapper copies values between DTOs and entities by matching property names, including
     * the nested relations used by getProject and updateProject.
     */
    private final ModelMapper modelMapper = new ModelMapper();
    /**
     * Built with new here rather than taken from the Spring container; every storage path in this
     * class starts from its initStorageLocation().
     */
    private final FileService fileService = new FileService();
    /**
     * Single entry point to the user, project, reference chart, target data set and indicator
     * repositories.
     */
    @Autowired
    private RepositoryProvider provider;

    /**
     * adds Project and sends it to the NN
     *
     * @param referenceCharts list referenceChartIds which are added to the project and indicators
     * @param indicators      which are added to the project
     */
    public ProjectDto addProject(ProjectDto newProject, String[] referenceCharts, IndicatorDto[] indicators) {

        // check if there is a valid user id
        if (this.provider.userRepository.findById(newProject.getUserId()).orElse(null) == null) {
            // An unknown user id stops creation before any file is moved or any row is saved.
            throw new ApiRequestException("There is no user with id: " + newProject.getUserId());
        } else {
            ProjectEntity projectEntity = modelMapper.map(newProject, ProjectEntity.class);
            // Runs before the chart loop and sets the target data set on this same projectEntity
            // object, which sendProjectDataToNN later reads through getTargetDataSet(); a missing
            // target data set throws here.
            addTargetDataSet(newProject, projectEntity);

            //add reference chart paths and adjust server dir
            for (String referenceChart : referenceCharts) {
                // Each chart id is resolved and its file is moved one at a time, so an unknown id
                // throws after earlier charts have already been moved and saved.
                ReferenceChartEntity referenceChartEntity = addReferenceChart(referenceChart, projectEntity);
                // add indicators to same reference Chart and dir
                for (IndicatorDto indicator : indicators) {
                    // save indicators to project
                    if (indicator.getReferenceChartId().equals(referenceChartEntity.getId())) {
                        IndicatorEntity indicatorEntity = addIndicator(indicator, referenceChartEntity, projectEntity);
                        // One NN send per matching indicator: two charts with three matching
                        // indicators each start six senders for the same project id.
                        projectEntity = sendProjectDataToNN(indicatorEntity, projectEntity);
                    }
                }
            }

            // Maps the entity returned by the last save in sendProjectDataToNN, or the freshly
            // mapped entity if no indicator matched any chart.
            return modelMapper.map(projectEntity, ProjectDto.class);
        }
    }

    /**
     * prepares the files for the neuronal network and sends it
     */
    private ProjectEntity sendProjectDataToNN(IndicatorEntity indicatorEntity, ProjectEntity projectEntity) {
        // Indicator paths are stored as absolute paths by addIndicator, so they are used as they
        // are. Target data set and chart paths are stored relative to the storage location, so the
        // next two lines prefix it.
        List<File> indicatorFiles = indicatorEntity.getFilePaths().stream().map(File::new).collect(Collectors.toList());

        File targetDataSet = new File(fileService.initStorageLocation() + "/" + projectEntity.getTargetDataSet().getFilePath());
        File baseChart = new File(fileService.initStorageLocation() + "/" + indicatorEntity.getReferenceChart().getFilePath());

        List<File> inputFiles = new ArrayList<>();
        // The reference chart goes first in the input list, followed by the indicator files in
        // their TreeSet (sorted) order.
        inputFiles.add(baseChart);
        inputFiles.addAll(indicatorFiles);

        SenderLocalNN neuronalNetwork = new SenderLocalNN(projectEntity.getId());

        // The sender is added to the static shared list. getStatus reads only the first entry
        // whose projectId matches, so with several senders for one project the earliest entry in
        // the list decides the reported status.
        Sender.senderList.add(neuronalNetwork);

        // The third argument is a one-element String array whose only element is null.
        neuronalNetwork.send(inputFiles, targetDataSet, new String[1]);

        // Status is set to LOADING only after send has returned, and the saved entity is handed
        // back so the caller keeps working with the persisted instance.
        projectEntity.setStatus(Status.LOADING);
        projectEntity = this.provider.projectsRepository.save(projectEntity);
        return projectEntity;
    }

    /**
     * changes the tempdir filepath of the indicator to new location specified by projectID
     */
    private IndicatorEntity addIndicator(IndicatorDto indicator, ReferenceChartEntity referenceChartEntity, ProjectEntity projectEntity) {
        // The entity is built from the DTO, then linked to the project and to the already saved
        // chart before it is stored.
        IndicatorEntity indicatorEntity = modelMapper.map(indicator, IndicatorEntity.class);
        // set relations in entity
        indicatorEntity.setProject(projectEntity);

        indicatorEntity.setReferenceChart(referenceChartEntity);

        // TreeSet keeps paths sorted and drops duplicates, so two uploads with the same file name
        // collapse into one entry.
        Set<String> filePaths = new TreeSet<>();

        for (String indicatorFilePath : indicator.getFilePaths()) {
            // Only the last path segment is kept. For example "<storage>/temp/rsi.csv" becomes
            // "/temp/rsi.csv", which splits into "", "temp" and "rsi.csv". For project p1,
            // "temp/rsi.csv" is then moved to "indicators/p1/rsi.csv", whatever folder the DTO
            // named.
            String[] part = indicatorFilePath.replace(fileService.initStorageLocation(), "").split("/");
            fileService.moveFile("temp/" + part[part.length - 1], "indicators/" + projectEntity.getId() + "/" + part[part.length - 1], "indicators", projectEntity.getId());
            // Stored as an absolute path that includes the storage location, unlike the relative
            // paths stored for charts and target data sets.
            String newFilePath = fileService.initStorageLocation() + "/indicators/" + projectEntity.getId() + "/" + part[part.length - 1];
            filePaths.add(newFilePath);
        }

        indicatorEntity.setFilePaths(filePaths);

        // save indicators in db
        indicatorEntity = provider.indicatorRepository.save(indicatorEntity);

        return indicatorEntity;
    }

    /**
     * changes the tempdir filepath of the refChart to new location specified by projectID
     */
    private ReferenceChartEntity addReferenceChart(String referenceChartId, ProjectEntity projectEntity) {
        // Only charts already saved (for example by an upload) can be attached; a missing id
        // throws below.
        ReferenceChartEntity referenceChartEntity = this.provider.referenceChartRepository.findById(referenceChartId).orElse(null);
        if (referenceChartEntity != null) {
            referenceChartEntity.setProject(projectEntity);

            // Removes every "temp/" in the stored path, not only a leading one: "temp/a.csv"
            // becomes "charts/p1/a.csv" for project p1, and this relative path is what gets saved.
            String newFilePath = "charts/" + projectEntity.getId() + "/" + referenceChartEntity.getFilePath().replace("temp/", "");
            fileService.moveFile(referenceChartEntity.getFilePath(), newFilePath, "charts", projectEntity.getId());
            referenceChartEntity.setFilePath(newFilePath);

            referenceChartEntity = this.provider.referenceChartRepository.save(referenceChartEntity);
            return referenceChartEntity;
        } else {
            throw new ApiRequestException("There is no referenceChart with id: " + referenceChartId);
        }
    }

    /**
     * changes the tempdir filepath of the targetDataSet to new location specified by projectID
     */
    private TargetDataSetEntity addTargetDataSet(ProjectDto projectDto, ProjectEntity projectEntity) {
        // Resolves the target data set named by the DTO's targetDataSetId; a missing one throws
        // below.
        TargetDataSetEntity targetDataSetEntity = this.provider.targetDataSetRepository.findById(projectDto.getTargetDataSetId()).orElse(null);
        if (targetDataSetEntity != null) {
            projectEntity.setTargetDataSet(targetDataSetEntity);
            // The project is saved before the path is built, so the folder name uses the id of the
            // saved entity. Reassigning the local variable does not change the caller's reference.
            projectEntity = provider.projectsRepository.save(projectEntity);

            // Same relative layout as charts: "temp/x.csv" becomes "targetDataSets/p1/x.csv".
            String newFilePath = "targetDataSets/" + projectEntity.getId() + "/" + targetDataSetEntity.getFilePath().replace("temp/", "");
            fileService.moveFile(targetDataSetEntity.getFilePath(), newFilePath, "targetDataSets", projectEntity.getId());
            targetDataSetEntity.setProject(projectEntity);
            targetDataSetEntity.setFilePath(newFilePath);

            targetDataSetEntity = this.provider.targetDataSetRepository.save(targetDataSetEntity);
            return targetDataSetEntity;
        } else {
            throw new ApiRequestException("There is no targetDataSet with id: " + projectDto.getTargetDataSetId());
        }
    }

    /**
     * deletes Project specified with id and all related Entities
     */
    public ProjectDto deleteProject(String id) {

        ProjectEntity projectEntity = this.provider.projectsRepository.findById(id).orElse(null);
        // An unknown id returns null here instead of throwing, unlike update, get, status and
        // rerun.
        ProjectDto projectDto = projectEntity != null ? modelMapper.map(projectEntity, ProjectDto.class) : null;
        if (projectDto != null) {
            //delete indicators and reference charts and target data set entity and there files
            deleteIndicators(id);
            deleteReferenceCharts(id);
            deleteTargetDataSet(id, projectDto.getTargetDataSetId());
            this.provider.projectsRepository.deleteById(id);
        }
        return projectDto;
    }

    /**
     * deletes targetDataSet entity with manyToOne relation to project with projectId and folder
     *
     * @param projectId       projectId
     * @param targetDataSetId targetDataSetId
     */
    private void deleteTargetDataSet(String projectId, String targetDataSetId) {
        // Deleted by the id held in the project DTO, then the whole per-project folder is removed.
        this.provider.targetDataSetRepository.deleteById(targetDataSetId);

        try {
            // Tomcat's bundled FileUtils removes the folder recursively. An IOException is
            // rethrown as ApiRequestException after the entity has already been deleted.
            FileUtils.deleteDirectory(new File(fileService.initStorageLocation() + "/targetDataSets/" + projectId));
        } catch (IOException e) {
            throw new ApiRequestException("Could not delete file (targetDataSet) with projectId: " + projectId);
        }
    }

    /**
     * deletes referenceChart entities with manyToOne relation to project with projectId and folder
     *
     * @param id projectId
     */
    private void deleteReferenceCharts(String id) {
        // Rows with no project (uploads still in temp) are skipped by the null check before the id
        // comparison.
        List<ReferenceChartEntity> referenceChartEntities = this.provider.referenceChartRepository.findAll().stream()
                .filter(x -> x.getProject() != null && x.getProject().getId().equals(id)).collect(Collectors.toList());

        for (ReferenceChartEntity referenceChartEntity : referenceChartEntities) {
            this.provider.referenceChartRepository.deleteById(referenceChartEntity.getId());
        }
        try {
            FileUtils.deleteDirectory(new File(fileService.initStorageLocation() + "/charts/" + id));

        } catch (IOException e) {
            throw new ApiRequestException("Could not delete file (referenceChart) with projectId: " + id);
        }
    }

    /**
     * deletes indicators entities with manyToOne relation to project with projectId and folder
     *
     * @param id projectId
     */
    private void deleteIndicators(String id) {
        List<IndicatorEntity> indicatorEntities = this.provider.indicatorRepository.findAll().stream()
                .filter(x -> x.getProject() != null && x.getProject().getId().equals(id)).collect(Collectors.toList());

        for (IndicatorEntity indicatorEntity : indicatorEntities) {
            this.provider.indicatorRepository.deleteById(indicatorEntity.getId());
        }
        try {
            FileUtils.deleteDirectory(new File(fileService.initStorageLocation() + "/indicators/" + id));

        } catch (IOException e) {
            throw new ApiRequestException("Could not delete file (indicator) with projectId: " + id);
        }
    }

    /**
     * replaces the project with id by the updated project
     *
     * @param id             projectId
     * @param updatedProject contains the updated information
     */
    public ProjectDto updateProject(String id, ProjectDto updatedProject) {
        ProjectEntity projectEntity = this.provider.projectsRepository.findById(id).orElse(null);

        if (projectEntity != null) {
            // ModelMapper builds a detached copy of the target data set from targetDataSetId; keep the stored one
            TargetDataSetEntity targetDataSet = projectEntity.getTargetDataSet();
            // The stored entity is replaced by a new one built from the DTO. Only the id and the
            // stored target data set are carried over from the existing row.
            projectEntity = modelMapper.map(updatedProject, ProjectEntity.class);
            projectEntity.setId(id);
            projectEntity.setTargetDataSet(targetDataSet);

            this.provider.projectsRepository.save(projectEntity);
            return modelMapper.map(projectEntity, ProjectDto.class);
        } else {
            throw new ApiRequestException("There is no project with id: " + id);
        }
    }

    /**
     * gets a project from the db
     */
    public DetailProjectDto getProject(String id) {
        ProjectEntity projectEntity = this.provider.projectsRepository.findById(id).orElse(null);
        if (projectEntity != null) {
            // Charts and indicators are not taken from the project mapping; they are gathered by
            // scanning all rows and matching on project id, and collected into sets.
            DetailProjectDto detailProjectDto = modelMapper.map(projectEntity, DetailProjectDto.class);

            detailProjectDto.setReferenceCharts(this.provider.referenceChartRepository.findAll().stream()
                    .filter(x -> x.getProject() != null && x.getProject().getId().equals(detailProjectDto.getId()))
                    .map(x -> modelMapper.map(x, ReferenceChartDto.class))
                    .collect(Collectors.toSet()));
            detailProjectDto.setIndicators(this.provider.indicatorRepository.findAll().stream()
                    .filter(x -> x.getProject() != null && x.getProject().getId().equals(detailProjectDto.getId()))
                    .map(x -> modelMapper.map(x, IndicatorDto.class))
                    .collect(Collectors.toSet()));

            return detailProjectDto;
        } else {
            throw new ApiRequestException("There is no project with id: " + id);
        }
    }

    /**
     * gets the current status from neuronal network for project with id
     */
    public StatusProjectDto getStatus(String id) {
        ProjectEntity projectEntity = this.provider.projectsRepository.findById(id).orElse(null);
        if (projectEntity != null) {

            // Senders live only in the in-memory static list, so a project with no matching entry
            // there keeps its stored status.
            Sender currentSender = Sender.senderList.stream().filter(sender -> sender.projectId.equals(projectEntity.getId())).findFirst().orElse(null);

            if (currentSender != null) {
                // The checks are ordered: finished wins over inProgress, which wins over started,
                // which wins over error. A sender with both started and error set reports LOADING,
                // and one with no flag set leaves the status unchanged but is still saved.
                if (currentSender.finished) {
                    projectEntity.setStatus(Status.FINISHED);
                    // The status text becomes the absolute path of the second result file, so
                    // resultFiles needs at least two entries here.
                    projectEntity.setStatusText(currentSender.resultFiles.get(1).getAbsolutePath());
                } else if (currentSender.inProgress) {
                    projectEntity.setStatus(Status.LOADING);
                    projectEntity.setStatusText(currentSender.progress + "%");
                } else if (currentSender.started) {
                    projectEntity.setStatus(Status.LOADING);
                    projectEntity.setStatusText("Starting NN...");
                } else if (currentSender.error) {
                    projectEntity.setStatus(Status.ERROR);
                    projectEntity.setStatusText(currentSender.errorMessage);
                }
                // Persists whatever status the branches produced, so the stored status follows the
                // sender each time this method is called.
                provider.projectsRepository.save(projectEntity);

                return modelMapper.map(projectEntity, StatusProjectDto.class);
            } else {
                return modelMapper.map(projectEntity, StatusProjectDto.class);
            }

        } else {
            throw new ApiRequestException("There is no project with id: " + id);
        }
    }

    /**
     * downloads file from server
     */
    public ServletOutputStream downloadFile(String filePath, HttpServletResponse response) {

        String storageLocation = fileService.initStorageLocation();
        File file = new File(storageLocation + "/" + filePath);

        try {
            // Both paths are canonicalised, which resolves ".." and symbolic links. A filePath
            // such as "../x" resolves outside the base folder and is rejected.
            File baseDir = new File(storageLocation + "/").getCanonicalFile();
            if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                throw new ApiRequestException("Something went wrong while downloading file with path: " + filePath);
            }
        } catch (IOException ex) {
            throw new ApiRequestException("Something went wrong while downloading file with path: " + filePath);
        }

        // try-with-resources closes the file input stream whether or not the copy succeeds; a
        // missing file raises FileNotFoundException, which is caught below.
        try (InputStream is = new FileInputStream(file)) {

            IOUtils.copy(is, response.getOutputStream());
            response.flushBuffer();
            // The response stream is flushed and closed here, so the stream returned on the next
            // line is already closed.
            response.getOutputStream().close();
            return response.getOutputStream();
        } catch (IOException ex) {
            throw new ApiRequestException("Something went wrong while downloading file with path: " + filePath);
        }
    }

    /**
     * gets projectFile from server
     */
    public ServletOutputStream getProjectFile(String referencedChartId, HttpServletResponse response) {
        // Scans all charts for the id and passes the stored relative path, such as
        // "charts/p1/a.csv", to downloadFile, which prefixes the storage location.
        ReferenceChartEntity referenceChartEntity = this.provider.referenceChartRepository.findAll().stream().filter(x -> x.getId().equals(referencedChartId)).findFirst().orElse(null);
        if (referenceChartEntity != null) {
            return downloadFile(referenceChartEntity.getFilePath(), response);
        } else {
            throw new ApiRequestException("no referenceChart with id: " + referencedChartId);
        }
    }

    /**
     * clears temp folder and database
     */
    public List<List<Object>> cleanTemp() {
        // Returns three lists in a fixed order: indicators, then reference charts, then target
        // data sets. Each list is a DTO snapshot taken before its rows are deleted.
        List<List<Object>> cleanList = new ArrayList<>();

        // clean indicator
        List<IndicatorEntity> indicatorEntities = this.provider.indicatorRepository.findAll().stream().filter(x -> x.getProject() == null).collect(Collectors.toList());
        cleanList.add(indicatorEntities.stream().map(x -> modelMapper.map(x, IndicatorDto.class)).collect(Collectors.toList()));
        for (IndicatorEntity indicatorEntity : indicatorEntities) {
            this.provider.indicatorRepository.deleteById(indicatorEntity.getId());
        }
        // clean referenceCharts
        List<ReferenceChartEntity> referenceChartEntities = this.provider.referenceChartRepository.findAll().stream().filter(x -> x.getProject() == null).collect(Collectors.toList());
        cleanList.add(referenceChartEntities.stream().map(x -> modelMapper.map(x, ReferenceChartDto.class)).collect(Collectors.toList()));
        for (ReferenceChartEntity referenceChartEntity : referenceChartEntities) {
            this.provider.referenceChartRepository.deleteById(referenceChartEntity.getId());
        }
        // clean targetDataSets
        List<TargetDataSetEntity> targetDataSetEntities = this.provider.targetDataSetRepository.findAll().stream().filter(x -> x.getProject() == null).collect(Collectors.toList());
        cleanList.add(targetDataSetEntities.stream().map(x -> modelMapper.map(x, TargetDataSetDto.class)).collect(Collectors.toList()));
        for (TargetDataSetEntity targetDataSetEntity : targetDataSetEntities) {
            this.provider.targetDataSetRepository.deleteById(targetDataSetEntity.getId());
        }

        // delete all files inside dir
        try {
            // cleanDirectory empties the temp folder but keeps the folder itself; any exception,
            // not only an IOException, is rethrown as ApiRequestException.
            FileUtils.cleanDirectory(new File(fileService.initStorageLocation() + "/temp"));
        } catch (Exception e) {
            throw new ApiRequestException("Could clean temp folder");
        }

        return cleanList;
    }

    /**
     * reruns the neuronal network for proj with projectId
     */
    public ProjectDto rerunProject(String id) {
        ProjectEntity projectEntity = this.provider.projectsRepository.findById(id).orElse(null);

        if (projectEntity != null) {
            // Indicators keep their stored chart relation, so each one is sent again with its own
            // chart and the project's target data set.
            List<IndicatorEntity> indicators = this.provider.indicatorRepository.findAll().stream()
                    .filter(x -> x.getProject() != null && x.getProject().getId().equals(id)).collect(Collectors.toList());

            for (IndicatorEntity indicator : indicators) {
                // New senders are appended without removing the old ones. A project with no
                // indicators sends nothing and is returned unchanged.
                projectEntity = sendProjectDataToNN(indicator, projectEntity);
            }
        } else {
            throw new ApiRequestException("There is no project with id: " + id);
        }


        return modelMapper.map(projectEntity, ProjectDto.class);
    }
}
