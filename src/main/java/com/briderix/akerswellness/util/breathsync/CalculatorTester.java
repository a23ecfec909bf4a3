/*
 * Console harness for the BreathSync code: each Test runs and reports through System.out, with
 * CalculatorTest comparing BreathSyncCalculator output to an expected score and ParserTest feeding
 * a string through BreathSyncBTParser and printing channel averages. Both test classes are
 * non-static inner classes, so they are created through a CalculatorTester instance.
 */
package com.briderix.akerswellness.util.breathsync;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CalculatorTester {

    public static void main(String[] args) {
    }

    /**
     * Runs tests in list order; outcomes show only in what each test prints.
     */
    public void RunTests(List<Test> tests){

        System.out.println("Running Tests...");
        for(Test t : tests){
            t.RunTest();
        }
    }

    private interface Test{
        boolean RunTest();
    }

    @SuppressWarnings("unused")
    private class CalculatorTest implements Test {

        float r, g, b, expectedScore;
        BreathSyncConfiguration config;
        String identifier;

        private CalculatorTest(BreathSyncConfiguration config, String identifier, float r, float g, float b, float expected){
            this.r = r;
            this.g = g;
            this.b = b;
            this.config = config;
            this.identifier = identifier;
            this.expectedScore = expected;
        }

        public boolean RunTest() {
            System.out.println("Test - " + identifier);
            float score = BreathSyncCalculator.calculateScore(config, r, g, b);
            System.out.println(String.format("Test: [R: %.0f, G: %.0f, B: %.0f] Result : %f", r, g, b, score));
            // Exact float equality with no tolerance, so the expected value must match the
            // computed score exactly.
            return score == expectedScore;
        }
    }

    @SuppressWarnings("unused")
    private class ParserTest implements Test {

        String data;

        private ParserTest(String data){
            this.data = data;
        }

        public boolean RunTest() {
            try {
                byte[] byteData = data.getBytes("US-ASCII");
                BreathSyncBTParser parser = new BreathSyncBTParser();
                // Only lines ending in a line feed become packets, and with none parsed each
                // average is 0.
                parser.appendBuffer(byteData);

                float r = parser.getAverageRed();
                float g = parser.getAverageGreen();
                float b = parser.getAverageBlue();
                System.out.println(String.format("ParserTest: [Average R: %.0f, Average G: %.0f, Average B: %.0f]", r, g, b));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return true;
        }
    }
}
