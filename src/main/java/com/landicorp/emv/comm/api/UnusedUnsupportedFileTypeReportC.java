package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -1 through bo; skipped when bo is null.
 */
final class UnusedUnsupportedFileTypeReportC extends Thread {
  final BluetoothManager manager;

  UnusedUnsupportedFileTypeReportC(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-1);
  }
}
