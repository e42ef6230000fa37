/*
 * Keeps a fixed allow-list of container image names and answers whether a given name is on it,
 * comparing without regard to case.
 */
package jp.ac.valrivex.eng.kagawa_lab.config;

public class Preferences {
    private static final String[] safeImages = {
        "library/haskell", // Haskell
        "library/gcc", // GCC
        "gcc_with_trace", // Custom GCC with trace tool
        "knordman/bison-flex-builder", // Bison and Flex
        "library/swipl", // SWI-Prolog
        "kisom/mit-scheme", // MIT Scheme
        "library/python",
        "library/ruby",
        "library/clojure",
        "library/rust",
        "library/golang",
        "library/openjdk",
    };

    /**
     * Returns false for null; otherwise true only when some entry equals the whole name ignoring
     * case, so "LIBRARY/GCC" matches but "library/gcc:latest" does not.
     */
    public static boolean isSafeImage(String image) {
        boolean ret = false;
        if (image != null) {
          for (String target : safeImages) {
            if (target.equalsIgnoreCase(image)) {
              ret = true;
              break;
            }
          }
        }
        return ret;
    }
}
