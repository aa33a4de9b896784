package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -3 through bo; skipped when bo is null.
 */
final class UnusedHandshakeFailedReportH extends Thread {
  final BluetoothManager manager;

  UnusedHandshakeFailedReportH(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-3);
  }
}
