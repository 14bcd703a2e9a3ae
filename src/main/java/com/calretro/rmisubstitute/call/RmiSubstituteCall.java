package com.calretro.rmisubstitute.call;

import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.io.Serializable;

/**
 * A call that one device sends another: it travels serialized to the device's /rmi servlet and
 * runs there, answering a T.
 */
public abstract class RmiSubstituteCall<T extends Serializable> implements Serializable
{
   private static final long serialVersionUID = 1L;

   protected static final Helper HELPER = new Helper();
   protected static final DotcomToolbox DOTCOMHELPER = new DotcomToolbox();


   public abstract String getCallName();


   /** Whether the call may run when no user sent it. */
   public boolean sessionless() {
      return true;
   }
}
