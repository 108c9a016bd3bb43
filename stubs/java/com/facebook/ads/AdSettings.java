// Stand-in for Meta Audience Network's AdSettings: the only version a registry serves (5.8.0) has no
// setDataProcessingOptions. It keeps the options the app sets, where the SDK would send them with ad requests.
package com.facebook.ads;

public class AdSettings {
    public static volatile String[] dataProcessingOptions;
    public static volatile int dataProcessingCountry;
    public static volatile int dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
