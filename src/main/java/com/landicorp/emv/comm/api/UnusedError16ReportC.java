package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -16 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedError16ReportC extends Thread {
  final BluetoothManager manager;

  UnusedError16ReportC(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-16);
  }
}
