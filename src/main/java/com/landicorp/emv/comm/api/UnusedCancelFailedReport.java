package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -15 through bo; skipped when bo is null.
 */
final class UnusedCancelFailedReport extends Thread {
  final BluetoothManager manager;

  UnusedCancelFailedReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-15);
  }
}
