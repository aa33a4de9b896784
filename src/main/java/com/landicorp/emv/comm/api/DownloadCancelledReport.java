package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -14 through bo; skipped when bo is null.
 */
final class DownloadCancelledReport extends Thread {
  final BluetoothManager manager;

  DownloadCancelledReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-14);
  }
}
