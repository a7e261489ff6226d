package com.quarorex.indicators.generator.indicators.common;

import com.quarorex.indicators.generator.data.AbstractChartGroupDto;
import com.quarorex.indicators.generator.data.CalendarChart;

import java.util.List;

/**
 * The charts of one source, such as its open and close columns, over the same points in time.
 */
public class CalendarChartGroup extends AbstractChartGroupDto {

    private final String timeName;

    private final List<CalendarChart> charts;

    public CalendarChartGroup(String name, String timeName, List<CalendarChart> charts, ChartGroupDtoType type) {
        super(name, type);
        this.timeName = timeName;
        this.charts = charts;
    }

    public List<CalendarChart> getCharts() {
        return charts;
    }

}
