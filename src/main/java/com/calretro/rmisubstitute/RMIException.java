package com.calretro.rmisubstitute;

/** A failure of a call, carried back to the device that sent it. */
public class RMIException extends Exception
{
   private static final long serialVersionUID = 1L;


   public RMIException(Exception cause) {
      super(cause.toString(), cause);
   }
}
