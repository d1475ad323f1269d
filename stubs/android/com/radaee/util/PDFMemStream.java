// Stand-in for the com.radaee PDF SDK's memory stream; the app only declares a field of this type.
package com.radaee.util;

public class PDFMemStream {
}
