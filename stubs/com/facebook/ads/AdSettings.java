// Stands in for Meta Audience Network's AdSettings (not served on Maven Central here): holds the
// data processing options the app declares.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }
}
