/*
 * Collects dialog actions in the order they are added, so the title array built from them lines up
 * with the actions. An index chosen in a dialog therefore runs the action at the same position.
 */
package com.belmerix.onappdroid.util;

import java.util.ArrayList;
import java.util.List;

public class DialogActionList {

    private List<DialogAction> actions = new ArrayList<DialogAction>();

    public void addAction(DialogAction action) {
        actions.add(action);
    }

    public String[] getActionTitles() {
        List<String> titles = new ArrayList<String>();
        for (DialogAction action : actions) {
            titles.add(action.getTitle());
        }

        return titles.toArray(new String[titles.size()]);
    }

    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
     */
    public void onClick(int index) {
        actions.get(index).commitAction();
    }

    public int size() {
        return actions.size();
    }
}
