package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through bo; skipped when bo is null.
 */
final class UnusedFileOperationFailedReportB extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportB(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null) {
      this.manager.bo.onDownloadError(-5);
    }
  }
}
