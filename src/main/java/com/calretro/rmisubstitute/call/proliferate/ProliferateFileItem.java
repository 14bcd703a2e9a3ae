/*
 * Carries a file's bytes, read when the item is built, from one device to the same place on each
 * peer. The constructor records which of USERS_DATA or CD_VAR holds the file and the path relative
 * to it, and runLocal rebuilds the path from the receiving device's own setting of that root. A
 * file missing at construction travels as null content and is deleted on the peer.
 * prepareForSending refuses every peer with -1 when the file lay under neither root.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Set;

/**
 * Sends a file under USERS_DATA or CD_VAR, or its removal, to every peer; the path travels
 * relative to that folder.
 */
public class ProliferateFileItem extends ProliferateItem
{
   public static final String CALLNAME = "Proliferate.FileItem";
   private static final long serialVersionUID = 1L;
   public static final String ROOT = "ROOT";
   public static final String PATH = "PATH";

   private byte[] m_content;


   public ProliferateFileItem(String filename) {
      File file = new File(filename).getAbsoluteFile();
      // When both roots contain the file, CD_VAR, checked last, overwrites ROOT and PATH.
      for (String root : new String[] {"USERS_DATA", "CD_VAR"}) {
         String dir = IMEnvBase.getEnv(root);
         if (dir != null && file.toPath().startsWith(new File(dir).getAbsoluteFile().toPath())) {
            m_params.setProperty(ROOT, root);
            m_params.setProperty(PATH, new File(dir).getAbsoluteFile().toPath().relativize(file.toPath()).toString());
         }
      }
      try {
         // A read failure is logged and leaves m_content null, which runLocal treats as a removal.
         m_content = file.exists() ? Files.readAllBytes(file.toPath()) : null;
      }
      catch (IOException ex) {
         HELPER.defaultCatch(ex);
      }
   }


   @Override
   public Set<RmiPeerType> getDevTypesToCall() {
      return EnumSet.allOf(RmiPeerType.class);
   }


   @Override
   public int prepareForSending(RMIContext ctx, String destdeviceid) {
      return m_params.getProperty(PATH) == null ? -1 : 0;
   }


   @Override
   public int runLocal(RMIContext ctx) {
      File file = new File(IMEnvBase.getEnv(m_params.getProperty(ROOT)), m_params.getProperty(PATH));
      try {
         if (m_content == null) {
            Files.deleteIfExists(file.toPath());
         }
         else {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), m_content);
         }
         return 0;
      }
      catch (IOException ex) {
         HELPER.defaultCatch(ex);
         return -1;
      }
   }


   @Override
   public String getCallName() {
      return CALLNAME;
   }


   @Override
   public String getDuplicateID() {
      // Two items for the same file under the same root share this ID, whatever content they
      // carry.
      return m_params.getProperty(ROOT) + ":" + m_params.getProperty(PATH);
   }
}
