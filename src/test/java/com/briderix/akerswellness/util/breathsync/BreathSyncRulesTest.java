/*
 * Plain JUnit checks of three breath-sync pieces. BreathSyncBTParser takes text or bytes in chunks
 * and keeps only well-formed lines as Packets, along with their raw text and per-channel averages;
 * it can also be reset. BreathSyncCalculator.calculateScore combines the three channel values
 * through a BreathSyncConfiguration's slopes, intercepts, weights, optional normalisation and
 * min/max clamp. JSONToConfigParser builds that configuration from a named list in a JSON string.
 * The helpers config, body and assertFields build inputs whose expected results can be worked out
 * by hand.
 */
package com.briderix.akerswellness.util.breathsync;

import org.json.JSONException;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/** Parsing of sensor lines, the score formula and the configuration JSON (plain JUnit). */
public class BreathSyncRulesTest {
    /**
     * Two well-formed packet lines; L1 is 28 bytes with its CR LF, which the 1024-byte test below
     * relies on.
     */
    private static final String L1 = "$0440,0550,1650,1F,12,0001\r\n";
    private static final String L2 = "$0443,0551,1651,20,2A,0002\r\n";

    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    @Test
    public void parserReadsPacketFieldsAndAveragesThem() throws Exception {
        BreathSyncBTParser p = new BreathSyncBTParser();
        p.appendBuffer(L1 + L2);
        assertEquals(2, p.getPacketCount());
        Packet a = p.getPackets().get(0), b = p.getPackets().get(1);
        // The first three fields read as decimal 440, 550 and 1650, and the last field as counter
        // 1.
        assertEquals(Arrays.asList(440, 550, 1650, 1, 2, 1),
                Arrays.asList(a.red, a.green, a.blue, a.firmwareMajor, a.firmwareMinor, a.counter));
        // Per these asserts, field "1F" gives firmware major 1 with lowBattery set and "20" leaves
        // it clear. Field "12" gives minor 2 without hardwareFailure, and "2A" gives minor 10 with
        // it.
        assertTrue(a.lowBattery);
        assertFalse(a.hardwareFailure);
        assertFalse(b.lowBattery);
        assertTrue(b.hardwareFailure);
        assertEquals(10, b.firmwareMinor);
        // Raw data keeps the accepted lines exactly, CR LF included.
        assertEquals(L1 + L2, p.getRawData());
        // Averages over both packets: (440 + 443) / 2 = 441.5, (550 + 551) / 2 = 550.5, (1650 +
        // 1651) / 2 = 1650.5.
        assertEquals(441.5f, p.getAverageRed(), 0f);
        assertEquals(550.5f, p.getAverageGreen(), 0f);
        assertEquals(1650.5f, p.getAverageBlue(), 0f);
    }

    @Test
    public void parserDropsMalformedLinesAndJoinsSplitLines() throws Exception {
        BreathSyncBTParser p = new BreathSyncBTParser();
        // Each line breaks one rule: too few fields, a one-character fourth field, a one-character
        // fifth field, an empty line, an x in a decimal field, and a G in the hex fourth field.
        p.appendBuffer("$0440,0550\r\n$0440,0550,1650,1,12,0001\r\n$0440,0550,1650,1F,2,0001\r\n\r\n"
                + "$0440,05x0,1650,1F,12,0001\r\n$0440,0550,1650,1G,12,0001\r\n");
        assertEquals(0, p.getPacketCount());
        // Dropped lines add nothing to raw data, and with no packets the averages come out 0
        // rather than from a division by zero.
        assertEquals("", p.getRawData());
        assertEquals(0f, p.getAverageRed(), 0f);
        // The byte[] overload holds an unfinished line until its CR LF arrives in a later call,
        // then parses the joined text as one packet with blue 1650.
        p.appendBuffer("$0440,0550,16".getBytes("US-ASCII"));
        assertEquals(0, p.getPacketCount());
        p.appendBuffer("50,1F,12,0001\r\n".getBytes("US-ASCII"));
        assertEquals(1, p.getPacketCount());
        assertEquals(1650, p.getPackets().get(0).blue);
        assertEquals(L1, p.getRawData());
    }

    @Test
    public void parserKeepsA1024ByteLineAndDiscardsLongerOnes() throws Exception {
        BreathSyncBTParser p = new BreathSyncBTParser();
        // exactly 1024 bytes including CR LF: fits the buffer
        p.appendBuffer(repeat(' ', 1024 - L1.length()) + L1);
        assertEquals(1, p.getPacketCount());
        // 1024 bytes then the line feed: the line feed itself ends the dropped line
        p.appendBuffer(repeat('9', 1024) + "\n" + L2);
        assertEquals(2, p.getPacketCount());
        // a much longer line is skipped up to its line feed, even when it holds packet text
        p.appendBuffer(repeat('9', 1100) + L1 + L2);
        assertEquals(3, p.getPacketCount());
        // red 443 shows the third packet is L2, so the copy of L1 after the long run was thrown
        // away with it.
        assertEquals(443, p.getPackets().get(2).red);
    }

    @Test
    public void parserResetDropsPacketsPartialLineAndDiscardState() throws Exception {
        BreathSyncBTParser p = new BreathSyncBTParser();
        p.appendBuffer(L1 + "$9999,");
        p.reset();
        assertEquals(0, p.getPacketCount());
        assertEquals("", p.getRawData());
        // red 1, and raw data holding only this line, show that the partial "$9999," did not
        // survive the reset to join this line.
        p.appendBuffer("0001,0002,0003,00,10,0009\r\n");
        assertEquals(1, p.getPacketCount());
        assertEquals(1, p.getPackets().get(0).red);
        assertEquals("0001,0002,0003,00,10,0009\r\n", p.getRawData());

        // 1100 bytes with no line feed leave the parser discarding; reset must end that, or L2
        // would be swallowed as the rest of the long line.
        p.appendBuffer(repeat('9', 1100));
        p.reset();
        p.appendBuffer(L2);
        assertEquals(1, p.getPacketCount());
    }

    /** slopes 2, 3, 4; intercepts 1, -1, 0.5; weights 0.5, 0.25, 0.125 */
    private static BreathSyncConfiguration config(boolean normalize, float min, float max) {
        BreathSyncConfiguration c = new BreathSyncConfiguration();
        c.setNormalize(normalize);
        c.setInterceptsAndSlopes(2f, 1f, 3f, -1f, 4f, 0.5f);
        c.setWeights(0.5f, 0.25f, 0.125f);
        c.setMinMaxValues(min, max);
        return c;
    }

    /**
     * The three terms are 10.5, 14.75 and 20.0625; the wide -1000..1000 range leaves their sum
     * unclamped.
     */
    @Test
    public void calculatorSumsWeightedSlopeInterceptPerChannel() {
        // (2*10+1)*.5 + (3*20-1)*.25 + (4*40+.5)*.125
        assertEquals(45.3125f, BreathSyncCalculator.calculateScore(config(false, -1000, 1000), 10, 20, 40), 1e-4f);
    }

    /**
     * Normalising divides each channel by the total of 400 first. With all three values 0 the
     * shares count as 0, leaving 1*.5 - 1*.25 + .5*.125 = 0.3125.
     */
    @Test
    public void calculatorNormalisesToShareOfTotalAndTreatsZeroTotalAsZero() {
        BreathSyncConfiguration c = config(true, -1000, 1000);
        // shares .25, .25, .5: (1.5)*.5 + (-.25)*.25 + (2.5)*.125
        assertEquals(1.0f, BreathSyncCalculator.calculateScore(c, 100, 100, 200), 1e-5f);
        // zero total: only the weighted intercepts, not NaN
        assertEquals(0.3125f, BreathSyncCalculator.calculateScore(c, 0, 0, 0), 1e-6f);
    }

    @Test
    public void calculatorClampsToMinAndMax() {
        // Unclamped the scores would be 45.3125 and (-199*.5) - .25 + .0625 = -99.6875, so they
        // come back as the max 10 and the min 0.
        BreathSyncConfiguration c = config(false, 0f, 10f);
        assertEquals(10f, BreathSyncCalculator.calculateScore(c, 10, 20, 40), 0f);
        assertEquals(0f, BreathSyncCalculator.calculateScore(c, -100, 0, 0), 0f);
    }

    /**
     * Each numeric key gets its own value, base+1 to base+14 in the order assertFields reads them,
     * so reading a key into the wrong field fails; normalize is true only for an even base.
     */
    private static String body(int base) {
        return "{\"normalize\":" + (base % 2 == 0) + ",\"redSlope\":" + (base + 1) + ",\"redIntercept\":" + (base + 2)
                + ",\"redWeight\":" + (base + 3) + ",\"greenSlope\":" + (base + 4) + ",\"greenIntercept\":" + (base + 5)
                + ",\"greenWeight\":" + (base + 6) + ",\"blueSlope\":" + (base + 7) + ",\"blueIntercept\":" + (base + 8)
                + ",\"blueWeight\":" + (base + 9) + ",\"minScore\":" + (base + 10) + ",\"maxScore\":" + (base + 11)
                + ",\"testCount\":" + (base + 12) + ",\"decimalPlaces\":" + (base + 13)
                + ",\"algorithmVersion\":" + (base + 14) + "}";
    }

    private static void assertFields(int base, BreathSyncConfiguration c) {
        assertEquals(base % 2 == 0, c.isNormalize());
        // The getters are listed in the same key order that body writes them, so index i must hold
        // base + i + 1.
        float[] got = {c.getRedSlope(), c.getRedIntercept(), c.getRedWeight(), c.getGreenSlope(),
                c.getGreenIntercept(), c.getGreenWeight(), c.getBlueSlope(), c.getBlueIntercept(),
                c.getBlueWeight(), c.getMinScore(), c.getMaxScore(), c.getTestCount(),
                c.getDecimalPlaces(), c.getAlgorithmVersion()};
        for (int i = 0; i < got.length; i++) {
            assertEquals("field " + i, base + i + 1, got[i], 0f);
        }
    }

    @Test
    public void jsonParserReadsEveryFieldOfTheNamedList() throws Exception {
        // The oxy list is keyed "OXY" in the JSON but fetched with the constant OXI, so this
        // passes only if OXI holds "OXY"; bases 100 and 201 also give opposite normalize values.
        String json = "{\"KETO\":" + body(100) + ",\"OXY\":" + body(201) + "}";
        assertFields(100, JSONToConfigParser.parse(json, JSONToConfigParser.KETO));
        assertFields(201, JSONToConfigParser.parse(json, JSONToConfigParser.OXI));
    }

    @Test
    public void jsonParserRejectsMissingKeyOrList() {
        // Case 0 renames blueWeight so one required key is missing; case 1 holds only an "OXI"
        // list while "OXY" is asked for. Both must end in a JSONException.
        String[] bad = {
                "{\"KETO\":" + body(100).replace("\"blueWeight\"", "\"blueWeightX\"") + "}",
                "{\"OXI\":" + body(100) + "}"};
        String[] list = {"KETO", "OXY"};
        for (int i = 0; i < bad.length; i++) {
            try {
                JSONToConfigParser.parse(bad[i], list[i]);
                fail("no JSONException for case " + i);
            } catch (JSONException expected) {
                // expected
            }
        }
    }
}
