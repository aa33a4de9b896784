package com.landicorp.emv.comm.api;

/**
 * Reports -11 while h_2 is false, otherwise -100; skipped when bo is null.
 */
final class UnusedLinkDownOrError100Report extends Thread {
  final BluetoothManager manager;

  UnusedLinkDownOrError100Report(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      if (!this.manager.h_2)
        this.manager.bo.onDownloadError(-11);
      else
        this.manager.bo.onDownloadError(-100);
  }
}
