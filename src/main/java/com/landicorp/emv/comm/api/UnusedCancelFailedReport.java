package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -15 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedCancelFailedReport extends Thread {
  final BluetoothManager manager;

  UnusedCancelFailedReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-15);
  }
}
