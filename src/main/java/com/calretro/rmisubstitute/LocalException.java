/*
 * A checked exception carrying only a message, thrown when a call can't proceed.
 */
package com.calretro.rmisubstitute;

public class LocalException extends Exception
{
   private static final long serialVersionUID = 1L;


   public LocalException(String message) {
      super(message);
   }
}
