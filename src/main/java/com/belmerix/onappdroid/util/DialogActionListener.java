/*
 * Callback that DialogAction.commitAction() runs when its menu entry is chosen.
 */
package com.belmerix.onappdroid.util;

public interface DialogActionListener {

    public void onClick();
}
