package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through downloadCallback; does nothing if downloadCallback is null.
 */
final class UnusedFileOperationFailedReportA extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportA(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null) {
      this.manager.downloadCallback.onDownloadError(-5);
    }
  }
}
