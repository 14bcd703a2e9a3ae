package com.calretro.rmisubstitute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The types of device in dotcom.cfg. */
public enum RmiPeerType
{
   SERVER, WORKSTATION, HUB;

   /** The types that count as PCB. */
   public static final Set<RmiPeerType> PCB = Collections.unmodifiableSet(EnumSet.of(SERVER, WORKSTATION));
}
