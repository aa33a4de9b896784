package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through bo; nothing happens when bo is null.
 */
final class UnusedFileOperationFailedReportC extends Thread {
  final BluetoothManager manager;

  UnusedFileOperationFailedReportC(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null) {
      this.manager.bo.onDownloadError(-5);
    }
  }
}
