package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -16 through bo; skipped when bo is null.
 */
final class UnusedError16ReportC extends Thread {
  final BluetoothManager manager;

  UnusedError16ReportC(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-16);
  }
}
