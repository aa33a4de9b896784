package com.landicorp.emv.comm.api;

/**
 * Reports -11 while h_2 is false, otherwise -3; skipped when bo is null.
 */
final class NewDownloadStartNoReplyReport extends Thread {
  final BluetoothManager manager;

  NewDownloadStartNoReplyReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null) {
      if (!this.manager.h_2)
        this.manager.bo.onDownloadError(-11);
      else
        this.manager.bo.onDownloadError(-3);
    }
  }
}
