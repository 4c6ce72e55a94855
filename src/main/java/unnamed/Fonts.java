/*
 * Holds the shared small system font and its line height for drawing text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 字体.
 */
public final class Fonts {

    public static Font main = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    public static int lineHeight = main.getHeight();
}
