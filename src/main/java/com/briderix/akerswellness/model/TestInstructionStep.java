/*
 * Describes one step of test instructions: its text, an int image identifier returned unchanged by
 * getStepImageResourceId, and whether the step shows a timer.
 */
package com.briderix.akerswellness.model;

public class TestInstructionStep {

    private String stepText;
    private int stepImage;
    private boolean hasTimer;

    public TestInstructionStep(String stepText, int stepImage) {
        // The two-argument form makes a step without a timer.
        this(stepText, stepImage, false);
    }

    public TestInstructionStep(String stepText, int stepImage, boolean hasTimer) {
        this.stepText = stepText;
        this.stepImage = stepImage;
        this.hasTimer = hasTimer;
    }

    public String getStepText() {
        return stepText;
    }

    public int getStepImageResourceId() {
        return stepImage;
    }

    public boolean hasTimer() {
        return hasTimer;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The image is printed as its raw int value.
        builder.append(String.format("stepText='%s', ", stepText)).
                append(String.format("stepImage='%s', ", stepImage)).
                append(String.format("hasTimer='%s'", hasTimer));
        return String.format("[%s]", builder.toString());
    }
}
