package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through downloadCallback; nothing happens when downloadCallback is null.
 */
final class UnusedFileOperationFailedReportC extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportC(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null) {
      this.manager.downloadCallback.onDownloadError(-5);
    }
  }
}
