/*
 * A Button that draws its text in a font loaded from the app's assets and kept in a static field
 * shared by every instance. The shorter constructors chain into the three-argument one and pass
 * the platform button style as the default.
 */
package com.dorvevia.filetransferjupiter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CusTextButton extends Button {

    /**
     * Null until the first instance is built, which parses the asset; every later instance reuses
     * the same Typeface.
     */
    private static Typeface typeface;

    public CusTextButton(final Context context) {
        this(context, null);
    }

    public CusTextButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CusTextButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if(typeface == null) {
            AssetManager manager = context.getAssets();
            typeface = Typeface.createFromAsset(manager, "fonts/nexalight.otf");
        }
        setTypeface(typeface);
    }
}
