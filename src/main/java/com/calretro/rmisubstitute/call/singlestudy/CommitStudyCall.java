/*
 * Defines a sessionless call that commits changes to one study by handing a CommitRequest to the
 * phonebook and returning its CommitResult. CommitRequest bundles the study, an optional series
 * and shortcut, the shortcut and edit modes and a lock-check flag. It also holds mutable commit
 * options: log properties, new field values, a lock id, an unlock flag, create-if-missing and a
 * status. CommitResult carries one outcome: result properties, an error text or an exception.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

public class CommitStudyCall extends AbstractSingleCall<CommitStudyCall.CommitResult>
{
   private static final long     serialVersionUID = 1L;
   public static final String    CALLNAME         = "Single.CommitStudyCall";

   private final CommitRequest m_commitreq;


   @Override
   public final String getCallName()
   {
      return CALLNAME;
   }


   public CommitStudyCall(CommitRequest commitreq) {
      super();
      m_commitreq = commitreq;
   }


   @Override
   public CommitResult run(RMIContext context) throws Exception {
      // No owner lookup or redirect is done before the phonebook is called, so the commit always
      // runs on the device that receives the call.
      return RmiSubstituteStub.getPhonebook().commitStudy(context, m_commitreq);
   }

   @Override
   public boolean sessionless() {
      return true;
   }


   /**
    * Each constructor sets one field and leaves the other two null, so the outcome is identified
    * by which field is non-null, given a non-null argument.
    */
   public static class CommitResult implements Serializable {
      private static final long serialVersionUID = 1L;
      public final Properties m_resultPrp;
      public final String m_error;
      public final RMIException m_rmiException;
      
      public CommitResult(Properties resultPrp) {
         m_resultPrp = resultPrp;
         m_error = null;
         m_rmiException = null;
      }

      public CommitResult(String error) {
         m_resultPrp = null;
         m_error = error;
         m_rmiException = null;
      }
      public CommitResult(RMIException exception) {
         m_resultPrp = null;
         m_error = null;
         m_rmiException = exception;
      }
   }

   public enum EditMode {
      DEFAULT, SOFT, HARD
   }

   public enum ShortcutMode {
      /**
       * The second argument marks whether the mode edits a shortcut; only SHORTCUT and
       * SHORTCUT_DETACH pass true.
       */
      NONE("NONE", false),
      STUDY("STUDY", false),
      SHORTCUT("SHORTCUT", true),
      SHORTCUT_DETACH("SHORTCUT_DETACH", true);

      String m_value;
      boolean m_isShortcut;

      ShortcutMode(String value, boolean isShortcut) {
         m_value = value;
         m_isShortcut = isShortcut;
      }

      public boolean isEditShortcut() {
         return m_isShortcut;
      }

      public String getValue() {
         return m_value;
      }

      /**
       * Returns the constant whose string value equals the argument exactly, and falls back to
       * NONE for unknown text or null. For example, toEnum("shortcut") gives NONE because the case
       * differs.
       */
      static public ShortcutMode toEnum(String value) {
         for( ShortcutMode e : ShortcutMode.values() )
            if( e.m_value.equals(value) )
               return e;
         return NONE; // default
      }
   }

   public static class CommitRequest implements Serializable {
      private static final long serialVersionUID = 1L;

      public final String m_study;
      public final String m_series;
      public final String m_shortcut;
      public final ShortcutMode m_shortcutEditMode;
      public final EditMode m_editMode;
      public final boolean m_checkLock;

      /**
       * The fields below are mutable and are set through setters after construction, unlike the
       * final fields above.
       */
      private Properties logPrp;

      private HashMap<String, String> newValues;

      /**
       * Lock ID
      */
      private String lockId;

      /**
       * Unlock the study
       */
      private boolean unlock;

      /**
       * Create Study if it does not already exists
       */
      private boolean mkStudy;

      private int status;


      /**
       * This constructor leaves logPrp, newValues and lockId null, unlock and mkStudy false, and
       * status 0 through Java defaults.
       */
      public CommitRequest(String study,
                           String series,
                           String shortcut,
                           ShortcutMode shortcutEditMode,
                           EditMode editMode,
                           boolean checkLock) {
         this.m_study = study;
         this.m_series = series;
         this.m_shortcut = shortcut;
         this.m_shortcutEditMode = shortcutEditMode;
         this.m_editMode = editMode;
         this.m_checkLock = checkLock;
      }

      /**
       * Builds a plain study commit with no series, no shortcut, ShortcutMode.NONE and no lock
       * check, then sets the optional fields explicitly.
       */
      public CommitRequest(
            String study,
            EditMode editMode,
            Properties logPrp,
            HashMap<String, String> newValues) {
         this(study, null, null, ShortcutMode.NONE, editMode, false);
         this.setLogPrp(logPrp);
         this.setNewValues(newValues);
         this.setLockId(null);
         this.setUnlock(false);
         this.setMkStudy(false);
         this.setStatus(0);
      }


      /**
       * Unlike setMkStudy(boolean), this overload always turns creation on and also records the
       * status. For example, setMkStudy(3) gives isMkStudy() true and getStatus() 3.
       */
      public void setMkStudy(int status) {
         this.mkStudy = true;
         this.setStatus(status);
      }

      
      public boolean isMkStudy() {
         return mkStudy;
      }

      public void setMkStudy(boolean mkStudy) {
         this.mkStudy = mkStudy;
      }


      public Properties getLogPrp() {
         return logPrp;
      }
      public void setLogPrp(Properties logPrp) {
         this.logPrp = logPrp;
      }
      public HashMap<String, String> getNewValues() {
         return newValues;
      }
      public void setNewValues(HashMap<String, String> newValues) {
         this.newValues = newValues;
      }
      public int getStatus() {
         return status;
      }
      public void setStatus(int status) {
         this.status = status;
      }
      public String getLockId() {
         return lockId;
      }
      public void setLockId(String lockId) {
         this.lockId = lockId;
      }
      public boolean isUnlock() {
         return unlock;
      }
      public void setUnlock(boolean unlock) {
         this.unlock = unlock;
      }

   }

}
