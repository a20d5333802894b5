/*
 * Builds two lookup arrays once, at class load, that turn each ComponentType and each Phase
 * position into a fixed case number starting at 1. The ComponentType array is indexed by ordinal,
 * so its case numbers stay the same if the enum is reordered. Each assignment sits in its own try
 * block that swallows NoSuchFieldError. A constant missing at run time therefore leaves only its
 * own slot at 0 instead of failing class initialization.
 */
package hds.hitrack.dfmon;

/**
 * Switch tables mapping ComponentType and Phase constants to case numbers.
 */
final class ComponentTypeMapping
{
  /**
   * Holds case numbers 1 to 4 at indexes 0 to 3; any further slots stay 0.
   */
  static final int[] phaseIndexes;
  /**
   * Sized to the enum, so all 23 ComponentType constants have a slot, and each gets a distinct
   * number from 1 to 23 below.
   */
  static final int[] $SwitchMap$hds$hitrack$dfmon$ComponentType = new int[ComponentType.values().length];

  static
  {
    // Case numbers follow the order of this block, not ordinal order: backendDiscovery (ordinal
    // 18) gets 1, while system (ordinal 0) gets 20.
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.backendDiscovery.ordinal()] = 1;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.backend.ordinal()] = 2;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.erasureCodingDiscovery.ordinal()] = 3;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.erasureCoding.ordinal()] = 4;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.nodeDiscovery.ordinal()] = 5;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.node.ordinal()] = 6;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.nodeSsdDiscovery.ordinal()] = 7;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.nodeSsd.ordinal()] = 8;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.replicationDiscovery.ordinal()] = 9;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.replication.ordinal()] = 10;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storageDiscovery.ordinal()] = 11;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storage.ordinal()] = 12;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storageComponentDiscovery.ordinal()] = 13;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storageComponent.ordinal()] = 14;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storagePoolDiscovery.ordinal()] = 15;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.storagePool.ordinal()] = 16;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.systemAdd.ordinal()] = 17;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.tenantDiscovery.ordinal()] = 18;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.tenant.ordinal()] = 19;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.system.ordinal()] = 20;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.ipmiDiscovery.ordinal()] = 21;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.ipmi.ordinal()] = 22;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      $SwitchMap$hds$hitrack$dfmon$ComponentType[ComponentType.nodeResources.ordinal()] = 23;
    } catch (NoSuchFieldError ignore) {
    }

    // Sized by Phase.values() but written at fixed indexes 0 to 3, so Phase needs at least four
    // values; only NoSuchFieldError is caught here.
    phaseIndexes = new int[Phase.values().length];

    // Each constant is read first; a missing one skips its entry.
    try {
      // The constant is read only so that a missing FIRST throws before its slot is set. The
      // stored number is fixed and is not taken from the constant's value.
      int phase = Phase.FIRST;
      phaseIndexes[0] = 1;
    } catch (NoSuchFieldError ignore) {
    }

    try {
      int phase = Phase.SECOND;
      phaseIndexes[1] = 2;
    } catch (NoSuchFieldError ignore) {
    }

    try {
      int phase = Phase.THIRD;
      phaseIndexes[2] = 3;
    } catch (NoSuchFieldError ignore) {
    }

    try {
      int phase = Phase.FOURTH;
      phaseIndexes[3] = 4;
    } catch (NoSuchFieldError ignore) {
    }
  }
}
