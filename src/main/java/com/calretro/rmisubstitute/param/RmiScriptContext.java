package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** The context of the script that asked for a call. */
public class RmiScriptContext implements Serializable
{
   private static final long serialVersionUID = 1L;
}
