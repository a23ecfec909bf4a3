/*
 * Builds fake completed tests from fixed RGB triples, each scored by BreathSyncCalculator with the
 * caller's configuration, so a mock's score follows whatever that configuration holds.
 */
package com.briderix.akerswellness.util.breathsync;

import java.util.Random;

public class BreathSyncMock {

  public static class MockedCompletedTest {

    public float r;
    public float g;
    public float b;
    public String rawData;
    public String hardwareVersion;
    public float finalScore;

    /**
     * The score is computed once here; changing config afterwards does not update finalScore.
     */
    public MockedCompletedTest(BreathSyncConfiguration config, float r, float g, float b, String rawData, String hardwareVersion) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.rawData = rawData;
      this.hardwareVersion = hardwareVersion;
      this.finalScore = BreathSyncCalculator.calculateScore(config, r, g, b);
    }

  }

  public static MockedCompletedTest provideSampleOxiTestData(BreathSyncConfiguration config) {
    Random r = new Random();
    MockedCompletedTest oxiTest;

    // nextInt(3) returns 0, 1 or 2, picking one of three triples with equal chance; each rawData
    // echoes its triple as mocked:[r,g,b].
    switch(r.nextInt(3)) {
      case 0:
        oxiTest = new MockedCompletedTest(config, 440, 550, 1650, "mocked:[440,550,1650]", "0.1");
        break;
      case 1:
        oxiTest = new MockedCompletedTest(config, 450, 580, 1610, "mocked:[450,580,1610]", "0.1");
        break;
      case 2:
        oxiTest = new MockedCompletedTest(config, 450, 590, 1560, "mocked:[450,590,1560]", "0.1");
        break;
      default:
        oxiTest = new MockedCompletedTest(config, 0, 0, 0, "mocked:[0,0,0]", "0.1");
        break;
    }
    return oxiTest;
  }

  public static MockedCompletedTest provideSampleKetoTestData(BreathSyncConfiguration config) {
    // The keto mock always returns the same values.
    return new MockedCompletedTest(config, 500, 2000, 2550, "mocked:[500,2000,2550]", "0.1");
  }
}
