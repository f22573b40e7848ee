package com.belraria.oasis.util;

import java.io.IOException;
import java.util.Properties;

/** This class is used to get at the build properties that are part of an image. */
public class BuildProperties {
    
    static Properties buildProps;

    private static Properties getBuildProps()
    {
        // Not synchronized, so concurrent first calls may each read the file; the last assignment
        // wins.
        if (null == buildProps) {
            try {
                buildProps = PropertiesReader
                             .LoadProperties ("/etc/palm-build-info");
            } catch (IOException e) {
                // Leaving this null means every later call tries the read again.
                buildProps = null;
            }
        }

    return buildProps;
    }

    /**
     * @return String formatted as "BUILDNAME BUILDNUMBER", or "unknown"
     */
    public static String getROMVersion()
    {
	Properties props = getBuildProps();

	String ret = "unknown";
	if(props != null) {
	    String buildName = props.getProperty ("BUILDNAME");
	    String buildNumber = props.getProperty ("BUILDNUMBER");

	    // Both keys must be present and non-empty. For example, BUILDNAME "main" with BUILDNUMBER
	    // "12" gives "main 12"; anything less gives "unknown".
	    if(buildName != null && buildName.length() > 0 &&
	       buildNumber != null && buildNumber.length() > 0) {
		ret = buildName + " " + buildNumber;
	    }
	}
	return ret;
    }
}
