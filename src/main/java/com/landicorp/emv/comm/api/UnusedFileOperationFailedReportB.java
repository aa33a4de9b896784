package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedFileOperationFailedReportB extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportB(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null) {
      this.manager.downloadCallback.onDownloadError(-5);
    }
  }
}
