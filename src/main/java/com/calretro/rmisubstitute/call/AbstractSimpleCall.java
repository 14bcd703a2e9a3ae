/*
 * Base for calls whose result type is serializable: subclasses must supply run, while the
 * fallbacks for a missing peer and a downgraded peer both fail by default unless a subclass
 * overrides them.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;

import java.io.Serializable;

public abstract class AbstractSimpleCall<T extends Serializable> extends RmiSubstituteCall<T>
{
   private static final long serialVersionUID = 1L;


   /**
    * Throws the checked LocalException naming the call and peer, so callers that declare it can
    * catch the failure.
    */
   public T handleMissingCall (RMIContext ctx, String destDeviceID) throws LocalException {
      throw new LocalException("handleMissingCall not implemented (call is "+getCallName()+", peer is "+ destDeviceID+")");
   }


   /**
    * Throws an unchecked RuntimeException instead, so a subclass reaching this path without an
    * override fails even where no exception is declared.
    */
   public T callDowngraded (RMIContext ctx, String destDeviceID) {
      throw new RuntimeException("the Call " + getCallName() + " needs to implements callDowngraded (peer is " + destDeviceID + ").");
   }


   public abstract T run (RMIContext ctx) throws Exception;

}
