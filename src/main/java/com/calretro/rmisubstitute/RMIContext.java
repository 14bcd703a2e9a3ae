package com.calretro.rmisubstitute;

import java.io.Serializable;

/** What travels with a call besides the call: the user who sent it (null when no user did). */
public class RMIContext implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String m_user;


   public RMIContext(String user) {
      m_user = user;
   }


   public String getUser() {
      return m_user;
   }
}
