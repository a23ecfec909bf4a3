/*
 * Keeps an ordered list of instruction steps, appended in sequence and read back by zero-based
 * position.
 */
package com.briderix.akerswellness.model;

import java.util.ArrayList;
import java.util.List;

public class TestInstructions {

    private List<TestInstructionStep> steps = new ArrayList<>();

    public void addStep(TestInstructionStep step) {
        steps.add(step);
    }

    public List<TestInstructionStep> getSteps() {
        // Returns the live list, so a caller's changes alter these instructions.
        return steps;
    }

    public int getNumSteps() {
        return steps.size();
    }

    public TestInstructionStep getInstructionStep(int position) {
        return steps.get(position);
    }

    /**
     * The last page is index size - 1. With 4 steps only position 3 qualifies; with no steps, no
     * position of 0 or above does.
     */
    public boolean isLastPage(int currentStep) {
        return currentStep == steps.size() - 1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        StringBuilder listBuilder = new StringBuilder();
        for (TestInstructionStep step : steps) {
            listBuilder.append(String.format(", %s", step.toString()));
        }
        // substring(1) strips only the first comma and keeps the space after it, giving "steps=
        // [a], [b]".
        builder.append(String.format("steps=%s", listBuilder.toString().substring(1)));

        return String.format("[%s]", builder.toString());
    }
}
