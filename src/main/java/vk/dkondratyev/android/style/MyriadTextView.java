/*
 * A TextView that repeats one pattern in all three constructors: after the superclass applies any
 * XML attributes and style, it passes itself to TypefaceInstaller with the MYRIAD variant when
 * VKContest.isStart is true.
 */
package vk.dkondratyev.android.style;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import vk.dkondratyev.android.TypefaceInstaller;
import vk.dkondratyev.android.VKContest;

public class MyriadTextView extends TextView
{
    public MyriadTextView(Context context)
    {
        super(context);
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }

    public MyriadTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }

    public MyriadTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Unlike HelveticaTextView, no subpixel flag is added here, so the paint keeps its default
        // flags.
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }
}
