/*
 * Routes calls between devices. call runs an AbstractSimpleCall directly when the destination is
 * this device and otherwise posts it with send, following each RedirectCallException to the device
 * it names. proliferate offers a ProliferateItem to every other device of a matching type. send
 * writes the stub's context and then the call to the peer's /rmi servlet and reads back one
 * object, rethrowing it when it is an exception. getPhonebook lazily creates one shared
 * LocalPhonebook.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends calls to the devices of dotcom.cfg, on behalf of the user of its context. */
public class RmiSubstituteStub
{
   /** The answer of a device's /rmi servlet that can't load the call's class. */
   public static final int SC_MISSING_CALL = HttpURLConnection.HTTP_NOT_IMPLEMENTED;

   /**
    * Created on first use by getPhonebook; the synchronized getter makes concurrent first callers
    * share one instance.
    */
   private static Phonebook s_phonebook;

   private final RMIContext m_ctx;


   public RmiSubstituteStub(RMIContext ctx) {
      m_ctx = ctx;
   }


   public static synchronized Phonebook getPhonebook() {
      if (s_phonebook == null) {
         s_phonebook = new LocalPhonebook();
      }
      return s_phonebook;
   }


   /**
    * Runs the call on dest: here when dest is this device, else through dest's /rmi servlet. A
    * RedirectCallException sends it on to the device that it names.
    */
   public <T extends Serializable> T call(String dest, AbstractSimpleCall<T> call) throws Exception {
      // Each RedirectCallException replaces dest and the whole attempt starts again, locally or
      // remotely as the new dest requires.
      while (true) {
         try {
            if (dest.equals(DotcomToolbox.getSelfDeviceID())) {
               return call.run(m_ctx);
            }
            return send(dest, call);
         }
         catch (RedirectCallException rce) {
            dest = rce.getDevice();
         }
      }
   }


   /** Sends the item to each peer of its types that prepareForSending lets it go to. */
   public void proliferate(ProliferateItem item) {
      String self = DotcomToolbox.getSelfDeviceID();
      for (String dest : DotcomToolbox.getDeviceIDs()) {
         // Skips this device and every peer whose DotcomToolbox type is not among the item's
         // types.
         if (dest.equals(self) || !item.getDevTypesToCall().contains(DotcomToolbox.getDeviceType(dest))) {
            continue;
         }
         try {
            // A nonzero preparation code skips only this peer; the loop goes on with the rest.
            int prepared = item.prepareForSending(m_ctx, dest);
            if (prepared != 0) {
               Helper.ERRORLOG(item.getCallName() + " not sent to " + dest + ": prepareForSending gave " + prepared);
               continue;
            }
            Integer result = send(dest, item);
            // A null or nonzero answer is only logged, and exceptions are caught per peer, so one
            // failing peer does not stop delivery to the others.
            if (result == null || result != 0) {
               Helper.ERRORLOG(item.getCallName() + " failed on " + dest + ": " + result);
            }
         }
         catch (Exception ex) {
            Helper.defaultCatch(ex);
         }
      }
   }


   @SuppressWarnings("unchecked")
   private <T extends Serializable> T send(String dest, RmiSubstituteCall<T> call) throws Exception {
      HttpURLConnection con = (HttpURLConnection) new URL(DotcomToolbox.getDeviceURL(dest) + "/rmi").openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
      try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
         out.writeObject(m_ctx);
         out.writeObject(call);
      }
      // A peer that can't load the call's class answers 501. An older peer (lower main version)
      // gets callDowngraded, and one at the same or a newer version gets handleMissingCall. Only
      // simple calls have these fallbacks; a ProliferateItem falls through to the HTTP error
      // below.
      if (con.getResponseCode() == SC_MISSING_CALL && call instanceof AbstractSimpleCall) {
         AbstractSimpleCall<T> simple = (AbstractSimpleCall<T>) call;
         if (DotcomToolbox.getMainVersion(dest) < DotcomToolbox.getMainVersionSelf()) {
            return simple.callDowngraded(m_ctx, dest);
         }
         return simple.handleMissingCall(m_ctx, dest);
      }
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
         throw new LocalException(call.getCallName() + " to " + dest + ": HTTP " + con.getResponseCode());
      }
      Object answer;
      try (InputStream in = con.getInputStream(); ObjectInputStream oin = new ObjectInputStream(in)) {
         answer = oin.readObject();
      }
      // The servlet serializes a call's exception as its answer, so it is rethrown here as if the
      // call had failed locally.
      if (answer instanceof Exception) {
         throw (Exception) answer;
      }
      return (T) answer;
   }
}
