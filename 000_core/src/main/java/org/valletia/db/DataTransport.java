package org.valletia.db;

/**
*** What a device server needs of a device's transport: address check, device code, input state
**/
public interface DataTransport
{

    public boolean isValidIPAddress(String ipAddr);

    public String getIpAddressValid();

    public String getDeviceCode();

    public void setDeviceCode(String code);

    public long getLastInputState();

    public void setLastInputState(long state);

}
