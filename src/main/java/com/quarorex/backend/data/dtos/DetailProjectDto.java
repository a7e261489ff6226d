/*
 * Carries a project with its reference charts and indicators, adding both sets to the fields
 * inherited from ProjectDto; the setters store the given sets and the getters return them as they
 * are.
 */
package com.quarorex.backend.data.dtos;

import java.util.Set;

public class DetailProjectDto extends ProjectDto {

    private Set<ReferenceChartDto> referenceCharts;

    private Set<IndicatorDto> indicators;

    public Set<ReferenceChartDto> getReferenceCharts() {
        return referenceCharts;
    }

    public void setReferenceCharts(Set<ReferenceChartDto> referenceCharts) {
        this.referenceCharts = referenceCharts;
    }

    public Set<IndicatorDto> getIndicators() {
        return indicators;
    }

    public void setIndicators(Set<IndicatorDto> indicators) {
        this.indicators = indicators;
    }

}
