/*
 * Reads an RMIContext and then a call object from the POST body, checks that a call that isn't
 * sessionless comes with a user, runs it, and writes back exactly one serialized object: the
 * call's result, or the exception it threw. ProliferateItem calls run through runLocal, and every
 * other call is cast to AbstractSimpleCall and run. When the call's class can't be loaded, the
 * servlet answers SC_MISSING_CALL instead, which RmiSubstituteStub.send turns into a fallback.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** /rmi: runs the call that another device sends and answers its result, or its exception, serialized. */
public class RmiServlet extends HttpServlet
{
   private static final long serialVersionUID = 1L;


   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      RMIContext ctx;
      RmiSubstituteCall<?> call;
      // The two reads must stay in the order RmiSubstituteStub.send writes them: context first,
      // then call.
      try (ObjectInputStream in = new ObjectInputStream(req.getInputStream())) {
         ctx = (RMIContext) in.readObject();
         call = (RmiSubstituteCall<?>) in.readObject();
      }
      catch (ClassNotFoundException e) {
         resp.sendError(RmiSubstituteStub.SC_MISSING_CALL, "unknown call class " + e.getMessage());
         return;
      }
      Object result;
      try {
         if (!call.sessionless() && ctx.getUser() == null) {
            throw new LocalException(call.getCallName() + " needs the user who sends it");
         }
         result = call instanceof ProliferateItem ? (Object) ((ProliferateItem) call).runLocal(ctx)
                                                  : ((AbstractSimpleCall<?>) call).run(ctx);
      }
      catch (Exception e) {
         // The exception itself becomes the answer, so send can rethrow it on the calling device.
         result = e;
      }
      resp.setContentType("application/x-java-serialized-object");
      try (ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream())) {
         out.writeObject(result);
      }
   }
}
