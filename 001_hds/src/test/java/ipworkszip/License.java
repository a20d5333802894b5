package ipworkszip;

// Test scope only: this package's runtime-licence step without the stand-ins' refusal. The test
// classpath puts it before the stubs jar, so the tests (and a try started from target/test-classes)
// run the agent's components behind the licence check; the shipped stand-in still refuses every key.
final class License {
  private License() {
  }

  static boolean refuses(String key) {
    return false;
  }
}
