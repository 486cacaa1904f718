package com.belmerix.onappdroid.models;

import java.util.List;

/**
 * Holds the templates and the user's limits that the create, edit and rebuild forms load together.
 */
public class OnAppTemplatesLimits {
    /**
     * Filled only through the setters. Both parts stay null until the caller sets them, so readers
     * must check.
     */
    private List<OnAppTemplates> templates;
    private OnAppUserLimits limits;

    public List<OnAppTemplates> getTemplates() {
        return templates;
    }

    public void setTemplates(List<OnAppTemplates> templates) {
        this.templates = templates;
    }

    public OnAppUserLimits getLimits() {
        return limits;
    }

    public void setLimits(OnAppUserLimits limits) {
        this.limits = limits;
    }
}
