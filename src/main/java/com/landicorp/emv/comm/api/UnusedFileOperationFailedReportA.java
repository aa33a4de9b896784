package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through bo; does nothing if bo is null.
 */
final class UnusedFileOperationFailedReportA extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportA(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null) {
      this.manager.bo.onDownloadError(-5);
    }
  }
}
