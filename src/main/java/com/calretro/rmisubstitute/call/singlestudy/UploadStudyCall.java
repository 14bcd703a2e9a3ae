/*
 * Uploads a file of studies toward a target hub through the phonebook and returns the Boolean
 * outcome. Attributes carries the original device, the target hub, the file name and the study
 * UIDs. The routing depends on the hub, not on any one study, which is different from the owner
 * lookup the single-study calls use.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;

public class UploadStudyCall extends AbstractSingleCall<Boolean>
{
   private static final long serialVersionUID = 1L;

   public static final String CALLNAME = "Single.UploadStudyCall";


   @Override
   public final String getCallName()
   {
      return CALLNAME;
   }


   private final Attributes m_attributes;


   public UploadStudyCall(Attributes attributes) {
      super();
      m_attributes = attributes;
   }


   @Override
   public Boolean run(RMIContext context) throws Exception
   {
      String hub = m_attributes.getTargetHUB();
      // A non-null server name toward the hub makes the call throw a redirect to that server. Only
      // when getServerNameTowards returns null does doUploadStudy run here with the same
      // attributes.
      String serverName = DOTCOMHELPER.getServerNameTowards(hub);
      if (serverName != null) {
         throw new RedirectCallException(serverName);
      }
      return RmiSubstituteStub.getPhonebook().doUploadStudy(context, m_attributes);
   }


   /**
    * The call keeps a reference to this object, and its package-private fields stay settable, so
    * changes made after the call is built are seen when it runs.
    */
   public static class Attributes implements Serializable
   {
      private static final long serialVersionUID = 1L;

      String m_origDevice;
      String m_targetHUB;
      String m_filename;
      String[] m_studyUIDs;

      public String getOrigDevice()
      {
         return m_origDevice;
      }
      public void setOrigDevice(String origDevice)
      {
         this.m_origDevice = origDevice;
      }
      public String getTargetHUB()
      {
         return m_targetHUB;
      }
      public void setTargetHUB(String targetHUB)
      {
         this.m_targetHUB = targetHUB;
      }
      public String getFilename()
      {
         return m_filename;
      }
      public void setFilename(String filename)
      {
         this.m_filename = filename;
      }
      public String[] getStudyUIDs()
      {
         return m_studyUIDs;
      }
      /**
       * The array is stored as given, so later changes to the caller's array show up in
       * getStudyUIDs.
       */
      public void setStudyUIDs(String[] studies)
      {
         this.m_studyUIDs = studies;
      }
      public Attributes(String origDevice, String targetHUB, String filename, String[] studyUIDs)
      {
         this.m_origDevice = origDevice;
         this.m_targetHUB = targetHUB;
         this.m_filename = filename;
         this.m_studyUIDs = studyUIDs;
      }
   }

}
