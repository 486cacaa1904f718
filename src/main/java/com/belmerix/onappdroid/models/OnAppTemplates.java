/*
 * Maps one element of the templates list together with its nested template. findTemplateWithId
 * searches an already loaded list by template id and returns the wrapper rather than the inner
 * template.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper matching a JSON list element that holds one template: {"image_template":{...}}.
 */
public class OnAppTemplates implements Cacheable, Serializable {
    private OnAppTemplate imageTemplate;

    public OnAppTemplate getImageTemplate() {
        return imageTemplate;
    }

    /**
     * Returns the wrapper whose template has the given id, or null when none has.
     */
    public static OnAppTemplates findTemplateWithId(List<OnAppTemplates> templates, int templateId) {
        // A linear scan that returns the first match, so with duplicate ids the earliest one wins.
        // Neither the list nor any wrapper's template is checked, so both must be non-null.
        for (OnAppTemplates template : templates) {
            if (template.getImageTemplate().getId() == templateId) {
                return template;
            }
        }
        return null;
    }

    public class OnAppTemplate implements Cacheable, Serializable {
        private int id;
        private String label;
        private int minMemorySize;
        private int minDiskSize;
        private String operatingSystem;

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public int getMinMemorySize() {
            return minMemorySize;
        }

        public int getMinDiskSize() {
            return minDiskSize;
        }

        public String getOperatingSystem() {
            return operatingSystem;
        }
    }
}
