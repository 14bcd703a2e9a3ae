package com.calretro.rmisubstitute;

/** The call must run on another device, the one named here. */
public class RedirectCallException extends Exception
{
   private static final long serialVersionUID = 1L;

   private final String m_device;


   public RedirectCallException(String device) {
      super("redirect to " + device);
      m_device = device;
   }


   public String getDevice() {
      return m_device;
   }
}
