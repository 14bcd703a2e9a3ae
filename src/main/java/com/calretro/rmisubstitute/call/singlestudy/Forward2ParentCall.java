/*
 * Forwards a script context for one study through the phonebook and wraps the outcome in a
 * serializable Result. Before doing so, it looks up a device toward the study owner and redirects
 * there when one is found.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.io.Serializable;

public class Forward2ParentCall extends AbstractSingleCall<Forward2ParentCall.Result>
{
   private static final long     serialVersionUID = 1L;
   public static final String    CALLNAME         = "Single.Forward2ParentCall";

   private final String          m_study;
   private final RmiScriptContext m_scriptContext;


   public Forward2ParentCall(String study, RmiScriptContext scriptContext) {
      m_study = study;
      m_scriptContext = scriptContext;
   }


   public Result run(RMIContext context) throws RedirectCallException
   {
      String redirect = DOTCOMHELPER.getDeviceTowardOwner(m_study);
      if (redirect != null) {
         throw new RedirectCallException(redirect);
      }
      // Redirects raised inside the phonebook are rethrown so they still reach the caller as
      // redirects. Any other exception is wrapped in an RMIException inside a failed Result
      // instead of propagating, which is why run declares only RedirectCallException.
      try {
         boolean success = RmiSubstituteStub.getPhonebook().forward2Parent(context, m_study, m_scriptContext);
         return new Result(success);
      }
      catch (RedirectCallException rce) {
         throw rce;
      }
      catch (Exception e) {
         return new Result(new RMIException(e));
      }
   }


   public String getCallName()
   {
      return CALLNAME;
   }


   public static class Result implements Serializable {
      private static final long     serialVersionUID = 1L;

      public final boolean m_succeeded;
      public final RMIException m_error;


      /**
       * With this constructor m_error stays null and m_succeeded reports the phonebook's answer,
       * which may be false. The error constructor always sets m_succeeded to false.
       */
      private Result(boolean success) {
         m_succeeded = success;
         m_error = null;
      }


      private Result(RMIException error) {
         m_succeeded = false;
         m_error = error;
      }
   }
}
