/*
 * Mutable holder whose fields start empty: no result, not ready, timestamp -1 and no text.
 */
package app.vin.capture;

import com.google.zxing.Result;

/** Holds decoded barcode result + timestamp. */
public final class ScanResultHolder {
  public Result result = null;
  public boolean resultReady = false;
  public long timestamp = -1;
  public String resultText = null;
}
