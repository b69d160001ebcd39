package br.com.allaria.movit.app;

/**
 * Process-wide switches. Functions.configureDebugMode turns debug mode on from an access key such
 * as "env::KEY", and KeyActivity turns it off again for a plain key.
 */
public class Config {

    /**
     * When true, HttpService logs its traffic and sends requests to ENV instead of "prod".
     */
    public static boolean DEBUG_MODE = false;

    /**
     * The environment that replaces the "/prod/" segment of the URLs in debug mode.
     */
    public static String ENV = "prod";

    /**
     * Set with the "dbz" environment; VehicleIcon then draws the vegicon for type 5.
     */
    public static boolean USE_VEGICON = false;
}
