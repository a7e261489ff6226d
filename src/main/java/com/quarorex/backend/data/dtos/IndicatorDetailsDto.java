/*
 * Holds the descriptive details of an indicator in a form JAXB reads from and writes to XML. With
 * field access each private field maps to an element of the same name, and the root element takes
 * the decapitalized class name, indicatorDetailsDto. The nested Parameter class maps its name and
 * description the same way. No field is checked or defaulted, so anything absent from the XML
 * stays null.
 */
package com.quarorex.backend.data.dtos;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The details of an indicator, as its metadata block and the indicator catalogue hold them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndicatorDetailsDto {

    private String name;

    private String description;

    private String limitation;

    /**
     * Without the wrapper the list would appear as repeated parameters elements; with it the XML
     * holds one parameters element whose children are parameter elements, one for each entry.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<Parameter> parameters;

    private String basechart;

    private String example;

    private String author;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLimitation() {
        return limitation;
    }

    public void setLimitation(String limitation) {
        this.limitation = limitation;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public String getBasechart() {
        return basechart;
    }

    public void setBasechart(String basechart) {
        this.basechart = basechart;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * One parameter of an indicator: its name and what it means.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Parameter {

        /**
         * Field access maps this to a name element inside each parameter element.
         */
        private String name;

        private String description;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

    }

}
