package com.quavifen.circlemenu;

public final class R
{
    public static final class styleable
    {

        public static final int CircleImageView_name = 0;
        public static final int CircleLayout_circleBackground = 0;
        public static final int CircleLayout_firstChildPosition = 1;
        public static final int CircleLayout_isRotating = 2;
        public static final int CircleLayout_speed = 3;
        public static final int CircleImageView[] = {
            0x7f010041
        };
        public static final int CircleLayout[] = {
            0x7f010042, 0x7f010043, 0x7f010044, 0x7f010045
        };

        public styleable()
        {
        }
    }


    public R()
    {
    }
}
