// Stand-in for the web platform's configuration parameter key; the platform and its configuration
// file are not part of this project, so the value is read from the Java system property of the
// key's name.
package gw.api.system;

/**
 * Names one string parameter of the platform's configuration.
 */
public class StringParameterKey {
  private final String _name;

  /**
   * Creates the key for the parameter with this name.
   */
  public StringParameterKey(String name) {
    _name = name;
  }

  /**
   * Returns the parameter's value, or null when it is not set.
   */
  public String getValue() {
    return System.getProperty(_name);
  }
}
