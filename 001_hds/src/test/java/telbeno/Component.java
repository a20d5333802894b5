package telbeno;

// Test scope only: the SNMP components' runtime-licence step without the stand-ins' refusal. The
// test classpath puts it before the stubs jar, so the tests (and a try started from
// target/test-classes) run the agent's SNMP components behind the licence check; the shipped
// stand-in still refuses every key.
abstract class Component {
  public void setRuntimeLicense(String key) {
  }

  void checkLicense() throws TelbeNoException {
  }
}
