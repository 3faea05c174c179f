/*
 * Holds one immutable row of the main screen's list, which RVAdapter reads field by field.
 */
package cyledex.net.synctuneswirelessnew.common;

import cyledex.net.synctuneswirelessnew.InfoDisplayManager;

/**
 * One entry of the main screen's list. A message without button text shows no button.
 */
public class UIMessage {
    final String title;
    final String text;
    /**
     * A drawable resource id, passed to setImageResource.
     */
    final int icon;
    /**
     * A colour value, not a resource id, because RVAdapter passes it to setTextColor(int).
     */
    final int color;
    final String buttonText;
    /**
     * Given to the button as its tag, so a click can tell which help action was chosen.
     */
    final InfoDisplayManager.HELP_BUTTONS button;

    public UIMessage(String title, String text, int icon, int color) {
        this(title, text, icon, color, null, null);
    }

    public UIMessage(String title, String text, int icon, int color, String buttonText,
                     InfoDisplayManager.HELP_BUTTONS button) {
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.buttonText = buttonText;
        this.button = button;
    }
}
