package com.landicorp.emv.comm.api;

/**
 * Progress adds bu onto bt + 1: bt 2, bu 10, bq 20 gives (13, 20).
 */
final class UnusedOverallProgressReport extends Thread {
  final BluetoothManager manager;

  UnusedOverallProgressReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadProgress(this.manager.bt + 1 + this.manager.bu, this.manager.bq);
  }
}
