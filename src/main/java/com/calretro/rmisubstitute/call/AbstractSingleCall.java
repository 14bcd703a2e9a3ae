package com.calretro.rmisubstitute.call;

import java.io.Serializable;

/** A call about one study; it runs only for a user who sent it. */
public abstract class AbstractSingleCall<T extends Serializable> extends AbstractSimpleCall<T>
{
   private static final long serialVersionUID = 1L;


   @Override
   public boolean sessionless() {
      return false;
   }
}
