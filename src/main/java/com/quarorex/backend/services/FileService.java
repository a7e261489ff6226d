/*
 * Stores uploaded files under a storage root whose path is recorded in storageLocation.txt in the
 * working directory. Each public method recomputes the root through initStorageLocation, which
 * writes an OS-dependent default when the record is empty. Uploads go to a temp folder under a
 * non-clashing name, and addFile or addTargetDataSet then saves a repository record holding the
 * path relative to the root. uploadFile reports to these callers through strings, recognising
 * success by the UPLOADED suffix. moveFile later shifts a file into a per-project folder, and
 * changeStorageLocation moves the whole root and re-records it.
 */
package com.quarorex.backend.services;

import com.quarorex.backend.data.dtos.ReferenceChartDto;
import com.quarorex.backend.data.entities.ReferenceChartEntity;
import com.quarorex.backend.data.entities.TargetDataSetEntity;
import com.quarorex.backend.data.repositories.RepositoryProvider;
import com.quarorex.backend.exception.ApiRequestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.stream.Stream;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {

    /**
     * Success marker; callers test endsWith and take the text before the first colon as the
     * relative path.
     */
    private static final String UPLOADED = ": has been successfully uploaded";

    /**
     * Copies same-named properties from the DTO onto a new entity.
     */
    private final ModelMapper mm = new ModelMapper();

    @Autowired
    private RepositoryProvider provider;

    /**
     * Add refferrenced chart to specified project
     * @param referenceChart data of file
     * @param file representing file
     * @return id of saved referenced chart
     */
    public String addFile(ReferenceChartDto referenceChart, MultipartFile file) {
        if (file != null) {
            String result = uploadFile(file);
            if (result.endsWith(UPLOADED)) {
                ReferenceChartEntity rc = mm.map(referenceChart, ReferenceChartEntity.class);
                // For "temp/data1.csv: has been successfully uploaded", the stored path is
                // "temp/data1.csv", relative to the root.
                rc.setFilePath(result.split(":")[0]);
                return provider.referenceChartRepository.save(rc).getId();
            } else {
                throw new ApiRequestException(result);
            }
        } else {
            throw new ApiRequestException("There is no file uploaded");
        }
    }

    /**
     * Upload file as target data set
     * @param file representing file
     * @return id of saved target data set
     */
    public String addTargetDataSet(MultipartFile file) {
        if (file != null) {
            String result = uploadFile(file);
            if (result.endsWith(UPLOADED)) {
                TargetDataSetEntity tds = new TargetDataSetEntity();
                tds.setFilePath(result.split(":")[0]);
                // Byte length of the uploaded file, read from root + "/" + relative path and kept
                // as maxLength.
                long len = new File(initStorageLocation() + "/" + result.split(":")[0]).length();
                tds.setMaxLength(len);
                return provider.targetDataSetRepository.save(tds).getId();
            } else {
                throw new ApiRequestException(result);
            }
        } else {
            throw new ApiRequestException("There is no file uploaded");
        }
    }

    /**
     * Save file to temp folder of storage location
     * @param file representing file
     * @return answer of resolve of file
     */
    private String uploadFile(MultipartFile file) {
        Path fileStorageLocation = Paths.get(initStorageLocation()+"/temp/");
        // cleanPath normalises separators and removes "." segments; a request without an original
        // filename throws NullPointerException here.
        final String originalFileName = StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename()));
        String changedFileName = originalFileName;
        try {
            // Names with ".." or that resolve outside temp are refused with a message rather than
            // an exception, and the caller turns that message into ApiRequestException.
            if (originalFileName.contains("..") || !fileStorageLocation.resolve(originalFileName).normalize().startsWith(fileStorageLocation.normalize())) {
                return originalFileName + " contains invalid character/s in its name";
            }

            File directory = new File(fileStorageLocation.toString());
            if (!directory.exists()) {
                directory.mkdirs(); // If the directory does not exist, create it
            }

            Path targetLocation = fileStorageLocation.resolve(originalFileName);
            // Suffixes a counter until the name is unused: if report.csv exists, it tries
            // report1.csv, then report2.csv. Every ".csv" is stripped and ".csv" is always
            // appended, so a.txt becomes a.txt1.csv.
            int numberOfFileWithSameName = 1;
            while(new File(targetLocation.toString()).exists()) {
                changedFileName = originalFileName.replace(".csv", "") + numberOfFileWithSameName + ".csv";
                targetLocation = fileStorageLocation.resolve(changedFileName);
                numberOfFileWithSameName++;
            }
            // The loop has already picked an unused name, so REPLACE_EXISTING only applies if a
            // file appears at that name in between.
            Files.copy(file.getInputStream(), targetLocation, StandardCopyOption.REPLACE_EXISTING);
            return "temp"+ "/" + changedFileName + UPLOADED;
        } catch (IOException ex) {
            // The message lacks the UPLOADED suffix, so both callers throw.
            return "Something went wrong with uploading file: " + originalFileName;
        }
    }

    /**
     * Move file from temp storage to specified directory
     * @param filePath path to file
     * @param newFilePath paht to folder where we want to move our file to
     * @param folder specified directory where we want will be placed
     * @param projectId id of project whose subfolder of the directory is created
     */
    public void moveFile(String filePath, String newFilePath, String folder,
                         String projectId) {
        final String prefixPath = "/";
        try {
            // Creates root/folder/projectId first; filePath and newFilePath are both relative to
            // the root, and Files.move without options fails if the target already exists.
            File directory = new File(initStorageLocation() + prefixPath + folder + prefixPath + projectId);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            Files.move(Paths.get(initStorageLocation() + prefixPath + filePath),
                    Paths.get(initStorageLocation() + prefixPath + newFilePath) );
        } catch (IOException ex) {
            throw new ApiRequestException("Something went wrong while moving file from temp to " + folder);
        }
    }

    /**
     * Read content of specified file
     * @param filePath path to file
     * @return string in format of content of file
     * @throws IOException possible exception
     */
    public String getFileContent(String filePath) throws IOException {
        // A relative filePath resolves against the working directory, not the root, so callers
        // must give a path that lands under the root.
        File file = new File(filePath);
        String location = initStorageLocation();
        if (location == null) {
            throw new FileNotFoundException(filePath);
        }
        Path base = Paths.get(location).toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new ApiRequestException("File " + filePath + " is outside of storage location");
        }
        String fileContent;
        try (BufferedReader csvReader = new BufferedReader(new FileReader(file.getPath()))) {
            // Lines are joined with "\n" and no trailing newline; an empty file yields "".
            fileContent = csvReader.lines().reduce((content, line) -> content + "\n" + line).orElse("");
        }

        return fileContent;
    }

    /**
     * Sums the sizes of regular files in temp and its subfolders; a missing temp folder makes
     * Files.walk throw, giving -1.
     */
    public long getDataSize() {
        long size = 0L;
        try {
            Path folder = Paths.get(initStorageLocation() + "/temp");
            try (Stream<Path> paths = Files.walk(folder)) {
                size = paths
                        .filter(p -> p.toFile().isFile())
                        .mapToLong(p -> p.toFile().length())
                        .sum();
            }
        } catch (IOException e) {
            return -1L;
        }
        return size;
    }

    /**
     * Returns the first line of storageLocation.txt, creating the file if absent; it returns null
     * on an I/O error.
     */
    public String initStorageLocation() {
        try {
            File storageLocation = new File(System.getProperty("user.dir") + "/storageLocation.txt");
            storageLocation.createNewFile();
            BufferedReader reader = new BufferedReader(new FileReader(storageLocation));
            String firstLine = reader.readLine();
            reader.close();
            String path;
            // First use: records APPDATA + "/stock-analysis/files" on Windows, or working
            // directory + "/files" elsewhere, and returns it via Paths.get with separators
            // normalised.
            if (firstLine == null || firstLine.isEmpty()) {
                // Opening a PrintWriter on the file truncates it before the default is written.
                PrintWriter writer = new PrintWriter(storageLocation);
                String operatingSystem = System.getProperty("os.name");
                if (operatingSystem.contains("Windows")) {
                    path = System.getenv("APPDATA");
                    writer.print(path + "/stock-analysis/files");
                    writer.close();
                    return Paths.get(path + "/stock-analysis/files").toString();
                } else {
                    path = System.getProperty("user.dir");
                    writer.print(path + "/files");
                    writer.close();
                    return Paths.get(path + "/files").toString();
                }
            }
            return firstLine;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String changeStorageLocation(String newPath) {
        try {
            File storageLocation = new File(System.getProperty("user.dir") + "/storageLocation.txt");
            BufferedReader reader =new BufferedReader(new FileReader(storageLocation));
            String firstLine = reader.readLine();
            reader.close();
            // Only an already recorded location can be changed; otherwise null is returned, as it
            // is when storageLocation.txt is missing.
            if (firstLine != null && !firstLine.isEmpty()) {
                // The folder is moved before the new path is written, so a failed move throws and
                // leaves the old path recorded.
                moveStorageLocation(newPath);
                PrintWriter writer = new PrintWriter(storageLocation);
                writer.print(newPath);
                writer.close();
                return newPath;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            throw new ApiRequestException("Something went wrong while moving storage location to " + newPath);
        }
        return null;
    }

    public void moveStorageLocation(String newPath) throws IOException {
        File directory = new File(newPath);
        if (!directory.exists()) {
            // Creates newPath and its parents; for a directory, REPLACE_EXISTING can replace this
            // target only while it is empty.
            directory.mkdirs();
        }
        Path oldP = Paths.get(initStorageLocation());
        Path newP = Paths.get(newPath);
        Files.move(oldP, newP, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Directory moved successfully.");
    }

}
