/*
 * Tests that a configuration request's hashCode follows its page bounds but not its pairs or dirty
 * flag. Two ACCESSORY requests over 0 to 20 hash alike even when one is dirty and has an extra
 * pair, while a request over 0 to 40 hashes differently.
 */
package com.talrerel.osmose.core.chooser.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.talrerel.osmose.core.util.Pair;
import org.junit.Test;

public class ConfigurationRequestTest {
  /**
   * Builds an ACCESSORY request from index 0 to the given end index, so requests differ only where
   * a test changes them.
   */
  private static ConfigurationRepository.ConfigurationRequest request(final long endIndex) {
    final ConfigurationRepository.ConfigurationRequest request =
        new ConfigurationRepository.ConfigurationRequest();
    request.targetKind = ConfigurationRepository.ConfigurationRequest.TargetKind.ACCESSORY;
    request.startIndex = 0L;
    request.endIndex = endIndex;
    return request;
  }

  @Test
  public void theSearchKeyIgnoresPairsAndDirtyButFollowsThePage() {
    final ConfigurationRepository.ConfigurationRequest first = request(20L);
    final ConfigurationRepository.ConfigurationRequest same = request(20L);
    same.dirty = true;
    same.pairs.add(new Pair<>("color", "red"));
    assertEquals(first.hashCode(), same.hashCode());

    assertNotEquals(first.hashCode(), request(40L).hashCode());
  }
}
