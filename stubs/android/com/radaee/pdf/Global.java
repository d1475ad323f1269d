// Stand-in for the com.radaee PDF SDK's library setup; PDFBox needs no setup and keeps no temporary files.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static void Init(Context context) {
    }

    public static void RemoveTmp() {
    }
}
