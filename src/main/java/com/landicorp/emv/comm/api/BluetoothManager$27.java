package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -3 through bo; skipped when bo is null.
 */
final class BluetoothManager$27 extends Thread {
  final BluetoothManager manager;

  BluetoothManager$27(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-3);
  }
}
