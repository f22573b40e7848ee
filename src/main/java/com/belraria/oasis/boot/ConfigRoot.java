package com.belraria.oasis.boot;

/**
 * ConfigRoot handles configuration values known to the full root/kernel/svc system
 *
 */
public final class ConfigRoot {

    public static final boolean debugBuild = false;

    private static boolean hosted = false;

    private static boolean checkedSystemProperty = false;

    /**
     * Divide a nanosecond count by this for milliseconds, e.g. 3500000 / NANO_TO_MILLI = 3.
     */
    public static final long NANO_TO_MILLI = 1000000l;

    /**
    * Set whether we are running in a hosted environment.
    */
    public synchronized static void setHosted(boolean isHosted) {
	// If isHosted has not run yet, its first call can still turn hosted back on from the hosted
	// property, even after setHosted(false).
	hosted = isHosted;
    }

    /**
    * Determine if we are running in a hosted environment or not
    */
    public synchronized static boolean isHosted() {
	// On first call look at the hosted system property; it can only
	// switch hosted on, never off
	if (!checkedSystemProperty) {
	    checkedSystemProperty = true;
	    String hostedProperty = System.getProperty("hosted");

	    if (hostedProperty != null 
		&& hostedProperty.equals("true")) {
		hosted = true;
	    }
	}

	return hosted;
    }

}
