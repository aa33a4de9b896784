package com.landicorp.emv.comm.api;

/**
 * Once started, calls onDownloadComplete through bo; no call when bo is null.
 */
final class DownloadCompleteReport extends Thread {
  final BluetoothManager manager;

  DownloadCompleteReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadComplete();
  }
}
