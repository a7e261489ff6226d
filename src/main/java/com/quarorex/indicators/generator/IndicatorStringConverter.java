package com.quarorex.indicators.generator;

import com.quarorex.indicators.generator.data.IndicatorTransferDto;

import java.util.ArrayList;
import java.util.List;

public class IndicatorStringConverter {

    /**
     * Demo entry point. Prints the converted string.
     */
    public static void main(String[] args) {
        String string = "SMA($BASECHART$())[10,1]::Open";
        System.out.println(convertString(string));
    }

    /**
     * Takes the frontend formatted String and converts it to the backend format.
     * <br>
     * String syntax:
     * * Chart syntax: TA-Library function followed by the price data function in lowercase.
     * * The last value is seperated with :: followed by the chart column to reference to.
     * <br>
     * Example:
     * Frontend - SMA($BASECHART$())[10]::Open
     * Backend - sma(open(source))[10]
     *
     * @param indicatorString the string in frontend format
     * @return the string in backend format
     */
    public static String convertString(String indicatorString) {
        List<IndicatorTransferDto> indicatorList = convertFrontendStringToTransferObject(indicatorString);

        StringBuilder finishString = new StringBuilder();
        //Opens the parenthesis
        for (IndicatorTransferDto indicator : indicatorList) {
            finishString.append(indicator.getName()).append("(");
            if (indicator.isSingleChart()) {
                finishString.append(indicator.getChartReference().toLowerCase()).append("(");
            }
        }

        finishString.append("source");

        //Closes the parenthesis
        for (int i = indicatorList.size() - 1; i >= 0; i--) {
            finishString.append(")");
            if (indicatorList.get(i).isSingleChart()) {
                finishString.append(")");
            }
            finishString.append(indicatorList.get(i).getValue());
        }

        // Lowercases the whole result, parameters included.
        return finishString.toString().toLowerCase();
    }

    private static List<IndicatorTransferDto> convertFrontendStringToTransferObject(String indicatorString) {
        // Dropping the placeholder leaves the final "(" piece holding only closing parentheses and
        // parameters, e.g. "SMA()[10]::Open" splits into "SMA" and ")[10]::Open".
        indicatorString = indicatorString.replace("$BASECHART$()", "");
        String[] indicators = indicatorString.split("\\(");
        String[] values = indicators[indicators.length - 1].split("\\)");
        List<IndicatorTransferDto> indicatorList = new ArrayList<>();
        for (int i = 0; i < indicators.length - 1; i++) {
            // Parameter blocks are read from the end, so index i pairs the i-th name from the
            // front with the i-th block from the back.
            String currentValue = values[values.length - 1 - i];
            String parameter = currentValue.split("::")[0];
            // Multiple parameters become colon-separated, e.g. "[10,1]" becomes "[10:1]".
            parameter = parameter.replace(',' ,':');
            // Exactly two parts count as single chart, and the next line then reads part 1. A block
            // without "::" names no chart and applies to the indicator inside it.
            boolean isSingleChart = currentValue.split("::").length == 2;
            IndicatorTransferDto indicatorObject;
            if (isSingleChart) {
                String chartReference = currentValue.split("::")[1];
                indicatorObject = new IndicatorTransferDto(i, indicators[i], chartReference, parameter);
            } else {
                indicatorObject = new IndicatorTransferDto(i, indicators[i], parameter);
            }
            indicatorList.add(indicatorObject);
        }

        return indicatorList;
    }

}
