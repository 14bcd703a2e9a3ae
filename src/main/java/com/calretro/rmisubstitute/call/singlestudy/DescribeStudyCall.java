/*
 * Asks the phonebook to describe one study for a client, given the client's IP and a study key,
 * and returns the description text.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

public class DescribeStudyCall extends AbstractSingleCall<String>
{
   private static final long     serialVersionUID = 1L;
   public static final String    CALLNAME         = "Single.DescribeStudyCall";

   private final String          m_study;
   private final String          m_clientIp;
   private final String          m_studyKey;


   public DescribeStudyCall(String study, String clientIp, String   studyKey) {
      m_study = study;
      m_clientIp = clientIp;
      m_studyKey = studyKey;
   }


   public String run(RMIContext context) throws Exception
   {
      // A non-null device from getDeviceTowardOwner is thrown as a RedirectCallException, so the
      // phonebook is asked only when the lookup returns null.
      String redirect = DOTCOMHELPER.getDeviceTowardOwner(m_study);
      if (redirect != null) {
         throw new RedirectCallException(redirect);
      }
      return RmiSubstituteStub.getPhonebook().describeStudy(context, m_study, m_clientIp, m_studyKey);
   }


   public String getCallName()
   {
      return CALLNAME;
   }
}
