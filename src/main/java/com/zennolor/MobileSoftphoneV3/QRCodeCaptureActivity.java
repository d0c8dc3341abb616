/*
 * Uses the library's barcode capture screen, unchanged, under this app's own activity class.
 */
package com.zennolor.MobileSoftphoneV3;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRCodeCaptureActivity extends CaptureActivity {
}
