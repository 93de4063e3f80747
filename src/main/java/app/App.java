package app;

/** The program's name, version and where its updates are published. */
public class App {

	public String getName() {
		return "Administrador de Buffer";
	}

	public String getVersion() {
		return "1.0";
	}

	/** The properties file that names the latest version; the system property webupdate.url overrides it. */
	public String getUpdateURL() {
		// The property is read on every call, so setting it later still takes effect.
		return System.getProperty("webupdate.url", "http://localhost:8000/latest.properties");
	}
}
