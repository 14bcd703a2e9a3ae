package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall;
import com.calretro.rmisubstitute.call.singlestudy.UploadStudyCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

/** The device's core server, which runs the calls on this device's data. */
public interface Phonebook
{
   String describeStudy(RMIContext ctx, String study, String clientIp, String studyKey) throws Exception;

   CommitStudyCall.CommitResult commitStudy(RMIContext ctx, CommitStudyCall.CommitRequest request) throws Exception;

   boolean forward2Parent(RMIContext ctx, String study, RmiScriptContext scriptContext) throws Exception;

   Boolean doQCMerge(RMIContext ctx, QCMergeCall.Attributes attributes) throws Exception;

   Boolean doUploadStudy(RMIContext ctx, UploadStudyCall.Attributes attributes) throws Exception;

   /** @return the export file of the user's folder, null when there is none to export */
   String exportUser(String user) throws Exception;

   /** @return 0 on success */
   int createAndUploadUserFiles(String destDeviceID, String user, boolean isNew) throws Exception;

   /** @return 0 on success; a null file is nothing to import */
   int importUsersMethod(String exportedFile, String device) throws Exception;
}
