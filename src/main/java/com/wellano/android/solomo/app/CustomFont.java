/*
 * Plugs an icon font into Iconics under the "faw" prefix. getCharacters and getIcons list the Icon
 * enum by constant name, and getIcon resolves a name back to its constant. getTypeface loads the
 * font file from assets once and keeps it in a static field. Each Icon constant holds its glyph
 * character and reaches a shared CustomFont through its own getTypeface.
 */
package com.wellano.android.solomo.app;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's own icon font for Iconics ("faw" prefix). Its font file is a copy of the Material
 * Design Iconic Font 2.2.0 (the one google-material-typeface ships), and each icon maps to the
 * glyph of that font that draws it.
 */
public class CustomFont implements ITypeface {
    /**
     * Asset path of the font; a missing or unreadable file makes getTypeface return null.
     */
    private static final String TTF_FILE = "fonts/customfont-v1.0.ttf";

    /**
     * Shared by all instances and loaded on the first getTypeface call.
     */
    private static Typeface typeface = null;

    /**
     * Built on the first call to getCharacters; it is filled as a local map and only then assigned
     * to this field.
     */
    private static HashMap<String, Character> mChars;

    @Override
    public IIcon getIcon(String key) {
        // Keys must be full constant names, including the "faw_" start, for example "faw_phone";
        // valueOf throws IllegalArgumentException for any other key.
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (mChars == null) {
            HashMap<String, Character> aChars = new HashMap<String, Character>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            mChars = aChars;
        }
        return mChars;
    }

    @Override
    public String getMappingPrefix() {
        // Matches the "faw_" start of every Icon name.
        return "faw";
    }

    @Override
    public String getFontName() {
        return "CustomFont";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        // The count of Icon constants, three here.
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        Collection<String> icons = new LinkedList<String>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "Sergey Kupletsky (Material Design Iconic Font)";
    }

    @Override
    public String getUrl() {
        return "http://zavoloklom.github.io/material-design-iconic-font/";
    }

    @Override
    public String getDescription() {
        return "The app's icons, drawn with glyphs of the Material Design Iconic Font.";
    }

    @Override
    public String getLicense() {
        return "SIL OFL 1.1";
    }

    @Override
    public String getLicenseUrl() {
        return "http://scripts.sil.org/OFL";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                // A failure is not cached: typeface stays null, and loading is tried again on the
                // next call.
                typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    public enum Icon implements IIcon {
        faw_clock_o('\uf337'),
        faw_pencil('\uf158'),
        faw_phone('\uf2be');

        /**
         * The glyph code point drawn for this icon.
         */
        char character;

        Icon(char character) {
            this.character = character;
        }

        /**
         * For example, faw_phone gives "{faw_phone}", the form used to write the icon in text.
         */
        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        /**
         * Creates one CustomFont on first use and shares it among all the constants.
         */
        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new CustomFont();
            }
            return typeface;
        }
    }
}
