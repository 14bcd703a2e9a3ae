package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;

import java.util.Properties;
import java.util.Set;

/**
 * An item that RmiSubstituteStub.proliferate sends to every peer of the types it names: prepared
 * here for each peer, then run there by runLocal.
 */
public abstract class ProliferateItem extends RmiSubstituteCall<Integer>
{
   private static final long serialVersionUID = 1L;

   protected final Properties m_params = new Properties();


   public abstract Set<RmiPeerType> getDevTypesToCall();


   /** @return 0 when the item may be sent to destdeviceid, an error code otherwise */
   public abstract int prepareForSending(RMIContext ctx, String destdeviceid);


   /** Runs on the receiving device. @return 0 on success, an error code otherwise */
   public abstract int runLocal(RMIContext ctx);


   /** Items with the same non-null ID carry the same thing. */
   public abstract String getDuplicateID();
}
