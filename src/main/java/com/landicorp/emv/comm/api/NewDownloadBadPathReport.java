package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -4 through bo; skipped when bo is null.
 */
final class NewDownloadBadPathReport extends Thread {
  final BluetoothManager manager;

  NewDownloadBadPathReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-4);
  }
}
