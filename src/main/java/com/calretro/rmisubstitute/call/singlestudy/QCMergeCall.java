/*
 * Runs a QC merge for one study through the phonebook and returns its Boolean outcome, redirecting
 * first when a device toward the study owner is reported. Attributes carries the study, the merge
 * changes, an order and a list of fields. RMIQCMergeChanges maps item names to field data, and
 * each entry is a value tagged with a FieldSource.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QCMergeCall extends AbstractSingleCall<Boolean>
{
   private static final long serialVersionUID = 1L;

   public static final String CALLNAME = "Single.QCMergeCall";


   @Override
   public final String getCallName()
   {
      return CALLNAME;
   }


   private final Attributes m_attributes;

   public QCMergeCall(Attributes attributes) {
      super();
      m_attributes = attributes;
   }


   @Override
   public Boolean run(RMIContext context) throws Exception
   {
      // The study taken from the attributes drives the owner lookup, and a non-null device aborts
      // with a redirect before any merge is done.
      String study = m_attributes.getStudy();
      String dev = DOTCOMHELPER.getDeviceTowardOwner(study);
      if (dev != null) {
         throw new RedirectCallException(dev);
      }
      return RmiSubstituteStub.getPhonebook().doQCMerge(context, m_attributes);
   }


   /**
    * The fields are package-private and can be changed through setters. The call holds this object
    * itself, so changes made after the call is built are seen when it runs.
    */
   public static class Attributes implements Serializable
   {
      private static final long serialVersionUID = 1L;
      String m_study;
      RMIQCMergeChanges m_changes;
      String m_order;
      String[] m_fields;
      public String getOrder()
      {
         return m_order;
      }
      public void setOrder(String order)
      {
         m_order = order;
      }
      public String[] getFields()
      {
         return m_fields;
      }
      public void setFields(String[] fields)
      {
         m_fields = fields;
      }
      public RMIQCMergeChanges getChanges()
      {
         return m_changes;
      }
      public void setChanges(RMIQCMergeChanges changes)
      {
         m_changes = changes;
      }
      public String getStudy()
      {
         return m_study;
      }
      public void setStudy(String study)
      {
         this.m_study = study;
      }

      public Attributes(String study, RMIQCMergeChanges changes, String order, String[] fields)
      {
         this.m_study = study;
         m_changes = changes;
         this.m_order = order;
         this.m_fields = fields;
      }
   }

   public static class RMIQCMergeChanges implements Serializable
   {
      /**
       * Keyed by item name; adding a second value under the same name replaces the first, because
       * HashMap.put overwrites.
       */
      Map<String, RMIQCFieldData> data = new HashMap<String, RMIQCFieldData>();

      public void addValue(String itemName, RMIQCFieldData fieldData)
      {
         data.put(itemName, fieldData);
      }

      /**
       * Returns the map itself, not a copy, so changes made through it change these merge changes.
       */
      public Map<String, RMIQCFieldData> getData()
      {
         return data;
      }

      public static enum FieldSource
      {
         STUDY, NEW, ORDER, OTHER
      }

      public static class RMIQCFieldData implements Serializable
      {
         private FieldSource source;
         private String value;

         /**
          * The no-arg constructor leaves source and value null until the setters are called.
          */
         public RMIQCFieldData()
         {
         }


         public RMIQCFieldData(String value, FieldSource source)
         {
            this.source = source;
            this.value = value;
         }

         public FieldSource getSource()
         {
            return source;
         }

         public void setSource(FieldSource source)
         {
            this.source = source;
         }

         public String getValue()
         {
            return value;
         }

         public void setValue(String value)
         {
            this.value = value;
         }
      }
   }
}
