/*
 * Stand-in for IConstants of the zxing-fragment-lib library (com.welcu.android), which Maven
 * Central does not serve. Written from its one user, QRCodeFragment, which implements it as a
 * marker and reads none of its constants, so it declares none.
 */
package com.welcu.android.zxingfragmentlib;

public interface IConstants {
}
