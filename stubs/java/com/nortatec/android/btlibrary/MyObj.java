// Stand-in for the maker's Bluetooth helper library (com.nortatec.android.btlibrary), which can't be had:
// a holder for the values that BT hands back.
package com.nortatec.android.btlibrary;

import android.content.Intent;

public class MyObj {
    public boolean myboolean = false;
    public Intent myintent = null;
}
