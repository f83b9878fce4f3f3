package com.alveto.lockdown.home;

/** One row of the language list: its label, its language code, and whether it is the saved one. */
public final class LanguageItem {
    private final String label;
    private final String value;
    private final boolean selected;

    public LanguageItem(String label, String value, boolean selected) {
        this.label = label;
        this.value = value;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }
}
