package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -18 through bo; skipped when bo is null.
 */
final class UnusedError18Report extends Thread {
  final BluetoothManager manager;

  UnusedError18Report(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-18);
  }
}
