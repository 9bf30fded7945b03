/*
 * Provides named color schemes whose colors and wallpaper are options in the "Colors" group, each
 * keyed as "profile:item". getSchemeNames reads the scheme names from options once and caches
 * them. getProfile builds a ColorProfile the first time a name is asked for and returns that same
 * instance afterwards. The name in NIGHT gets dark defaults, and every other name gets the light
 * ones.
 */
package org.geometerplus.app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Factory for instances of ColorProfile.
 * <p/>
 * Instances of ColorProfile contains colors and wallpapers.
 */
public class ColorProfile {

    /**
     * These are the names of the two built-in schemes. Only NIGHT changes which defaults the
     * constructor picks, so DAY behaves like any other name.
     */
    public static final String NIGHT = "defaultDark";
    public static final String DAY = "defaultLight";

    /**
     * Get the list of profile names.
     */
    public static List getSchemeNames() {
        // The list is filled only on a call that finds it empty, so later changes to the options
        // are not picked up. If NumberOfSchemes is negative, the loop adds nothing, the list stays
        // empty, and the next call reads the options again.
        if (schemeNames.isEmpty()) {
            final int number = new org.geometerplus.zlibrary.core.options.IntegerOption("Colors", "NumberOfSchemes", 0).getValue();
            // Zero, the option's default, yields the two built-in names. Otherwise names come from
            // Scheme0 up to Scheme(number-1): number 3 reads Scheme0, Scheme1 and Scheme2, and
            // each defaults to an empty string.
            if (number == 0) {
                schemeNames.add("defaultLight");
                schemeNames.add("defaultDark");
            } else {
                for (int i = 0; i < number; i++) {
                    schemeNames.add(new org.geometerplus.zlibrary.core.options.StringOption("Colors", "Scheme" + i, "").getValue());
                }
            }
        }
        // Callers get a read-only view of the shared cached list, not a copy.
        return Collections.unmodifiableList(schemeNames);
    }

    private static final ArrayList schemeNames = new ArrayList();
    private static final HashMap profilesByName = new HashMap();

    /**
     * A name that getSchemeNames does not list still gets a profile, with the light defaults.
     */
    public static ColorProfile getProfile(String name) {
        ColorProfile profile = (ColorProfile) profilesByName.get(name);
        if (profile == null) {
            profile = new ColorProfile(name);
            profilesByName.put(name, profile);
        }
        return profile;
    }

    public final org.geometerplus.zlibrary.core.options.StringOption wallpaper;
    public final org.geometerplus.zlibrary.core.options.ColorOption background;
    public final org.geometerplus.zlibrary.core.options.ColorOption selectionBackground;
    public final org.geometerplus.zlibrary.core.options.ColorOption selectionForeground;
    public final org.geometerplus.zlibrary.core.options.ColorOption highlighting;
    public final org.geometerplus.zlibrary.core.options.ColorOption text;
    public final org.geometerplus.zlibrary.core.options.ColorOption hyperlink;
    public final org.geometerplus.zlibrary.core.options.ColorOption visitedHyperlink;
    public final org.geometerplus.zlibrary.core.options.ColorOption footerFill;

    private ColorProfile(String name) {
        // For example, "defaultDark" gets option "defaultDark:Background" with default RGB (62,
        // 66, 78) and an empty wallpaper. Any other name gets background (236, 232, 218) and the
        // sepia wallpaper path.
        if (NIGHT.equals(name)) {
            wallpaper = new org.geometerplus.zlibrary.core.options.StringOption("Colors", name + ":Wallpaper", "");
            background = createColorOption(name, "Background", 62, 66, 78);
            selectionBackground = createColorOption(name, "SelectionBackground", 82, 131, 194);
            selectionForeground = createColorOption(name, "SelectionForeground", 255, 255, 220);
            highlighting = createColorOption(name, "Highlighting", 0x60, 0x60, 0x80);
            text = createColorOption(name, "Text", 0x99, 0xA9, 0xB3);
            hyperlink = createColorOption(name, "Hyperlink", 0x3C, 0x8E, 0xE0);
            visitedHyperlink = createColorOption(name, "VisitedHyperlink", 0xC8, 0x8B, 0xFF);
            footerFill = createColorOption(name, "FooterFillOption", 0xB9, 0xB9, 0xB9);
        } else {
            wallpaper = new org.geometerplus.zlibrary.core.options.StringOption("Colors", name + ":Wallpaper", "wallpapers/sepia.jpg");
            background = createColorOption(name, "Background", 236, 232, 218);
            selectionBackground = createColorOption(name, "SelectionBackground", 82, 131, 194);
            selectionForeground = createColorOption(name, "SelectionForeground", 255, 255, 220);
            highlighting = createColorOption(name, "Highlighting", 0xFF, 0xC0, 0x80);
            text = createColorOption(name, "Text", 0x00, 0x00, 0x00);
            hyperlink = createColorOption(name, "Hyperlink", 0x3C, 0x8B, 0xFF);
            visitedHyperlink = createColorOption(name, "VisitedHyperlink", 0xC8, 0x8B, 0xFF);
            footerFill = createColorOption(name, "FooterFillOption", 0x80, 0x00, 0x00);
        }
    }

    /**
     * Builds a profile under a new name, then overwrites its eight colors with the current values
     * of from. The wallpaper keeps its own default and is not copied.
     */
    private ColorProfile(String name, ColorProfile from) {
        this(name);
        background.setValue(from.background.getValue());
        selectionBackground.setValue(from.selectionBackground.getValue());
        selectionForeground.setValue(from.selectionForeground.getValue());
        highlighting.setValue(from.highlighting.getValue());
        text.setValue(from.text.getValue());
        hyperlink.setValue(from.hyperlink.getValue());
        visitedHyperlink.setValue(from.visitedHyperlink.getValue());
        footerFill.setValue(from.footerFill.getValue());
    }

    /**
     * For example, ("defaultLight", "Text") gives the key "defaultLight:Text".
     */
    private static org.geometerplus.zlibrary.core.options.ColorOption createColorOption(String profileName, String name, int r, int g, int b) {
        return new org.geometerplus.zlibrary.core.options.ColorOption("Colors", profileName + ":" + name, new org.geometerplus.zlibrary.core.util.RgbColor(r, g, b));
    }
}
