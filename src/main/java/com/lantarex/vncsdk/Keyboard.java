package com.lantarex.vncsdk;

/**
 * X11 keysym constants for common keys.
 */
public final class Keyboard {

    /** X11 keysym constant for the Alt key on the left side of the keyboard */
    public static final int XK_Alt_L = 0xFFE9;
    /** X11 keysym constant for the Alt key on the right side of the keyboard */
    public static final int XK_Alt_R = 0xFFEA;
    /** X11 keysym constant for the BackSpace key */
    public static final int XK_BackSpace = 0xFF08;
    /** X11 keysym constant for the Break key */
    public static final int XK_Break = 0xFF6B;
    /** X11 keysym constant for the Ctrl key on the left side of the keyboard */
    public static final int XK_Control_L = 0xFFE3;
    /** X11 keysym constant for the Ctrl key on the right side of the keyboard */
    public static final int XK_Control_R = 0xFFE4;
    /** X11 keysym constant for the Delete key */
    public static final int XK_Delete = 0xFFFF;
    /** X11 keysym constant for the Down key */
    public static final int XK_Down = 0xFF54;
    /** X11 keysym constant for the End key */
    public static final int XK_End = 0xFF57;
    /** X11 keysym constant for the Escape key */
    public static final int XK_Escape = 0xFF1B;
    /** X11 keysym constant for the F1 key */
    public static final int XK_F1 = 0xFFBE;
    /** X11 keysym constant for the F10 key */
    public static final int XK_F10 = 0xFFC7;
    /** X11 keysym constant for the F11 key */
    public static final int XK_F11 = 0xFFC8;
    /** X11 keysym constant for the F12 key */
    public static final int XK_F12 = 0xFFC9;
    /** X11 keysym constant for the F2 key */
    public static final int XK_F2 = 0xFFBF;
    /** X11 keysym constant for the F3 key */
    public static final int XK_F3 = 0xFFC0;
    /** X11 keysym constant for the F4 key */
    public static final int XK_F4 = 0xFFC1;
    /** X11 keysym constant for the F5 key */
    public static final int XK_F5 = 0xFFC2;
    /** X11 keysym constant for the F6 key */
    public static final int XK_F6 = 0xFFC3;
    /** X11 keysym constant for the F7 key */
    public static final int XK_F7 = 0xFFC4;
    /** X11 keysym constant for the F8 key */
    public static final int XK_F8 = 0xFFC5;
    /** X11 keysym constant for the F9 key */
    public static final int XK_F9 = 0xFFC6;
    /** X11 keysym constant for the Home key */
    public static final int XK_Home = 0xFF50;
    /** X11 keysym constant for the Insert key */
    public static final int XK_Insert = 0xFF63;
    /** X11 keysym constant for the Keypad 0 key */
    public static final int XK_KP_0 = 0xFFB0;
    /** X11 keysym constant for the Keypad 1 key */
    public static final int XK_KP_1 = 0xFFB1;
    /** X11 keysym constant for the Keypad 2 key */
    public static final int XK_KP_2 = 0xFFB2;
    /** X11 keysym constant for the Keypad 3 key */
    public static final int XK_KP_3 = 0xFFB3;
    /** X11 keysym constant for the Keypad 4 key */
    public static final int XK_KP_4 = 0xFFB4;
    /** X11 keysym constant for the Keypad 5 key */
    public static final int XK_KP_5 = 0xFFB5;
    /** X11 keysym constant for the Keypad 6 key */
    public static final int XK_KP_6 = 0xFFB6;
    /** X11 keysym constant for the Keypad 7 key */
    public static final int XK_KP_7 = 0xFFB7;
    /** X11 keysym constant for the Keypad 8 key */
    public static final int XK_KP_8 = 0xFFB8;
    /** X11 keysym constant for the Keypad 9 key */
    public static final int XK_KP_9 = 0xFFB9;
    /** X11 keysym constant for the Keypad ADD key */
    public static final int XK_KP_Add = 0xFFAB;
    /** X11 keysym constant for the Keypad Decimal key */
    public static final int XK_KP_Decimal = 0xFFAE;
    /** X11 keysym constant for the Keypad Decimal key labelled Delete */
    public static final int XK_KP_Delete = 0xFF9F;
    /** X11 keysym constant for the Keypad Divide key */
    public static final int XK_KP_Divide = 0xFFAF;
    /** X11 keysym constant for the Keypad Down key */
    public static final int XK_KP_Down = 0xFF99;
    /** X11 keysym constant for the Keypad End key */
    public static final int XK_KP_End = 0xFF9C;
    /** X11 keysym constant for the Keypad Enter key */
    public static final int XK_KP_Enter = 0xFF8D;
    /** X11 keysym constant for the Keypad Home key */
    public static final int XK_KP_Home = 0xFF95;
    /** X11 keysym constant for the Keypad Insert key */
    public static final int XK_KP_Insert = 0xFF9E;
    /** X11 keysym constant for the Keypad Left key */
    public static final int XK_KP_Left = 0xFF96;
    /** X11 keysym constant for the Keypad Multiply key */
    public static final int XK_KP_Multiply = 0xFFAA;
    /** X11 keysym constant for the Keypad Page Down key */
    public static final int XK_KP_Page_Down = 0xFF9B;
    /** X11 keysym constant for the Keypad Page Up key */
    public static final int XK_KP_Page_Up = 0xFF9A;
    /** X11 keysym constant for the Keypad Right key */
    public static final int XK_KP_Right = 0xFF98;
    /** X11 keysym constant for the Keypad Separator key */
    public static final int XK_KP_Separator = 0xFFAC;
    /** X11 keysym constant for the Keypad SUBTRACT key */
    public static final int XK_KP_Subtract = 0xFFAD;
    /** X11 keysym constant for the Keypad Up key */
    public static final int XK_KP_Up = 0xFF97;
    /** X11 keysym constant for the Left key */
    public static final int XK_Left = 0xFF51;
    /** X11 keysym constant for the Menu key */
    public static final int XK_Menu = 0xFF67;
    /** X11 keysym constant for the Page Down key */
    public static final int XK_Page_Down = 0xFF56;
    /** X11 keysym constant for the Page Up key */
    public static final int XK_Page_Up = 0xFF55;
    /** X11 keysym constant for the Pause key */
    public static final int XK_Pause = 0xFF13;
    /** X11 keysym constant for the Print key */
    public static final int XK_Print = 0xFF61;
    /** X11 keysym constant for the Return key */
    public static final int XK_Return = 0xFF0D;
    /** X11 keysym constant for the Right key */
    public static final int XK_Right = 0xFF53;
    /** X11 keysym constant for the Scroll Lock key */
    public static final int XK_Scroll_Lock = 0xFF14;
    /** X11 keysym constant for the Shift key on the left side of the keyboard */
    public static final int XK_Shift_L = 0xFFE1;
    /** X11 keysym constant for the Shift key on the right side of the keyboard */
    public static final int XK_Shift_R = 0xFFE2;
    /** X11 keysym constant for the Super key on the left side of the keyboard */
    public static final int XK_Super_L = 0xFFEB;
    /** X11 keysym constant for the Super key on the right side of the keyboard */
    public static final int XK_Super_R = 0xFFEC;
    /** X11 keysym constant for the Sys Req key */
    public static final int XK_Sys_Req = 0xFF15;
    /** X11 keysym constant for the Tab key */
    public static final int XK_Tab = 0xFF09;
    /** X11 keysym constant for the Up key */
    public static final int XK_Up = 0xFF52;
    /** X11 keysym constant for the level 3 shift */
    public static final int XK_ISO_Level3_Shift = 0xFE03;

    /**
     * Constants only, with no instances. Every value lies below 0x80000000, so each passes the
     * sign-bit check in Library.keysymToUnicode, e.g. XK_Return 0xFF0D.
     */
    private Keyboard() {}
}
