package com.zalvenex.model;

/**
 * A reply text the user keeps for quick answers. The index is its row id in the predefined table.
 */
public class PredefinedResponse {

    private int index;
    private String text;

    public PredefinedResponse () {
        text = "";
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }

    public String getText() { return text; }

    public void setText(String newText) {
        text = newText;
    }
}
