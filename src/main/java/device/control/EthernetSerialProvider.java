package device.control;

import android.content.Context;

import hardware.Worker;

import uk.org.galrivio.log.LogManager;

public final class EthernetSerialProvider extends Worker
{
  public EthernetSerialProvider(Context context)
  {
    super(context);
  }

  // The serial number is taken from the eth0 interface
  @Override
  public final String getSerialNumber()
  {
    LogManager.getLogger("Dscs9xNonRdm").debug("getSerialNumber");
    // No interface other than eth0 is tried.
    return Worker.getInterfaceAddress("eth0");
  }
}
