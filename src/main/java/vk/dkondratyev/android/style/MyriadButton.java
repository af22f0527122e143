/*
 * A Button that, in each of its three constructors, passes itself to TypefaceInstaller with the
 * MYRIAD variant, but only when the static VKContest.isStart flag is true at construction time;
 * otherwise nothing beyond the normal Button setup happens.
 */
package vk.dkondratyev.android.style;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import vk.dkondratyev.android.TypefaceInstaller;
import vk.dkondratyev.android.VKContest;

public class MyriadButton extends Button
{
    public MyriadButton(Context context)
    {
        super(context);
        // The flag is read once per instance after the superclass has applied attributes, so
        // changing it later leaves buttons already built untouched.
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }

    public MyriadButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }

    public MyriadButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (VKContest.isStart)

        {
            TypefaceInstaller.setTypeFace(TypefaceInstaller.TypefaceVariant.MYRIAD, this);
        }
    }
}
