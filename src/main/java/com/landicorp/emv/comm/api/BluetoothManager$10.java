package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -5 through bo; does nothing if bo is null.
 */
final class BluetoothManager$10 extends Thread {
  final BluetoothManager manager;

  BluetoothManager$10(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null) {
      this.manager.bo.onDownloadError(-5);
    }
  }
}
