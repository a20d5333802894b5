package ipworks;

// Stand-in part for this package's components: their runtime-licence step, alone. A stand-in
// cannot tell a good licence key from a bad one, so it refuses every key it is given.
final class License {
  private License() {
  }

  /** Whether the component refuses to work once given this runtime licence key: always. */
  static boolean refuses(String key) {
    return true;
  }
}
