package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -16 through bo; skipped when bo is null.
 */
final class BluetoothManager$20 extends Thread {
  final BluetoothManager manager;

  BluetoothManager$20(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-16);
  }
}
