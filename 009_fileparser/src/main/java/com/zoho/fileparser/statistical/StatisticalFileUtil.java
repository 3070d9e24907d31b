package com.zoho.fileparser.statistical;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class StatisticalFileUtil {
        /**
         * Subtracted from the raw seconds value before it is scaled to milliseconds. For example,
         * 12219379200 gives 0 ms and 12219465600 (one day more) gives 86,400,000 ms.
         */
        private static final long FILETIME_OFFSET_SECONDS = 12219379200L;

        /**
         * Parses a given timestamp and converts it to a {@link Date} object.
         * If the timestamp is NaN (Not a Number), it returns an empty {@link Optional}.
         *
         * @param timestamp the timestamp to be parsed, represented as a double
         * @return a {@link Date} object representing the parsed timestamp,
         *         or an empty {@link Optional} if the timestamp is NaN
         */
        public static Object parseDate(double timestamp) {
            // This check must come before the cast, because casting NaN to long yields 0 and would
            // otherwise produce a valid-looking Date.
            if (Double.isNaN(timestamp)) {
                return Optional.empty();
            }
            // The cast truncates toward zero, so fractions finer than a millisecond are dropped.
            long unixTimeMillis = (long) ((timestamp - FILETIME_OFFSET_SECONDS) * 1000);
            return new Date(unixTimeMillis);
        }

    /**
     *
     * This is a utility method to use the SPSS reader library properly and make use of the different format of variables available.
     * @param reader
     * @return list of string that contains the different format type of the variable, and that'll help to parse the date properly
     */
    static List<String> getVariableTypes(SpssDataFileReader reader) {
        // One entry per variable, in reader order. The formatRow methods rely on this index
        // matching the value index of each case.
        List<String> types = new ArrayList<>();
        for (SpssVariable variable : reader.getVariables()) {

            int type = variable.getTypeCode();
            int formatType = variable.getPrintFormat().getType();
            // A type code of 0 is treated as numeric and refined by its print format. Any other
            // code is treated as a string.
            if (type == 0) {
                if (formatType == 20 || formatType == 23 || formatType == 24 || formatType == 28 || formatType == 29 || formatType == 30 || formatType == 38 || formatType == 39) {
                    types.add("Date");
                } else if (formatType == 21 || formatType == 40) {
                    types.add("Time");
                } else if (formatType == 22) {
                    types.add("DateTime");
                } else {
                    // Any print format code not listed above falls back to a plain number.
                    types.add("Numeric");
                }
            } else {
                types.add("String");
            }
        }
        return types;
    }

}
