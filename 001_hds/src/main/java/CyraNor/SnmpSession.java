/*
 * Runs SNMP GetNext requests through snmp4j and passes the session's events to abstract handlers.
 * requestNext builds a PDU from the OIDs in varBinds and sends it on the Snmp instance opened by
 * session(), then blocks in await. Meanwhile snmp4j's callback thread stores the answer in a
 * one-slot array and wakes the signal monitor. While waiting, the caller's thread drains
 * eventQueue, so queued events run on that thread, and the finally block drains once more before
 * clearing ownerThread. Setting either password closes the Snmp instance, so the next request
 * opens a new one; the other settings are read afresh on each request.
 */
package CyraNor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import telbeno.Smi;
import telbeno.TelbeNoException;

import org.snmp4j.CommunityTarget;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;


import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;


import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;


/**
 * An SNMP manager session over UDP, handed on to snmp4j: SNMPv2c with a community, or SNMPv3 once
 * a user is set (auth 0 none, 1 MD5, 2 SHA; priv 0 none, 1 DES, 2 AES-128, 3 3DES). Requests go
 * for the var bind list and the answer replaces it. While the calling thread (ownerThread) waits
 * for the answer, events raised on snmp4j's threads are queued and handed to it.
 */
public abstract class SnmpSession {
   protected int componentType = 0;
   protected long packedWords = 0L;
   /**
    * Set to the calling thread for the length of requestNext and cleared in its finally block;
    * volatile so other threads see the current value.
    */
   protected volatile Thread ownerThread = null;
   /**
    * Events posted from other threads wait here until drain runs them, which requestNext does
    * while waiting and once on exit.
    */
   protected final EventQueue eventQueue = new EventQueue();
   /**
    * Read by requestNext to decide whether an error status in the answer throws.
    */
   protected final RequestState requestState = new RequestState();

   /**
    * Holds VarBind objects. requestNext reads only their OIDs and then replaces the whole content
    * with the answer's bindings; getVarBinds returns this same Vector, so callers fill it before a
    * request.
    */
   private final Vector varBinds = new Vector();
   /**
    * The monitor on which await sleeps and signalEventQueue wakes it, shared by answers and queued
    * events.
    */
   private final Object signal = new Object();
   /**
    * Opened lazily by session() and dropped by invalidateSession, both synchronized on this
    * object.
    */
   private Snmp snmp = null;
   private String remoteHost = "";
   /**
    * The standard SNMP agent port.
    */
   private int remotePort = 161;
   /**
    * In seconds. It is used both as snmp4j's target timeout and for the local wait in await, which
    * adds 500 ms.
    */
   private int timeout = 60;
   private String community = "public";
   /**
    * A non-empty user switches requests to SNMPv3: ScopedPDU, UserTarget and version 3 in events.
    */
   private String user = "";
   private String authPassword = "";
   private String privPassword = "";
   /**
    * Mapped in target(); values outside the listed ones fall back to none.
    */
   private int authProtocol = 0;
   private int privProtocol = 0;
   /**
    * Pre-incremented before each send, so the first request carries id 1.
    */
   private int requestId = 0;
   /**
    * The status of the last answer; a timeout or a report leaves it unchanged, because those throw
    * before it is assigned.
    */
   private int errorStatus = 0;

   /** listener and session belong to the subclass, which keeps the listener it understands. */
   protected SnmpSession(Object listener, Object session) {
   }

   /** The walking flag of the current request: an error answer then ends the request quietly. */
   protected static class RequestState {
      /**
       * Volatile, so a flag set on one thread is seen by the thread running requestNext.
       */
      private volatile boolean walking = false;

      void setWalking(boolean walking) {
         this.walking = walking;
      }

      boolean isWalking() {
         return walking;
      }
   }

   /** Sets ("Name=Value") or queries ("Name") a setting of the component. */
   public String config(String setting) throws SnmpException {
      // Only the parsing happens here; whether the name is known is up to getProperty.
      return getProperty(new SnmpParams(setting));
   }

   protected String getProperty(SnmpParams param) throws SnmpException {
      // The fallback for names no subclass handles, reached for both setting and querying.
      throw new SnmpException(202, "Unknown configuration setting: " + param.getName());
   }

   public Vector getVarBinds() {
      return varBinds;
   }

   public int getErrorStatus() {
      return errorStatus;
   }

   /** Seconds to wait for each answer; 0 means no limit, which walks refuse. */
   public int getTimeout() {
      return timeout;
   }

   /**
    * Read again at each request, by target() and by await.
    */
   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   public void setRemoteHost(String remoteHost) {
      this.remoteHost = remoteHost;
   }

   public void setRemotePort(int remotePort) {
      this.remotePort = remotePort;
   }

   public void setCommunity(String community) {
      this.community = community;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public void setAuthProtocol(int auth) {
      this.authProtocol = auth;
   }

   public void setPrivProtocol(int priv) {
      this.privProtocol = priv;
   }

   public void setAuthPassword(String password) {
      // The open Snmp instance is closed before the password is stored, so the next request starts
      // a new one through session().
      invalidateSession();
      this.authPassword = password;
   }

   public void setPrivPassword(String password) {
      invalidateSession();
      this.privPassword = password;
   }

   /** Closes the snmp4j session, so the next request opens one with the current credentials. */
   protected synchronized void invalidateSession() {
      // Does nothing when nothing is open. A close failure is ignored and the reference is still
      // dropped, so session() opens afresh.
      if (snmp != null) {
         try {
            snmp.close();
         } catch (IOException ignore) {
         }
         snmp = null;
      }
   }

   /** Wakes the owner thread to hand it the queued events. */
   protected void signalEventQueue() {
      // The answer callback fills its slot before calling this, so the woken waiter finds the
      // answer on its next check.
      synchronized (signal) {
         signal.notifyAll();
      }
   }

   /**
    * Sends a GetNext request for the var binds and waits for the answer, which replaces them. An
    * error status is kept in getErrorStatus; outside a walk it also throws SnmpException.
    */
   protected void requestNext() throws SnmpException {
      // Checked before anything is opened or sent; an empty host fails with code 105.
      if (remoteHost.length() == 0) {
         throw new SnmpException(105, "RemoteHost must be set.");
      }
      ownerThread = ThreadContext.current();
      try {
         // A one-slot holder written by the snmp4j callback thread and read by await, each time
         // under the array's own lock.
         final ResponseEvent<?>[] answer = new ResponseEvent<?>[1];
         Snmp session = session();
         Target<Address> target = target();
         // SNMPv3 needs a ScopedPDU, and a non-empty user selects v3.
         PDU pdu = user.length() > 0 ? new ScopedPDU() : new PDU();
         pdu.setType(PDU.GETNEXT);
         pdu.setRequestID(new Integer32(++requestId));
         // Only OIDs go out; each binding carries a Null value, which a GetNext request does not
         // read.
         for (Object item : varBinds) {
            pdu.add(new VariableBinding(new OID(((VarBind) item).getOid())));
         }
         // The send is asynchronous, and the listener below runs on an snmp4j thread, not the
         // caller's.
         session.send(pdu, target, null, new ResponseListener() {
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
               ((Snmp) event.getSource()).cancel(event.getRequest(), this);
               // A null response means snmp4j gave up after the target timeout. In that case no
               // handler is called, and only the slot is filled.
               PDU reply = event.getResponse();
               // A report names its OID in the first binding; a report with no bindings gives an
               // empty OID string.
               if (reply != null && reply.getType() == PDU.REPORT) {
                  SnmpSession.this.onReport(version(), reply.getType(), "", remoteHost, remotePort, securityName(),
                        reply.getErrorStatus(), requestId, reply.getErrorIndex(), reply.size() > 0 ? reply.get(0).getOid().toDottedString() : "");
               } else if (reply != null) {
                  // Any other reply raises onResponse directly on this callback thread, with the
                  // error status text as description.
                  SnmpSession.this.onResponse(version(), reply.getType(), "", remoteHost, remotePort, securityName(),
                        reply.getErrorStatus(), requestId, reply.getErrorIndex(), reply.getErrorStatusText());
               }
               // The slot is filled before signalling, so the waiter finds the answer whether the
               // notify or its next 100 ms poll wakes it.
               synchronized (answer) {
                  answer[0] = event;
               }
               signalEventQueue();
            }
         });
         // Null when the local deadline passes or the waiting thread is interrupted.
         ResponseEvent<?> event = await(answer);
         PDU reply = event == null ? null : event.getResponse();
         // An snmp4j timeout, the local deadline and an interrupt all end here as code 301.
         if (reply == null) {
            throw new SnmpException(301, "Timeout.");
         }
         // A report throws even during a walk, before varBinds are touched, so they keep the
         // request's OIDs.
         if (reply.getType() == PDU.REPORT) {
            throw new SnmpException(302, "Report " + (reply.size() > 0 ? reply.get(0).getOid().toDottedString() : ""));
         }
         errorStatus = reply.getErrorStatus();
         // The request bindings are replaced only here, so every failure above leaves varBinds as
         // they were.
         varBinds.clear();
         for (VariableBinding binding : reply.getVariableBindings()) {
            varBinds.add(toVarBind(binding));
         }
         // During a walk the status is only kept for getErrorStatus. Outside one, the status
         // itself becomes the exception code; for example, status 2 throws code 2. Either way
         // varBinds already hold the answer.
         if (errorStatus > 0 && !requestState.isWalking()) {
            throw new SnmpException(errorStatus, reply.getErrorStatusText());
         }
      } catch (IOException e) {
         // Failures to open the session, to resolve the host or to send become code 106, keeping
         // the cause.
         throw new SnmpException(e, 106, SnmpException.messageOf(e));
      } finally {
         // Runs events posted after await's last drain on the caller's thread before ownership is
         // released.
         eventQueue.drain();
         ownerThread = null;
      }
   }

   /** Waits for the answer up to the timeout, handing queued events to the owner thread meanwhile. */
   private ResponseEvent<?> await(ResponseEvent<?>[] answer) {
      // The deadline is timeout seconds plus 500 ms, so snmp4j's own timeout, set to the same
      // seconds in target(), normally fires first and delivers a null response. Example: timeout
      // 60 waits at most 60,500 ms.
      long end = System.currentTimeMillis() + timeout * 1000L + 500;
      while (true) {
         // Each round runs the queued events first and then checks for the answer.
         eventQueue.drain();
         synchronized (answer) {
            if (answer[0] != null) {
               return answer[0];
            }
         }
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            return null;
         }
         synchronized (signal) {
            // Sleeps only if nothing has arrived since the checks above, and at most 100 ms, so
            // the deadline and the queue are rechecked even without a wakeup.
            if (eventQueue.isEmpty() && answer[0] == null) {
               try {
                  signal.wait(Math.min(left, 100));
               } catch (InterruptedException e) {
                  // Restores the interrupt flag and gives up, which requestNext reports as a
                  // timeout.
                  Thread.currentThread().interrupt();
                  return null;
               }
            }
         }
      }
   }

   /**
    * Synchronized with invalidateSession, so a close cannot overlap an open. An Smi.open failure
    * is rethrown as an IOException with only its message, which requestNext turns into code 106.
    */
   private synchronized Snmp session() throws IOException {
      if (snmp == null) {
         try {
            snmp = Smi.open(null, 0, false, false);
         } catch (TelbeNoException e) {
            throw new IOException(e.getMessage());
         }
      }
      return snmp;
   }

   private Target<Address> target() throws IOException {
      // The host is resolved on every request; an unknown name throws UnknownHostException, which
      // is an IOException.
      Address address = new UdpAddress(InetAddress.getByName(remoteHost), remotePort);
      Target<Address> target;
      if (user.length() > 0) {
         OctetString name = new OctetString(user);
         // Privacy is looked at only when authentication is set, so a privacy protocol without
         // authentication still gives noAuthNoPriv.
         OID auth = authProtocol == 1 ? AuthMD5.ID : authProtocol == 2 ? AuthSHA.ID : null;
         OID priv = auth == null ? null : privProtocol == 1 ? PrivDES.ID : privProtocol == 2 ? PrivAES128.ID : privProtocol == 3 ? Priv3DES.ID : null;
         // The user is registered in the session's USM on every request, with a password only for
         // each protocol in use.
         session().getUSM().addUser(name, new UsmUser(name, auth, auth == null ? null : new OctetString(authPassword),
               priv, priv == null ? null : new OctetString(privPassword)));
         UserTarget<Address> userTarget = new UserTarget<>();
         userTarget.setSecurityName(name);
         // The level follows the chosen protocols: privacy gives authPriv, authentication alone
         // gives authNoPriv, and neither gives noAuthNoPriv.
         userTarget.setSecurityLevel(priv != null ? SecurityLevel.AUTH_PRIV : auth != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
         userTarget.setVersion(SnmpConstants.version3);
         target = userTarget;
      } else {
         // Without a user, the community string is sent and the version is SNMPv2c.
         target = new CommunityTarget<>(address, new OctetString(community));
         target.setVersion(SnmpConstants.version2c);
      }
      target.setAddress(address);
      // Converted from seconds to milliseconds. With zero retries, snmp4j gives up after a single
      // timeout.
      target.setTimeout(timeout * 1000L);
      target.setRetries(0);
      return target;
   }

   /** 3 with a user, else 2 (SNMPv2c). */
   private int version() {
      return user.length() > 0 ? 3 : 2;
   }

   private String securityName() {
      return user.length() > 0 ? user : community;
   }

   /** OCTET STRING and Opaque values keep their bytes; other values are held as their text. */
   private static VarBind toVarBind(VariableBinding binding) {
      Variable variable = binding.getVariable();
      // getSyntax gives the BER type, which VarBind keeps alongside the value.
      int type = variable.getSyntax();
      // Example: an Integer32 of 5 is stored as the bytes of the text "5". A Null value (type 5)
      // and exception values such as noSuchObject get an empty value.
      byte[] value = variable instanceof OctetString ? ((OctetString) variable).getValue()
            : variable.isException() || type == 5 ? SnmpObject.EMPTY_VALUE : SnmpUtil.toBytes(variable.toString());
      return new VarBind(binding.getOid().toDottedString(), value, type);
   }

   /** Events raised on another thread, held until the owner thread takes them. */
   protected class EventQueue {
      /**
       * A lock-free queue, so any thread may add while the owner thread drains.
       */
      private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();

      /**
       * Runs events in arrival order until the queue is empty, including events added during the
       * run. An exception from an event stops the drain and leaves the rest queued.
       */
      void drain() {
         for (Runnable event; (event = events.poll()) != null; ) {
            event.run();
         }
      }

      boolean isEmpty() {
         return events.isEmpty();
      }

      /**
       * Each add method only wraps its arguments in a Runnable that calls the matching handler.
       * Adding does not wake the owner, so signalEventQueue should follow; otherwise await finds
       * the event only at its next 100 ms poll.
       */
      void addPacketTrace(byte[] packet, int size, String address, int port) {
         events.add(() -> onPacketTrace(packet, size, address, port));
      }

      void addReport(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String reportOid) {
         events.add(() -> onReport(version, type, context, address, port, securityName, errorStatus, requestId, errorIndex, reportOid));
      }

      void addDiscoveryResponse(byte[] engineId, int boots, int time, String user, int level, String address, int port) {
         events.add(() -> onDiscoveryResponse(engineId, boots, time, user, level, address, port));
      }

      void addEngineDiscoveryResponse(byte[] engineId, int boots, int time, String user, int level, String address, int port) {
         events.add(() -> onEngineDiscoveryResponse(engineId, boots, time, user, level, address, port));
      }

      void addError(int code, String description) {
         events.add(() -> onError(code, description));
      }

      void addBadPacket(byte[] packet, String address, int port, int code, String description, boolean[] report) {
         // Arrays are captured by reference, so a handler's writes to report, respond, requestId
         // or errorIndex reach whoever holds the same array.
         events.add(() -> onBadPacket(packet, address, port, code, description, report));
      }

      void addInformRequest(int version, int type, String context, String address, int port, String securityName, int errorStatus, int[] requestId, int[] errorIndex, String description, boolean[] respond) {
         events.add(() -> onInformRequest(version, type, context, address, port, securityName, errorStatus, requestId, errorIndex, description, respond));
      }

      void addResponse(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String description) {
         events.add(() -> onResponse(version, type, context, address, port, securityName, errorStatus, requestId, errorIndex, description));
      }

      void addTrap(int version, int type, String context, String address, int port, String securityName, long timeStamp, String enterprise, String trapOid, int level) {
         events.add(() -> onTrap(version, type, context, address, port, securityName, timeStamp, enterprise, trapOid, level));
      }

      void addEngineDiscoveryRequest(byte[] engineId, int boots, int time, String user, int level, String address, int port, boolean[] respond) {
         events.add(() -> onEngineDiscoveryRequest(engineId, boots, time, user, level, address, port, respond));
      }

      void addDiscoveryRequest(byte[] engineId, int boots, int time, String user, int level, String address, int port, boolean[] respond) {
         events.add(() -> onDiscoveryRequest(engineId, boots, time, user, level, address, port, respond));
      }

      void addHashPassword(String password, int algorithm, String[] hash) {
         events.add(() -> onHashPassword(password, algorithm, hash));
      }
   }

   // Events of the session; each component passes them on to its own listener.
   public abstract void onPacketTrace(byte[] packet, int size, String address, int port);

   /**
    * Called from requestNext's callback on an snmp4j thread, or from drain on the owner thread
    * when queued.
    */
   public abstract void onReport(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String reportOid);

   public abstract void onDiscoveryResponse(byte[] engineId, int boots, int time, String user, int level, String address, int port);

   public abstract void onEngineDiscoveryResponse(byte[] engineId, int boots, int time, String user, int level, String address, int port);

   public abstract void onError(int code, String description);

   public abstract void onBadPacket(byte[] packet, String address, int port, int code, String description, boolean[] report);

   public abstract void onInformRequest(int version, int type, String context, String address, int port, String securityName, int errorStatus, int[] requestId, int[] errorIndex, String description, boolean[] respond);

   /**
    * Like onReport, called on the snmp4j callback thread for non-report answers, or from drain
    * when queued.
    */
   public abstract void onResponse(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String description);

   public abstract void onTrap(int version, int type, String context, String address, int port, String securityName, long timeStamp, String enterprise, String trapOid, int level);

   public abstract void onEngineDiscoveryRequest(byte[] engineId, int boots, int time, String user, int level, String address, int port, boolean[] respond);

   public abstract void onDiscoveryRequest(byte[] engineId, int boots, int time, String user, int level, String address, int port, boolean[] respond);

   public abstract void onHashPassword(String password, int algorithm, String[] hash);
}
