package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -1 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedUnsupportedFileTypeReportB extends Thread {
  final BluetoothManager manager;

  UnusedUnsupportedFileTypeReportB(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-1);
  }
}
