/*
 * A TextView whose three constructors all funnel into one init step: when the static
 * VKContest.isStart flag is set, it passes the view to TypefaceInstaller with the HELVETICA
 * variant, and it always adds subpixel text rendering.
 */
package vk.dkondratyev.android.style;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import vk.dkondratyev.android.TypefaceInstaller;
import vk.dkondratyev.android.VKContest;

public class HelveticaTextView extends TextView
{

    public HelveticaTextView(Context context)
    {
        super(context);
        init();
    }

    public HelveticaTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HelveticaTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.HELVETICA, this);
        }

        // OR-ing keeps whatever paint flags the superclass already set, and this runs even when
        // isStart is false.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }


}
