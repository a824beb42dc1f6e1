// Stand-in for the web platform's stream helper; the platform is not part of this project.
package gw.util;

import java.nio.charset.StandardCharsets;

/**
 * Byte conversions for response bodies.
 */
public class StreamUtil {
  private StreamUtil() {
  }

  /**
   * Returns the UTF-8 bytes of a string.
   */
  public static byte[] toBytes(String string) {
    return string.getBytes(StandardCharsets.UTF_8);
  }
}
