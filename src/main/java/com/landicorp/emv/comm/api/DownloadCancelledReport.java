package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -14 through downloadCallback; skipped when downloadCallback is null.
 */
final class DownloadCancelledReport extends Thread {
  final BluetoothManager manager;

  DownloadCancelledReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-14);
  }
}
