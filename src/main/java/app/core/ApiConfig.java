/*
 * A lazily created shared holder for the base URL that API request paths are appended to.
 */
package app.core;

public class ApiConfig {

    public static ApiConfig instance;

    public static ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    public String baseUrl = "https://api.milatro.com";

}
