/*
 * The UHF channel plans of the regions a UHF module serves, frequencies in kHz as text ("902750"),
 * channels numbered from 1 in frequency order: US 902.75 to 927.25 MHz in 500 kHz steps (50
 * channels), KR 917.3 to 920.3 MHz in 600 kHz steps (6), JP 916.8, 918.0, 919.2, 920.4, 920.6 and
 * 920.8 MHz, EU 865.7 to 867.5 MHz in 600 kHz steps (4).
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class KDCUHFUtils {

    private KDCUHFUtils() {
    }

    /** The region's channel frequencies in channel order; null for a null region. */
    static List<String> GetUHFChannelFrequencyListByRegion(KDCConstants.UHFRegion region) {
        if (region == null) {
            return null;
        }
        List<String> frequencies = new ArrayList<>();
        switch (region) {
            case US:
                addSteps(frequencies, 902750, 500, 50);
                break;
            case KR:
                addSteps(frequencies, 917300, 600, 6);
                break;
            case JP:
                for (int frequency : new int[] { 916800, 918000, 919200, 920400, 920600, 920800 }) {
                    frequencies.add(String.valueOf(frequency));
                }
                break;
            case EU:
                addSteps(frequencies, 865700, 600, 4);
                break;
        }
        return frequencies;
    }

    /** The region's channel number of each frequency; null for a null region. */
    static Map<String, String> GetUHFChannelNumberMapByRegion(KDCConstants.UHFRegion region) {
        List<String> frequencies = GetUHFChannelFrequencyListByRegion(region);
        if (frequencies == null) {
            return null;
        }
        Map<String, String> numbers = new LinkedHashMap<>();
        for (int i = 0; i < frequencies.size(); i++) {
            numbers.put(frequencies.get(i), String.valueOf(i + 1));
        }
        return numbers;
    }

    private static void addSteps(List<String> frequencies, int first, int step, int count) {
        for (int i = 0; i < count; i++) {
            frequencies.add(String.valueOf(first + i * step));
        }
    }
}
