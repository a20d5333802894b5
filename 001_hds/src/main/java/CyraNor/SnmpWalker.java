/*
 * Runs a walk over an OID subtree by calling requestNext over and over on the inherited session,
 * and passes session events on to a listener. walk seeds the shared var bind list with the subtree
 * root or the stored start OID. It loops while the first returned OID stays inside the subtree,
 * then leaves only the collected bindings in that list. WalkInsideRange and WalkStartOid are read
 * or written through getProperty. Each event callback either queues the event for the owning
 * thread or calls the listener directly.
 */
package CyraNor;

import java.util.Vector;

public class SnmpWalker
extends SnmpSession
{
   /**
    * When false, walk still steps through the subtree but returns an empty var bind list, unless a
    * start OID carried earlier bindings over.
    */
   private boolean collectResults = true;
   /**
    * Zero or negative means no row limit; a positive value caps how many requestNext calls one
    * walk makes.
    */
   private int maxRows = 0;
   /**
    * When true, a response whose OID does not sort after the previous one ends the walk with error
    * 333.
    */
   private boolean walkInsideRange = true;
   /**
    * A non-empty value makes walk resume from this OID, keeping the bindings already in the list.
    */
   private String startOid = "";
   /**
    * Stays null when the constructor argument is not an SnmpListener, so direct event delivery is
    * skipped.
    */
   private SnmpListener listener;

   public SnmpWalker(Object listener, Object session)
   {
      super(listener, session);
      if (listener instanceof SnmpListener) {
         this.listener = ((SnmpListener) listener);
      }
      this.componentType = 1;
   }

   @Override
   protected String getProperty(SnmpParams param)
   throws SnmpException
   {
      // A query returns the current value as text; otherwise the value is stored and an empty
      // string is returned. Every other name goes to the superclass.
      if (param.isNamed("WalkInsideRange")) {
         if (param.isQuery()) {
            return walkInsideRange + "";
         }
         walkInsideRange = param.getBooleanValue();
      }
      else if (param.isNamed("WalkStartOid")) {
         if (param.isQuery()) {
            return startOid;
         }
         startOid = param.getStringValue();
      }
      else {
         return super.getProperty(param);
      }
      return "";
   }

   @Override
   public void setCommunity(String community)
   {
      // All four credential setters call invalidateSession before passing the new value on.
      this.invalidateSession();
      super.setCommunity(community);
   }

   @Override
   public void setUser(String user)
   {
      this.invalidateSession();
      super.setUser(user);
   }

   @Override
   public void setAuthProtocol(int auth)
   {
      this.invalidateSession();
      super.setAuthProtocol(auth);
   }

   @Override
   public void setPrivProtocol(int priv)
   {
      this.invalidateSession();
      super.setPrivProtocol(priv);
   }

   // The packed value is kept relative to SnmpUtil.now(); the high word is its upper 32 bits.
   public int getHighWord()
   {
      // A stored zero reads as zero for both words, whatever SnmpUtil.now() returns.
      if (packedWords == 0L) {
         return 0;
      }
      return (int) ((packedWords + SnmpUtil.now()) >> 32);
   }

   public void setHighWord(int hw)
   {
      // Writing zero while nothing is stored returns early, so the stored value stays zero.
      if ((packedWords == 0L) && (hw == 0)) {
         return;
      }
      // Rebuilds the full value, keeps its low 32 bits, puts hw above them and subtracts now()
      // again. Example: a full value of 0x0000000500000007 with hw 2 becomes 0x0000000200000007.
      packedWords = (((long)hw) << 32L) + (
               (packedWords + SnmpUtil.now()) & 0xFFFFFFFFL) - 
               SnmpUtil.now();
   }

   // The low word is the lower 32 bits of the packed value.
   public int getLowWord()
   {
      if (packedWords == 0L) {
         return 0;
      }
      return (int) ((packedWords + SnmpUtil.now()) & 0xFFFFFFFF);
   }

   public void setLowWord(int lw)
   {
      if ((packedWords == 0L) && (lw == 0)) {
         return;
      }
      // Keeps the upper 32 bits of the full value, puts lw below them, then stores the result
      // relative to now() again.
      packedWords = ((packedWords + SnmpUtil.now()) & 0xFFFFFFFF00000000L) + (
               lw & 0xFFFFFFFFL) - 
               SnmpUtil.now();
   }

   public int getMaxRows()
   {
      return maxRows;
   }

   public void setMaxRows(int maxRows)
   {
      this.maxRows = maxRows;
   }

   public boolean isCollectResults()
   {
      return collectResults;
   }

   public void setCollectResults(boolean collectResults)
   {
      this.collectResults = collectResults;
   }

   // Walks the subtree below oid; the collected var binds are left in the var bind list.
   public void walk(String oid)
   throws SnmpException
   {
      // A zero timeout is rejected before the var bind list is touched.
      if (getTimeout() == 0) {
         throw new SnmpException(312, "Timeout must be positive for the requested operation.");
      }

      int rows = 0;
      Vector results = new Vector();

      // When resuming from a start OID, the bindings from the earlier walk are kept as the head of
      // the result.
      if (startOid.length() > 0) {
         results.addAll(getVarBinds());
      }

      // Marks the request state as walking before the first request is sent.
      this.requestState.setWalking(true);
      getVarBinds().clear();
      if (startOid.length() > 0) {
         getVarBinds().add(new VarBind(startOid));
      }
      else {
         getVarBinds().add(new VarBind(oid));
      }

      try
      {
         // Continues while the first binding is the root itself or lies below it. The check "oid +
         // ." keeps 1.3.61 out of a walk of 1.3.6.
         while ((((VarBind)getVarBinds().get(0)).getOid().equals(oid)) || 
                  (((VarBind)getVarBinds().get(0)).getOid().startsWith(oid + ".")))
         {
            if ((maxRows <= 0) || (maxRows > rows)) {
               rows++;
               // Saved so the next response can be compared against it for ordering.
               String lastOid = ((VarBind)getVarBinds().get(0)).getOid();

               requestNext();

               // An empty response list ends the walk normally.
               if (getVarBinds().size() == 0) {
                  break;
               }

               String nextOid = ((VarBind)getVarBinds().get(0)).getOid();

               // Example: after 1.3.6.1.5 a reply of 1.3.6.1.4 compares as -1, so the walk reports
               // 333 and stops.
               if ((walkInsideRange) && (compareOids(nextOid, lastOid) <= 0)) {
                  onError(333, "Returned OID was out of range.");
                  break;
               }

               if (getErrorStatus() > 0) {
                  break;
               }
               // Type 130 is the endOfMibView type in VarBind.getTypeName, so the walk stops
               // without collecting it.
               if (((VarBind)getVarBinds().get(0)).getType() == 130) {
                  break;
               }
               // Only OIDs strictly below the root are collected, so a binding equal to the root
               // is never added.
               if ((collectResults) && 
                        (((VarBind)getVarBinds().get(0)).getOid().startsWith(oid + ".")))
               {
                  try {
                     results.add(((VarBind)getVarBinds().get(0)).clone());
                  }
                  catch (Exception e)
                  {
                     // If cloning fails, the response binding itself is stored instead of a copy.
                     results.add(getVarBinds().get(0));
                  }
               }
            }
            else
            {
               break;
            }
         }
      }
      finally
      {
         // Runs even when requestNext throws, so the list always ends up holding only the
         // collected results.
         getVarBinds().clear();

         getVarBinds().addAll(results);
      }
   }

   @Override
   public void onPacketTrace(byte[] query, int size, String address, int port)
   {
      // With a positive timeout and an owner thread set, a callback arriving on another thread is
      // queued and the queue is signalled. Otherwise the listener is called on the current thread.
      // Every handler below follows this same rule.
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addPacketTrace(query, size, address, port);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.firePacketTrace(query, size, address, port);
      }
   }

   @Override
   public void onReport(int version, int type, String context, String str, int device, String localEngineId, int reportWhat, int isAuth, int isPriv, String usmUser)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addReport(version, type, context, str, device, localEngineId, reportWhat, isAuth, isPriv, usmUser);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireReport(version, type, context, str, device, localEngineId, reportWhat, isAuth, isPriv, usmUser);
      }
   }

   @Override
   public void onDiscoveryResponse(byte[] str, int context, int isAuth, String isPriv, int usmUser, String str2, int reportWhat)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addDiscoveryResponse(str, context, isAuth, isPriv, usmUser, str2, reportWhat);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireDiscoveryResponse(str, context, isAuth, isPriv, usmUser, str2, reportWhat);
      }
   }

   @Override
   public void onEngineDiscoveryResponse(byte[] str, int context, int isAuth, String isPriv, int usmUser, String str2, int reportWhat)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addEngineDiscoveryResponse(str, context, isAuth, isPriv, usmUser, str2, reportWhat);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireDiscoveryResponse(str, context, isAuth, isPriv, usmUser, str2, reportWhat);
      }
   }

   @Override
   public void onError(int index, String str)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addError(index, str);
         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireError(index, str);
      }
   }

   @Override
   public void onBadPacket(byte[] str, String isPriv, int usmUser, int str2, String reportWhat, boolean[] isAuth)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addBadPacket(str, isPriv, usmUser, str2, reportWhat, isAuth);
         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireBadPacket(str, isPriv, usmUser, str2, reportWhat, isAuth);
      }
   }

   @Override
   public void onInformRequest(int version, int type, String context, String str, int device, String localEngineId, int reportWhat, int[] requestId, int[] bufSize, String str2, boolean[] isAuth)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addInformRequest(version, type, context, str, device, localEngineId, reportWhat, requestId, bufSize, str2, isAuth);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireInformRequest(version, type, context, str, device, localEngineId, reportWhat, requestId, bufSize, str2, isAuth);
      }
   }

   @Override
   public void onResponse(int version, int type, String context, String str, int device, String localEngineId, int reportWhat, int requestId, int bufSize, String str2)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addResponse(version, type, context, str, device, localEngineId, reportWhat, requestId, bufSize, str2);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireResponse(version, type, context, str, device, localEngineId, reportWhat, requestId, bufSize, str2);
      }
   }

   @Override
   public void onTrap(int version, int type, String context, String str, int device, String localEngineId, long reportWhat, String requestId, String timeout, int isPriv)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addTrap(version, type, context, str, device, localEngineId, reportWhat, requestId, timeout, isPriv);

         signalEventQueue();
      }
      else if (listener != null) {
         // requestId is queued in the other branch but is not passed to fireTrap.
         listener.fireTrap(version, type, context, str, device, localEngineId, reportWhat, timeout, isPriv);
      }
   }

   @Override
   public void onEngineDiscoveryRequest(byte[] dataOut, int localEngineId, int reportWhat, String requestId, int timeout, String isPriv, int usmUser, boolean[] linkedChains)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addEngineDiscoveryRequest(dataOut, localEngineId, reportWhat, requestId, timeout, isPriv, usmUser, linkedChains);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireDiscoveryRequest(dataOut, localEngineId, reportWhat, requestId, timeout, isPriv, usmUser, linkedChains);
      }
   }

   @Override
   public void onDiscoveryRequest(byte[] dataOut, int localEngineId, int reportWhat, String requestId, int timeout, String isPriv, int usmUser, boolean[] linkedChains)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addDiscoveryRequest(dataOut, localEngineId, reportWhat, requestId, timeout, isPriv, usmUser, linkedChains);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireDiscoveryRequest(dataOut, localEngineId, reportWhat, requestId, timeout, isPriv, usmUser, linkedChains);
      }
   }

   @Override
   public void onHashPassword(String localEngineId, int version, String[] engineId)
   {
      if ((getTimeout() > 0) && (ownerThread != null) && (ThreadContext.current() != ownerThread))
      {
         eventQueue.addHashPassword(localEngineId, version, engineId);

         signalEventQueue();
      }
      else if (listener != null) {
         listener.fireHashPassword(localEngineId, version, engineId);
      }
   }

   // Compares two dotted OIDs numerically, component by component.
   private static int compareOids(String a, String b)
   {
      // A null OID sorts before any non-null one, and two nulls are equal.
      if ((a == null) && (b == null)) {
         return 0;
      }
      if ((a != null) && (b == null)) {
         return 1;
      }
      if ((a == null) && (b != null)) {
         return -1;
      }

      int n = 0; int m = 0;
      StringBuffer tmpA = new StringBuffer();
      StringBuffer tmpB = new StringBuffer();
      // Each pass cuts the next dot-separated component from both strings and compares them as
      // integers, so 1.3.10 sorts after 1.3.9.
      while ((n < a.length()) && (m < b.length())) {
         while (n < a.length()) {
            if (a.charAt(n) == '.') {
               n++;
               break;
            }
            tmpA.append(a.charAt(n));
            n++;
         }

         while (m < b.length()) {
            if (b.charAt(m) == '.') {
               m++;
               break;
            }
            tmpB.append(b.charAt(m));
            m++;
         }

         int aInt = 0;
         int bInt = 0;
         try {
            // If a component fails to parse, its value stays 0; when a fails, b is not parsed
            // either and both count as 0.
            aInt = Integer.parseInt(tmpA.toString().trim());
            bInt = Integer.parseInt(tmpB.toString().trim());
         }
         catch (Exception e)
         {
         }
         if (aInt > bInt)
            return 1;
         if (aInt < bInt) {
            return -1;
         }
         // Buffers are emptied so the next pass reads only the next component.
         tmpA.setLength(0);
         tmpB.setLength(0);
      }

      if (a.length() > b.length())
         return 1;
      if (a.length() < b.length()) {
         return -1;
      }
      return 0;
   }
}
