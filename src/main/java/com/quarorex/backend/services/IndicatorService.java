/*
 * Reads indicator source files, cuts out their metadata block and unmarshals it into an
 * IndicatorDetailsDto, and also serves a fixed JSON catalogue of indicators. getIndicator drives
 * the detail path: readFile loads the whole text, then the tag positions are located, and
 * convertXmlToObject turns the cut-out block into the DTO. getIndicatorFiles lists a project's
 * folder under the storage root after confirming the resolved path stays inside the indicators
 * base folder. generate looks up a reference chart through the injected repository provider,
 * checks that its data file exists, and hands that file and the indicator string to Example. Apart
 * from the injected provider, each method builds what it needs per call.
 */
package com.quarorex.backend.services;

import com.quarorex.backend.data.dtos.IndicatorDetailsDto;
import com.quarorex.backend.data.entities.ReferenceChartEntity;
import com.quarorex.backend.data.repositories.RepositoryProvider;
import com.quarorex.backend.exception.ApiRequestException;
import com.quarorex.indicators.example.Example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, so the provider field below is filled by the container; an instance
 * created with new outside Spring keeps provider null and generate would fail with a
 * NullPointerException at the repository lookup.
 */
@Service
public class IndicatorService {

    private final ModelMapper modelMapper = new ModelMapper();

    /**
     * Field injection of the repository holder; only generate reads it, through its
     * referenceChartRepository field.
     */
    @Autowired
    private RepositoryProvider provider;

    /**
     * The file to read is chosen by path alone; indicatorName is never used to locate anything and
     * only ends up as the DTO's name. Three outcomes are possible: a name-only DTO when the file
     * can't be read or lacks a full metadata block, a populated DTO when unmarshalling succeeds,
     * and null when it fails.
     */
    public IndicatorDetailsDto getIndicator(String indicatorName, String path) {
        // Starts as an empty string so the contains checks below still run safely when readFile
        // throws and the assignment never happens.
        String fileContent = "";
        try {
            fileContent = readFile(path);
        } catch (IOException e) {
            // The read error is only printed to stderr and swallowed, so a caller can't tell a
            // missing file from a file without metadata; both return the same name-only DTO.
            System.err.println(e);
        }

        // Files without a complete metadata block, and files that could not be read, yield a DTO
        // that carries only the name. This check also keeps the index arithmetic below from running
        // on content with no opening or no closing tag.
        if (!fileContent.contains("<metadata>") || !fileContent.contains("</metadata>")) {
            IndicatorDetailsDto idd = new IndicatorDetailsDto();
            idd.setName(indicatorName);
            return idd;
        }


        // Only the first opening tag and the first closing tag are used, so a file with several
        // blocks yields just the first. For example, with "<metadata>" at index 4 and
        // "</metadata>" at index 30, endIndex is 30 + 11 = 41, and substring(4, 41) keeps both
        // tags. If the first closing tag comes before the first opening tag, endIndex is smaller
        // than startIndex and substring throws StringIndexOutOfBoundsException, which nothing here
        // catches.
        int startIndex = fileContent.indexOf("<metadata>");
        int endIndex = fileContent.indexOf("</metadata>") + "</metadata>".length();
        // Removing every asterisk strips the leading " * " of block-comment lines, so metadata
        // written inside a comment becomes plain XML. It also removes any asterisk inside the
        // values themselves, for instance in a formula in the description.
        String substring = fileContent.substring(startIndex, endIndex)
                .replace("*", "");

        // Parse failures surface from here as a null return rather than an exception.
        return convertXmlToObject(indicatorName, substring);
    }

    /**
     * The result does not depend on the stored files or the repository: it is one constant JSON
     * array. Every entry has the same seven keys, and only the SMA entry fills them; the others
     * carry a name with the remaining keys null. Nothing in the body throws, despite the throws
     * clause. The order of entries is fixed as written, not sorted.
     */
    public String getAllIndicators() throws Exception {
        return "[\n" +
                "  {\n" +
                "    \"name\": \"B\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RVID\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"W\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"ARTR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"EMA\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"HV\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TH\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"SMA\",\n" +
                "    \"description\": \"A simple moving average (SMA) calculates the average of a selected range of prices by the number of periods in that range.\",\n" +
                "    \"limitation\": \"The SMA relies too heavily on outdated data since it treats the 10th or 200th periods's impact just as much as the first or second.\",\n" +
                "    \"parameters\": [\n" +
                "      {\n" +
                "        \"name\": \"n\",\n" +
                "        \"description\": \"number of periods\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"name\": \"m\",\n" +
                "        \"description\": \"dummy\"\n" +
                "      }\n" +
                "    ],\n" +
                "    \"basechart\": \"single/group\",\n" +
                "    \"example\": \"sma(close(source)[n_start:n_end][m_start:m_end]\",\n" +
                "    \"author\": \"indicator.author@mail.example\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"MACD\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RVI\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RMI\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"ATR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RMIU\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"SWMA\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"PO\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RSI\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TRI\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"NATR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"ROC\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RSIU\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TRIX\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"LWMA\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"SD\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TL\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TCI\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"SR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"DSS\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"CV\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"COV\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"CMO\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"MAX\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RVIU\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"SK\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"MIN\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RMID\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"LOG\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"BEARP\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"GD\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"BULLP\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"M\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"DIFF\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"X\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"TR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RSL\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RTR\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"RSID\",\n" +
                "    \"description\": null,\n" +
                "    \"limitation\": null,\n" +
                "    \"parameters\": null,\n" +
                "    \"basechart\": null,\n" +
                "    \"example\": null,\n" +
                "    \"author\": null\n" +
                "  }\n" +
                "]";
    }

    /**
     * Reads the entire file into one string; callers search the whole text for the metadata tags,
     * so nothing is streamed.
     */
    private String readFile(String path) throws IOException {
        // The File object only turns the path string back into a path for FileReader; it does no
        // existence check itself, so a missing file shows up as the FileNotFoundException thrown
        // by FileReader.
        File file = new File(path);

        String fileContent;
        // try-with-resources closes the reader even when reading fails partway, and the
        // IOException still propagates to getIndicator.
        try (BufferedReader csvReader = new BufferedReader(new FileReader(file.getPath()))) {
            // Lines are joined with a line break. An empty file yields an empty string rather than
            // an error. FileReader decodes with the platform default charset.
            fileContent = csvReader.lines().reduce((content, line) -> content + "\n" + line).orElse("");
        }

        // BufferedReader.lines drops line terminators, so "\r\n" files come back joined with "\n"
        // and a trailing newline is lost; for example the lines "a", "b" become "a\nb".
        return fileContent;
    }

    /**
     * Returns the unmarshalled DTO with its name overwritten by the name argument, so any name
     * given inside the XML never reaches the caller.
     */
    private IndicatorDetailsDto convertXmlToObject(String name, String xml) {
        // The metadata tags are renamed, so the root tag carries the element name the JAXB context
        // expects for IndicatorDetailsDto. If the names do not match, unmarshalling fails and this
        // method returns null.
        xml = xml.replaceAll("<(/?)metadata>", "<$1indicatorDetailsDto>");
        // For example "<metadata><author>x</author></metadata>" becomes
        // "<indicatorDetailsDto><author>x</author></indicatorDetailsDto>"; the group $1 carries
        // the optional slash, so opening and closing tags are both renamed.
        try {

            // The context is built on each call and nothing is cached across calls, so every
            // getIndicator that reaches this point pays for building it.
            JAXBContext jaxbContext = JAXBContext.newInstance(IndicatorDetailsDto.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // These two properties must be set before createXMLStreamReader, because a factory
            // applies its properties to readers it creates afterwards.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The reader works over the in-memory string, so no further file access happens during
            // parsing.
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(new StringReader(xml));

            // The unmarshaller reads from the stream reader rather than from a raw string, so the
            // parse runs with the factory settings configured above.
            IndicatorDetailsDto indicatorObject = (IndicatorDetailsDto) jaxbUnmarshaller.unmarshal(xmlReader);
            // Applied after unmarshalling, so the caller's name always wins over anything parsed.
            indicatorObject.setName(name);
            return indicatorObject;

        } catch (JAXBException | XMLStreamException e) {
            // Malformed XML, a root element the context can't map, or a stream error all end here:
            // the trace goes to stderr and the caller sees null, unlike the name-only DTO returned
            // for a missing metadata block.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the entries of <storage>/indicators/<projectID>, or an empty list when that folder
     * does not exist.
     */
    public List<File> getIndicatorFiles(String projectID) throws FileNotFoundException {

        // A fresh FileService is created here rather than injected, and its initStorageLocation
        // supplies the storage root.
        FileService fs = new FileService();

        // The base path is made absolute and normalized so the element-wise comparison below runs
        // on paths of the same form.
        Path basePath = new File(fs.initStorageLocation() + "/indicators").toPath().toAbsolutePath().normalize();
        // normalize collapses "." and ".." segments after resolving. For example "../other"
        // resolves to a sibling of the indicators folder, which does not start with basePath and
        // is rejected. An absolute projectID replaces the base outright and fails the same check,
        // while an empty projectID resolves to basePath itself and lists the base folder.
        Path folderPath = basePath.resolve(projectID).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as "indicators2"
        // does not count as being inside "indicators".
        if (!folderPath.startsWith(basePath)) {
            // Invalid ids are reported as ApiRequestException, distinct from the
            // FileNotFoundException this method declares.
            throw new ApiRequestException("Invalid project id: " + projectID);
        }
        File folder = folderPath.toFile();
        // A mutable ArrayList is returned, so callers may add or remove entries without affecting
        // the folder.
        List<File> filesList = new ArrayList<File>();
        // listFiles returns files and subfolders alike, in no guaranteed order, and null for a
        // project without an indicators folder, which lists nothing.
        if (folder.isDirectory()) {
            Collections.addAll(filesList, folder.listFiles());
        }
        return filesList;
    }

    /**
     * Returns whatever list of files Example.generate produces for the indicator string run
     * against the reference chart's stored data file.
     */
    public List<File> generate(String indicatorString, String referenceChartId) throws FileNotFoundException {
        // An id with no stored chart becomes null here and is turned into an ApiRequestException
        // just below, so no empty Optional leaves this method.
        ReferenceChartEntity referenceChartEntity = provider.referenceChartRepository.findById(referenceChartId).orElse(null);

        if (referenceChartEntity == null) {
            throw new ApiRequestException("ReferenceChart with id:" + referenceChartId + " does not exist");
        }

        FileService fs = new FileService();
        // The entity's file path is taken as relative to the storage root and joined with a single
        // slash; for example a stored "temp/DAX.csv" becomes <storage>/temp/DAX.csv.
        File f = new File(fs.initStorageLocation() + "/" + referenceChartEntity.getFilePath());

        // Checking existence first means a chart whose file is gone fails with this
        // FileNotFoundException and its sample-path message, before Example is ever called.
        if (!f.exists()) {
            throw new FileNotFoundException("File not found. Example Filepath would be: { 'temp/DAX.csv' }");
        }
        Example e = new Example();
        // The path passed on is built with the same expression as f, so Example receives the file
        // whose existence was just checked; the indicator string is forwarded unchanged.
        return e.generate(fs.initStorageLocation() + "/" + referenceChartEntity.getFilePath(), true, 1, indicatorString);
    }
}
