/*
 * Sends one user to PCB peer devices and chooses how to transfer the user from the main version of
 * this device and of the destination. Parameters travel in m_params: the constructor stores the
 * user id and the new-user flag, prepareForSending may add an exported file name and this device's
 * id, and runLocal passes those two to the phonebook import. The import values are set only once
 * prepareForSending has taken the branch from version 7 to a newer version; otherwise runLocal
 * reads nulls.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Set;

public class ProliferateUserItem extends ProliferateItem
{
   public static final String         CALLNAME           = "Proliferate.UserItem";
   private static final long          serialVersionUID   = 1L;
   private static final String        LOG_IDENTIFICATION = "ProliferateUser";
   public static final String ISNEW              = "ISNEW";
   public static final String USERID             = "USERID";
   public static final String DEVICE             = "DEVICE";
   public static final String EXPORTEDUSERFILE   = "EXPORTEDUSERFILE";



   /**
    * The no-arg constructor leaves USERID unset, so for such an item prepareForSending returns -1
    * on both version-7 branches.
    */
   public ProliferateUserItem () {
       
   }

   
   
   public ProliferateUserItem(String userid, boolean isnew) {
       super();
       m_params.setProperty(USERID, userid);
       // The flag is stored as the text true or false, and prepareForSending reads it back with an
       // exact match on true.
       m_params.setProperty(ISNEW, isnew ? "true" : "false");
   }
   
   
   @Override
   public Set<RmiPeerType> getDevTypesToCall ()
   {
      return RmiPeerType.PCB;
   }



   /** prepare for sending of the records to the destination.
    * @param destdeviceid device the records are sent to
    * @return 0 if success, error code otherwise
    */
   @Override
   public int prepareForSending(RMIContext ctx, String destdeviceid)
   {
      HELPER.DEBUG(LOG_IDENTIFICATION + " prepareForSending");
      // A failure while reading either version aborts with -1 before any branch is chosen.
      Integer myVersion = 0;
      try {
         myVersion = DOTCOMHELPER.getMainVersionSelf();
      }
      catch (Exception ex) {
         HELPER.defaultCatch(ex);
         return -1;
      }
      Integer destVersion = 0;
      try {
         destVersion = DOTCOMHELPER.getMainVersion(destdeviceid);
      }
      catch (Exception ex) {
         HELPER.defaultCatch(ex);
         return -1; 
      }
      
      HELPER.DEBUG(LOG_IDENTIFICATION + " prepareForSending my version:"+myVersion+", other version:"+destVersion);
      
      // Three cases: 7 to a higher version exports the user to a file for runLocal to import, 7 to
      // 7 uploads the user files straight to the peer, and any other pair sends nothing extra. For
      // example, this device at 7 and the peer at 8 takes this first branch.
      if (myVersion == 7 && destVersion > 7) {
         HELPER.DEBUG(LOG_IDENTIFICATION + " prepareForSending detected 7->8 conversion");
         String user = m_params.getProperty(USERID);
         if (user ==null) { 
            HELPER.ERRORLOG("prepareForSending user is null ");
            return -1;
         }
         try {
            String filename = RmiSubstituteStub.getPhonebook().exportUser(user);
            // Success needs a non-null file name, and the device id saved with it is passed to the
            // import by runLocal.
            if (filename != null) {
                m_params.setProperty(EXPORTEDUSERFILE, filename);
                m_params.setProperty(DEVICE, DOTCOMHELPER.getSelfDeviceID());
                return 0;
            }
            HELPER.ERRORLOG("exported file name is null!");
            return -1;
         }
         catch (Exception ex) {
            HELPER.defaultCatch(ex);
            return -1; 
         }
      }
      else if (myVersion == 7 && destVersion == 7) {
         HELPER.DEBUG(LOG_IDENTIFICATION + " prepareForSending detected 7->7");
         String user = m_params.getProperty(USERID);
         if (user ==null) { 
            HELPER.ERRORLOG("prepareForSending user is null ");
            return -1;
         }
         boolean isnew = "true".equals(m_params.getProperty(ISNEW));
         try {
            // The phonebook's return code becomes this method's result unchanged, so 0 still means
            // success.
            return RmiSubstituteStub.getPhonebook().createAndUploadUserFiles(destdeviceid, user, isnew);
         }
         catch (Exception ex) {
            HELPER.defaultCatch(ex);
            return -1; 
         }
      }
      else  {
         // Other pairs, such as 8 to 8 or 7 to 6, need no preparation and report success.
         return 0;
      }
   }



   @Override
   public int runLocal(RMIContext ctx)
   {
      HELPER.DEBUG(LOG_IDENTIFICATION + " runLocal");
      String exportedFile = m_params.getProperty(EXPORTEDUSERFILE);
      String device = m_params.getProperty(DEVICE);
      try {
         return RmiSubstituteStub.getPhonebook().importUsersMethod(exportedFile, device);
      }
      catch(Exception ex) {
         HELPER.defaultCatch(ex);
         return -1;
      }
   }



   @Override
   public String getCallName()
   {
      return CALLNAME;
   }



   @Override
   public String getDuplicateID()
   {
      return null;
   }
}
