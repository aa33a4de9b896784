package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -100 through bo; skipped when bo is null.
 */
final class UnusedError100ReportF extends Thread {
  final BluetoothManager manager;

  UnusedError100ReportF(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-100);
  }
}
