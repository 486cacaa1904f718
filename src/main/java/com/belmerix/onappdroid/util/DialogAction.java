package com.belmerix.onappdroid.util;

/**
 * One entry of a DialogActionList: the title shown in the menu and what choosing it does.
 */
public class DialogAction {

    private String title;
    private DialogActionListener listener;

    public DialogAction(String title, DialogActionListener listener) {
        this.title = title;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public void commitAction() {
        // The listener given to the constructor must not be null, or this throws.
        listener.onClick();
    }
}
