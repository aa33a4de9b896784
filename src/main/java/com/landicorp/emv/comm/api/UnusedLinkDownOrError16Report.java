package com.landicorp.emv.comm.api;

/**
 * Reports -11 while h_2 is false, otherwise -16; skipped when bo is null.
 */
final class UnusedLinkDownOrError16Report extends Thread {
  final BluetoothManager manager;

  UnusedLinkDownOrError16Report(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      if (!this.manager.h_2)
        this.manager.bo.onDownloadError(-11);
      else
        this.manager.bo.onDownloadError(-16);
  }
}
