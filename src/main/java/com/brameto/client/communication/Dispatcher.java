package com.brameto.client.communication;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ProtocolTools;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.Pair;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A thread that manages connections. It is responsible for
 * queuing up requests, matching requesters with channels, and
 * dispatching non-blocking reads and writes.
 * @internal This class is thread-safe for use from outside of Dispatcher's
 * own thread, except in the case of the run() method.
 */
public class Dispatcher implements Runnable, ICloneObserver, IRequestStateListener
{
	// names used in log entries
	private static final String PACKAGE = Dispatcher.class.getPackage().toString();
	private static final String CLASS = "Dispatcher";
	
	private static final long CLONE_TIMEOUT = 0;
	private static final long MAX_SELECT_TIMEOUT = 0;
	/**
	 * This is 60 * 1000 = 60000 ms. It is both the idle select timeout and the threshold for
	 * sending test requests.
	 */
	private static final long TEST_MESSAGE_TIMEOUT = 60 * 1000;
	/**
	 * This is the length of the initial worker token and the size WorkerToken reports.
	 */
	private static final int TOKEN_SIZE = 16;
	
	private final SSLInfo m_sslOptions;
	private final long m_loginTimeout;
	
	private final Object m_lock;
	private final AtomicBoolean m_stopped;
	private final PriorityQueue<Request> m_cancelHeap;
	private final Map<Long, Request> m_cancelMap; //to avoid linear search in cancel heap
	private final ServerConnection.RequestIdGenerator m_reqIdGenerator;
	private final ConcurrentLinkedQueue<DispatcherMessage> m_messageQueue;
	
	// The following should only be accessed from this thread.
	private IWarningListener m_listener;
	private Map<Object, List<Request>> m_queuedRequesterMap;
	private Queue<Object> m_requesterQueue;
	private Selector m_selector;
	private DatagramSocket m_outOfBandSocket;
	private InetSocketAddress m_serverAddress;
	private DispatcherState m_state;
	private Queue<RazorChannel> m_unusedChannels;
	private Map<Object, RazorChannel> m_usedChannelMap;
	private ILogger m_logger;
	
	private byte[] m_encryptKey;
	private byte[] m_signKey;
	private byte[] m_cloneKey = null;
	private byte[] m_workerToken;
	private byte[] m_clientToken = null;
	
	private AtomicReference<ProtocolTools> m_tools;
	
	public Dispatcher(Pair<String, Integer> address,
			IWarningListener listener, ILogger logger, long loginTimeout, SSLInfo sslOptions,
			ServerConnection.RequestIdGenerator reqIdGen, ProtocolTools tools)
		throws ErrorException
	{
		m_lock = new Object();
		m_state = DispatcherState.STARTING;
		m_listener = listener;
		m_logger = logger;
		m_loginTimeout = loginTimeout;
		m_sslOptions = sslOptions;
		m_reqIdGenerator = reqIdGen;
		m_stopped = new AtomicBoolean(false);
		// The token starts allocated so WorkerToken.get never returns null before setLoginInfo
		// replaces it.
		m_workerToken = new byte[TOKEN_SIZE]; // initialize cancel info to zeros
		m_tools = new AtomicReference<ProtocolTools>(tools);
		m_queuedRequesterMap = new HashMap<Object, List<Request>>();
		m_usedChannelMap = new HashMap<Object, RazorChannel>();
		m_requesterQueue = new ArrayDeque<Object>();
		m_unusedChannels = new ArrayDeque<RazorChannel>();
		m_messageQueue = new ConcurrentLinkedQueue<DispatcherMessage>();
		// Deadline 0 sorts after every nonzero deadline, so the head is always the earliest real
		// deadline, and processCancels and getMinSelectTimeout stop when they see 0. For example,
		// deadlines 0, 500 and 200 come out as 200, 500, 0. Deadlines are compared rather than
		// subtracted, so large values cannot overflow the result.
		m_cancelHeap = new PriorityQueue<Request>(10, new Comparator<Request>()
		{
			@Override
			public int compare(Request r1, Request r2)
			{
				long deadline1 = r1.getCancelDeadline();
				long deadline2 = r2.getCancelDeadline();
				if (deadline1 == deadline2)
				{
					return 0;
				}
				if (0 == deadline1 || 0 == deadline2)
				{
					return 0 == deadline1 ? 1 : -1;
				}
				return deadline1 < deadline2 ? -1 : 1;
			}
		});
		m_cancelMap = new HashMap<Long, Request>();
		SocketChannel channel = null;
		try
		{
			m_selector = Selector.open();
			
			List<InetAddress> candidates = new ArrayList<InetAddress>();
			// DNS lookup
			String host = address.key();
			if (host.equalsIgnoreCase("localhost")
					|| InetAddress.getByName(host).isLoopbackAddress())
			{
				// this catches the "correct" address first IE pick the ipv4 vs ipv6 version of the localhost address
				candidates.addAll(Arrays.asList(InetAddress.getAllByName(InetAddress.getLocalHost()
						.getHostName())));
				// this will only trigger if people are connecting to localhost on the server
				// it handles the rare case where the local hostname isn't set to an ip address that points at
				// the local machine
				candidates.addAll(Arrays.asList(InetAddress.getAllByName(host)));
			} else
			{
				candidates.addAll(Arrays.asList(InetAddress.getAllByName(host)));
			}
			
			Exception savedException = null;
			
			// Candidates are tried in order and the first successful connect wins. Each failed
			// channel is closed, and savedException keeps the most recent failure.
			for (InetAddress candidate : candidates)
			{
				channel = SocketChannel.open();
				channel.configureBlocking(true); // do blocking mode until connection complete
				try
				{
					// The address keeps the host name as given, which TLS checks the certificate against.
					InetSocketAddress addr = new InetSocketAddress(InetAddress.getByAddress(host, candidate.getAddress()),
							address.value());
					channel.connect(addr);
					m_serverAddress = addr;
					break; // connect success, break out of the loop
				} catch (Exception e) // we failed => log, cleanup, and try the next address
				{
					m_logger.logWarning(PACKAGE, CLASS, "Dispatcher",
							String.format("The client could not connect to %s. All possibilities will be tried.",
							candidate.toString()));
					savedException = e;
					channel.close();
				}
			}
			if (null == m_serverAddress)
			{
				assert null != savedException; // an exception was recorded for every failed address
				m_logger.logError(PACKAGE, CLASS, "Dispatcher", 
						"Failed connection to " + address.key() + ":" + address.value());
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(
						SCMessageKey.COMMUNICATION_ERROR.name(), savedException);
			}
			
			// register requires a non-blocking channel, so blocking mode is left only after the
			// connect has completed.
			channel.configureBlocking(false); // set to non-blocking
			channel.socket().setTcpNoDelay(true); // disable Nagle's algorithm
			
			m_outOfBandSocket = new DatagramSocket();
			
			SelectionKey key = channel.register(
					m_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			RazorChannel razor = new RazorChannel(this, this, m_reqIdGenerator,
					m_sslOptions, m_loginTimeout, m_listener, m_logger, m_tools.get(),
					new WorkerToken());
			razor.setConnectedChannel(channel);
			key.attach(razor);
			// The first connection is keyed by the dispatcher itself, as channelConnect does for a
			// cloned connection.
			m_usedChannelMap.put(this, razor);
		} catch (Exception e)
		{
			// doCleanup tolerates the partly built state here: it null-checks the socket and
			// selector and still sets STOPPED.
			doCleanup();
			m_logger.logError(PACKAGE, CLASS, "Dispatcher", 
					"Failed connection to " + m_serverAddress);
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(
					SCMessageKey.COMMUNICATION_ERROR.name(), e);
		}
		DispatcherManager.add(this);
	}
	
	/**
	 * Cancels all requests of a requester.
	 *
	 * @param requester The requester making this cancellation
	 */
	public void cancel(Object requester)
	{
		// Calls made when the state is not RUNNING are dropped. wakeup breaks a blocking select so
		// the message is processed promptly.
		if (DispatcherState.RUNNING == getState())
		{
			CancelAllMessage message = new CancelAllMessage(requester);
			m_messageQueue.add(message);
			m_selector.wakeup();
		}
	}
	
	/**
	 * Cancels a single request by id.
	 *
	 * @param requester The requester making this cancellation
	 * @param requestId The id of the request
	 */
	public void cancel(Object requester, long requestId)
	{
		if (DispatcherState.RUNNING == getState())
		{
			CancelOneMessage message = new CancelOneMessage(requester, requestId);
			m_messageQueue.add(message);
			m_selector.wakeup();
		}
	}
	
	/**
	 * @see com.brameto.client.communication.IRequestStateListener#handleSatisfiedRequest(java.lang.Object)
	 */
	@Override
	public void handleSatisfiedRequest(Object requester)
	{
		if (getState() == DispatcherState.RUNNING)
		{
			RequestStateMessage message = new RequestStateMessage(requester, true);
			m_messageQueue.add(message);
			m_selector.wakeup();
		}
	}
	
	/**
	 * @see com.brameto.client.communication.IRequestStateListener#handleUnsatisfiedRequest(java.lang.Object)
	 */
	@Override
	public void handleUnsatisfiedRequest(Object requester)
	{
		if (getState() == DispatcherState.RUNNING)
		{
			RequestStateMessage message = new RequestStateMessage(requester, false);
			m_messageQueue.add(message);
			m_selector.wakeup();
		}
	}
	
	/**
	 * @see IRequestStateListener#handleStoppedRequest(Request)
	 *
	 * @param request The stopped request
	 */
	@Override
	public void handleStoppedRequest(Request request)
	{
		if (getState() == DispatcherState.RUNNING)
		{
			StopMessage message = new StopMessage(request);
			m_messageQueue.add(message);
			m_selector.wakeup();
		}
	}
	
		
	/**
	 * Check whether the dispatcher is stopped.
	 *
	 * @return Is the dispatcher stopped?
	 */
	public boolean isStopped()
	{
		// This is also true in STARTING, before run has begun.
		return getState() != DispatcherState.RUNNING;
	}
	
	/**
	 * Queue a request in a blocking manner
	 * @param requester the requester to be associated with this request
	 * @param requestId the request identifier
	 * @param opcode The opcode for this request
	 * @param body the body of the message
	 * @param timeoutMillis - the timeout for reads in response to this request
	 * @param cancelable whether this request can be canceled
	 * @return the response queue.
	 * @throws ErrorException Unable to queue request
	 */
	public ResponseQueue queueRequest(Object requester, long requestId, Razor.OpCode opcode,
			ResizableByteBuffer body, long timeoutMillis, boolean cancelable) throws ErrorException
	{
		return doQueueRequest(null, requester, requestId, opcode, body, timeoutMillis, cancelable);
	}
	
	/**
	 * Queue a request in a non-blocking manner
	 * @param listener - the listener to notify on response availablity
	 * @param requester - the requester to be associated with this request
	 * @param requestId the request identifier
	 * @param opcode The opcode for this request
	 * @param body the body of the message
	 * @param timeoutMillis - the amount of time this request will remain valid in series of milliseconds
	 * @param cancelable whether this request can be canceled
	 * @throws ErrorException Unable to queue request
	 */
	public ResponseQueue queueRequest(IResponseListener listener, Object requester,
			long requestId, Razor.OpCode opcode, ResizableByteBuffer body,
			long timeoutMillis, boolean cancelable)
		throws ErrorException
	{
		return doQueueRequest(listener, requester, requestId, opcode, body, timeoutMillis, cancelable);
	}
	
	/**
	 * The dispatcher thread.
	 */
	@Override
	public void run()
	{
		synchronized (m_lock)
		{
			// The state is set and waiters notified under the same lock, so waitForStart cannot
			// miss the transition.
			setState(DispatcherState.RUNNING);
			m_lock.notifyAll(); // Wake up any threads waiting for start.
		}
		try
		{
			mainLoop:
			while (DispatcherState.RUNNING == getState())
			{
				// Check for shutdown.
				if (m_stopped.get()
						|| Thread.currentThread().isInterrupted())
				{
					// Returning still runs the finally block, which moves the state to STOPPED and
					// deregisters the dispatcher.
					setState(DispatcherState.STOPPING);
					return;
				}
				
				processCancels();
				
				// The time is taken before select, so selectMS measures how long the loop sat idle
				// in select.
				long beforeSelect = System.nanoTime(); // early as we'll ever have for timeout
				int numKeys = m_selector.select(getMinSelectTimeout());
				// get the set of keys that designate the I/O events we want to process
				Iterator<SelectionKey> itr = m_selector.selectedKeys().iterator();
				while (itr.hasNext())
				{
					SelectionKey key = itr.next();
					// Removing the key is required, because the selector never clears selectedKeys
					// itself and would report the key again on the next select.
					itr.remove(); // Remove the key from the set.
					if (!key.isValid())
					{
						// The key is stale.
						continue;
					}
					// Disable notifications until the response is handled.
					key.interestOps(0);
					
					RazorChannel channel = (RazorChannel) key.attachment();
					// A false result means DEAD: the state is now STOPPING, and continuing
					// mainLoop exits the while loop into cleanup.
					if (key.isConnectable()
							&& !handleState(channel.connect((SocketChannel) key.channel()), key, channel))
					{
						continue mainLoop;
					} else if (key.isReadable() && !handleState(channel.read(), key, channel))
					{
						continue mainLoop;
					} else if (key.isWritable() && !handleState(channel.write(), key, channel))
					{
						continue mainLoop;
					} else
					{
						// All is well.
					}
					
					// A finished channel goes back to the unused pool only if its requester still
					// has an entry in m_usedChannelMap. Its read block is lifted there, since a state message for its
					// old requester no longer finds it.
					if (channel.isDone()) // we read in a response that deserves deregistration
					{
						key.interestOps(0);
						if (null != m_usedChannelMap.remove(channel.getRequester()))
						{
							channel.setReadBlock(false);
							m_unusedChannels.add(channel);
						}
					}
				}
				boolean receivedOperation = processMessages();
				boolean assignedUsers = assignQueuedRequesters();
				
				boolean successfulOperation = (assignedUsers || receivedOperation);				
				// Test requests are queued only when select returned no keys, no message or
				// assignment happened, and the idle time exceeded TEST_MESSAGE_TIMEOUT.
				if (0 == numKeys && !successfulOperation)
				{
					long selectMS = (System.nanoTime() - beforeSelect) / 1000000;
					if (selectMS > TEST_MESSAGE_TIMEOUT)
					{
						//send a test for each channel, we will trust the test handler
						//to set the appropriate state (this handles the case where 
						//we dropped messages)
						for (Object requester : m_usedChannelMap.keySet())
						{
							// queueRequest only enqueues a message, so m_usedChannelMap is not
							// modified while its keySet is being iterated. The dispatcher's own
							// key gets a test as well.
							queueRequest(requester, m_reqIdGenerator.getNextRequestId(), Razor.OpCode.TEST, null, 0, false);
						}
					}
				}
			}
		} catch (IOException e)
		{
			m_logger.logError(PACKAGE, CLASS, "run", "IOException in run.");
			// The Dispatcher is now unusable: set the state to stopping; the
			// cleanup below shuts it down.
			setState(DispatcherState.STOPPING);
		} catch (ErrorException e)
		{
			m_logger.logError(PACKAGE, CLASS, "run", "ErrorException in run.");
			setState(DispatcherState.STOPPING);
		} finally
		{
			doCleanup();
			DispatcherManager.remove(this);
		}
	}
	
	// key for the next clone request
	@Override
	public void setCloneKey(byte[] key)
	{
		// The lock is taken because setLoginInfo writes this value from another thread.
		synchronized (m_lock)
		{
			m_cloneKey = key;
		}
	}
	
	public void setLoginInfo(byte[] workerToken, byte[] clientToken, byte[] encryptKey, byte[] signKey, byte[] cloneKey)
	{
		// All five values are written under one lock so processCancels and StopMessage read a
		// consistent set.
		synchronized (m_lock)
		{
			m_workerToken = workerToken;
			m_clientToken = clientToken;
			m_encryptKey = encryptKey;
			m_cloneKey = cloneKey;
			m_signKey = signKey;
		}
		m_logger.logTrace(PACKAGE, CLASS, "setLoginInfo", 
				String.format("Set worker token to %s and client token to %s", workerToken.toString(),
						clientToken.toString()));
	}

	public void setProtocolTools(ProtocolTools tools)
	{
		// The reference is updated at once so channels created later use the new tools. Existing
		// channels are updated on the dispatcher thread, because the channel collections belong to
		// that thread.
		m_tools.set(tools);
		m_messageQueue.add(new DispatcherMessage()
		{
			@Override
			public void executeMessage()
			{
				for (RazorChannel channel : m_usedChannelMap.values())
				{
					channel.setProtocolTools(m_tools.get());
				}
				for (RazorChannel channel : m_unusedChannels)
				{
					channel.setProtocolTools(m_tools.get());
				}
			}

			@Override
			public void close()
			{
				// nothing to do
			}
		});
	}
	
	public void stop()
	{
		if (!m_stopped.get())
		{
			// run checks this flag at the top of each iteration. wakeup is needed to end a select
			// that has no timeout.
			m_stopped.set(true);
			m_selector.wakeup();
		}
	}
	
	public void waitForStart() throws ErrorException
	{
		waitForState(DispatcherState.RUNNING);
	}
	
	public void waitForStopped() throws ErrorException
	{
		// In STARTING, run has not begun, so no transition to STOPPED would ever notify this wait.
		if (getState() != DispatcherState.STARTING)
		{
			waitForState(DispatcherState.STOPPED);
		}
	}

	public void closeSelector()
	{
		if (null != m_selector)
		{
			try
			{
				m_selector.close();
			} catch (IOException e)
			{
				m_logger.logError(PACKAGE, CLASS, "doCleanup", 
						"Failed to close selector: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Wait until the Dispatcher's state satisfies a given test. Don't call
	 * this from within the Dispatcher's thread, or there will ensue dire
	 * calamity.
	 *
	 * @param state The state to wait for
	 * @throws ErrorException Interrupted while waiting
	 */
	private void waitForState(DispatcherState state) throws ErrorException
	{
		synchronized (m_lock)
		{
			// The loop guards against spurious wakeups. Notifications happen only on the move to
			// RUNNING in run and to STOPPED in doCleanup. A later state also ends the wait, since
			// the thread may pass RUNNING before the waiter looks.
			while (getState().compareTo(state) < 0)
			{
				try
				{
					// This will be notified when the dispatcher
					// thread makes a state transition.
					m_lock.wait();
				} catch (InterruptedException e)
				{
					m_logger.logError(PACKAGE, CLASS, "waitForState", 
							"Interrupted during wait for " + state.toString());
					throw SCDriver.s_SCExceptionBuilder.createGeneralException(
							SCMessageKey.INTERNAL_ERROR.name(), e);
				}
			}
		}
	}
	
	/**
	 * Bind queued connected sockets with queued clients.
	 * @throws ErrorException - unable to connect
	 */
	private boolean assignQueuedRequesters() throws ErrorException
	{
		boolean assignedUser = false;
		while (!m_unusedChannels.isEmpty() && !m_requesterQueue.isEmpty())
		{
			// Requesters are served in FIFO order. Every request queued for a requester is handed
			// to its channel at once, and OP_WRITE is set so they are sent.
			RazorChannel channel = m_unusedChannels.poll();
			Object requester = m_requesterQueue.poll();
			List<Request> list = m_queuedRequesterMap.remove(requester);
			channel.changeRequester(requester);
			m_usedChannelMap.put(requester, channel);
			channel.queueRequest(list);
			SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
			assignedUser = true;
		}
		
		boolean hasCloneInfo = false;
		byte[] clientToken = null;
		synchronized (m_lock)
		{
			hasCloneInfo = (null != m_cloneKey);
			clientToken = m_clientToken;
		}
		
		// A new connection is opened only when requesters are still waiting after every unused
		// channel has been paired.
		if (!m_requesterQueue.isEmpty()
				&& hasCloneInfo)
		{
			// The clone key is cleared after it is read, so each key produces at most one clone
			// connection. Both happen under m_lock, so a key stored meanwhile is not lost.
			byte[] cloneKey;
			synchronized (m_lock)
			{
				cloneKey = m_cloneKey;
				m_cloneKey = null;
			}
			ResizableByteBuffer b = new ResizableByteBuffer();
			m_tools.get().getProtocol().writeCloneMessage(b, clientToken, cloneKey);
			b.flip();
			
			Request cloneRequest = new Request(this, m_reqIdGenerator.getNextRequestId(),
					this, Razor.OpCode.CLONE, b.getBuffer(), CLONE_TIMEOUT, true);
			RazorChannel channel = channelConnect();
			channel.queueRequest(cloneRequest);
			channel.setCloneResponse(cloneRequest.getResponseQueue(), this);
			assignedUser = true;
		}
		
		return assignedUser;
	}
	
	/**
	 * Connect to the appropriate socket.
	 * @return - a razor connection
	 * @throws ErrorException - unable to connect
	 */
	private RazorChannel channelConnect() throws ErrorException
	{
		SocketChannel channel = null;
		try
		{
			channel = SocketChannel.open();
			channel.configureBlocking(false); // set to non-blocking
			channel.socket().setTcpNoDelay(true); // disable Nagle's algorithm
			
			SelectionKey key = channel.register(m_selector, SelectionKey.OP_READ
					| SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE);
			RazorChannel razor =
					new RazorChannel(this, this, m_reqIdGenerator,
							m_sslOptions, m_loginTimeout, m_listener, m_logger, 
							m_tools.get(), new WorkerToken());
			key.attach(razor);
			m_usedChannelMap.put(this, razor);
			// The connect is non-blocking. It completes later through OP_CONNECT in run, where
			// channel.connect is called.
			channel.connect(m_serverAddress);
			
			// The datagram socket used for cancel and stop messages is pointed at the same server
			// address.
			m_outOfBandSocket.connect(m_serverAddress);
			
			return razor;
		} catch (Exception e)
		{
			if (null != channel)
			{
				try
				{
					channel.close();
				} catch (IOException e1)
				{
					m_logger.logError(PACKAGE, CLASS, "channelConnect",
						"Failed to close SocketChannel: " + e1.getMessage());
				}
			}
			// On failure the datagram socket is closed as well as the new channel.
			if (null != m_outOfBandSocket) {
				m_outOfBandSocket.close();
			}
			m_logger.logError(PACKAGE, CLASS, "channelConnect",
					"Failed connection to " + m_serverAddress);
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(
					SCMessageKey.COMMUNICATION_ERROR.name(), e);
		}
	}
	
	/**
	 * Handles cleanup at the end of the dispatcher thread. I could put
	 * this in run, but then there is always a risk of missing some cleanup in
	 * one of the code paths. Forgetting to close something as important as the
	 * selector can have ugly consequences.
	 */
	private void doCleanup()
	{
		try
		{
			// unused sockets so we can safely close
			while (!m_unusedChannels.isEmpty())
			{
				RazorChannel channel = m_unusedChannels.poll();
				channel.close();
			}

			// queued up requests waiting for a connection.
			for (List<Request> requests : m_queuedRequesterMap.values())
			{
				for (Request r : requests)
				{
					r.getResponseQueue().setExceptionType(ResponseQueue.ExceptionType.COMMLINK);
				}
			}
			m_requesterQueue.clear();
			m_queuedRequesterMap.clear();
			
			// channels that are still in use
			for (RazorChannel channel : m_usedChannelMap.values())
			{
				channel.close();
			}
			m_usedChannelMap.clear();
			
			// handle messages that were queued
			for (DispatcherMessage message : m_messageQueue)
			{
				message.close();
			}

			if (null != m_outOfBandSocket)
			{
				m_outOfBandSocket.close();
			}

			closeSelector();
		}finally
		{
			synchronized (m_lock)
			{
				setState(DispatcherState.STOPPED);
				m_lock.notifyAll();
			}
		}
	}

	/**
	 * Queue a request with or without a callback listener
	 *
	 * @param listener - the listener to notify on response availability
	 * @param requester - the requester to be associated with this request
	 * @param requestId - the request ID for this request
	 * @param opcode - The opcode for this request
	 * @param body - the body of the message
	 * @param timeoutMillis - the containing response is only valid for timeout ms after we write it on the wire 
	 * @param cancelable - whether the driver can cancel this request
	 * @return the response queue of the request
	 * @throws ErrorException the dispatcher is not running
	 */
	private ResponseQueue doQueueRequest(IResponseListener listener, Object requester,
			long requestId, Razor.OpCode opcode, ResizableByteBuffer body, long timeoutMillis,
			boolean cancelable)
		throws ErrorException
	{
		if (DispatcherState.RUNNING != getState())
		{
			m_logger.logError(PACKAGE, CLASS, "queueRequest",
					"Attempt to queue a request on a stopped dispatcher.");
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
		}
		
		ByteBuffer b = null;
		if (null != body)
		{
			b = body.getBuffer();
		}
		Request request = new Request(this, requestId, requester,
				opcode, b, timeoutMillis, cancelable);
		synchronized (m_lock)
		{
			// This is rechecked under m_lock, the lock setState takes. A message is therefore only
			// added while RUNNING, which is before STOPPING is set and before doCleanup walks
			// m_messageQueue. A message that never runs is still closed there.
			if (DispatcherState.RUNNING != getState())
			{
				m_logger.logError(PACKAGE, CLASS, "queueRequest",
						"Attempt to queue a request on a stopped dispatcher.");
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
			}
			// Without a listener, the request's own response queue receives the responses through
			// DoneObserver.
			if (null == listener)
			{
				request.registerResponseListener(new DoneObserver(request.getResponseQueue()));
			} else
			{
				request.registerResponseListener(new DoneObserver(listener));
			}

			QueueRequestMessage message = new QueueRequestMessage(request);
			m_messageQueue.add(message);
			m_selector.wakeup();
			return request.getResponseQueue();
		}
	}
	
	/**
	 * Update the state of the Dispatcher given the current state of the
	 * connection and the state we got after handling an event.
	 * @param state - the state we got from the event
	 * @param key - the current key
	 * @return true except in the dead or unknown state case
	 */
	private boolean handleState(RazorChannel.ChannelState state, SelectionKey key, RazorChannel channel)
	{
		boolean returnValue = true;
		
		switch (state)
		{
			// The state is set to STOPPING, and returnValue is false.
			case DEAD:
				setState(DispatcherState.STOPPING);
				returnValue = false;
			// intentional fall through
			case BLOCKING:
				break;
			case WANT_WRITE:
				key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
				break;
			case WANT_READ:
				key.interestOps(key.interestOps() | SelectionKey.OP_READ);
				break;
			case WANT_READ_WRITE:
				key.interestOps(key.interestOps() | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				break;
			default:
				assert false;
				returnValue = false;
		}
		
		return returnValue;
	}

	private long getMinSelectTimeout()
	{
		if (m_usedChannelMap.isEmpty())
		{
			assert m_cancelHeap.isEmpty() && m_cancelMap.isEmpty();
			// Select waits with no timeout here. Only a wakeup from another thread or a ready key
			// ends it.
			return MAX_SELECT_TIMEOUT;
		}
		
		// With no real deadline pending, select wakes after TEST_MESSAGE_TIMEOUT so the idle test
		// in run can fire.
		if (m_cancelHeap.isEmpty() || 0 == m_cancelHeap.peek().getCancelDeadline())
		{
			return TEST_MESSAGE_TIMEOUT;
		}
		
		// For example, a deadline 1500 ms away gives select(1500). An overdue deadline returns 1,
		// because 0 would make select wait with no timeout.
		long nextDeadline = m_cancelHeap.peek().getCancelDeadline() - System.currentTimeMillis();
		if (0 >= nextDeadline)
		{
			return 1;
		}
		
		return nextDeadline;
	}

	private DispatcherState getState()
	{
		synchronized (m_lock)
		{
			return m_state;
		}
	}

	private void setState(DispatcherState newState)
	{
		synchronized (m_lock)
		{
			m_state = newState;
		}
	}
	
	private boolean processMessages()
	{
		boolean gotMessage = false;
		
		DispatcherMessage outstandingMessage = m_messageQueue.poll();
		// Messages added while draining are executed in the same pass.
		while (null != outstandingMessage)
		{
			gotMessage = true;
			outstandingMessage.executeMessage();
			outstandingMessage = m_messageQueue.poll();
		}
		
		return gotMessage;
	}
	
	private void processCancels() throws IOException, ErrorException
	{
		boolean canSendCancel = false;
		byte[] clientToken = null;
		byte[] workerToken = null;
		byte[] encryptKey = null;
		byte[] signKey = null;
		// The tokens and keys are read together under the lock, so the cancel uses values from a
		// single setLoginInfo call. Until encryptKey, signKey and clientToken are all set, expired
		// requests stay on the heap unsent.
		synchronized (m_lock)
		{
			if (null != m_encryptKey && null != m_signKey && null != m_clientToken)
			{
				canSendCancel = true;
				clientToken = m_clientToken;
				workerToken = m_workerToken;
				encryptKey = m_encryptKey;
				signKey = m_signKey;
			}
		}
		
		if (canSendCancel)
		{
			long currentMillis = System.currentTimeMillis();
			
			// make a list of all the requests that have expired
			List<Request> cancellations = new ArrayList<Request>(m_cancelHeap.size());
			while (!m_cancelHeap.isEmpty())
			{
				long peekDeadline = m_cancelHeap.peek().getCancelDeadline();
				if (0 == peekDeadline || currentMillis < peekDeadline)
				{
					break;
				}
				
				// clean up the heap as we go
				Request r = m_cancelHeap.poll();
				// An expired request that is no longer live gets no cancel. It is marked timed out
				// and leaves both the heap and the map.
				if (!r.isLive())
				{
					r.markTimedOut();
					m_cancelMap.remove(r.getId());
				} else
				{
					cancellations.add(r);
				}
			}
			
			ResizableByteBuffer b = new ResizableByteBuffer();
			while (!cancellations.isEmpty())
			{
				// subList is a view. Clearing it below removes these entries from cancellations,
				// which ends the outer loop. Ids are sent in batches of at most 100 per datagram,
				// so 250 expired requests go out as 100, 100 and 50.
				List<Request> cancelRequests =
						cancellations.subList(0, Math.min(100, cancellations.size()));
				List<Long> cancelList = new ArrayList<Long>(cancelRequests.size());
				for (Request r : cancelRequests)
				{
					cancelList.add(r.getId());
				}
				b.clear();
				m_tools.get().getProtocol()
						.writeCancelMessage(b, workerToken, clientToken, cancelList,
								encryptKey, signKey);
				b.flip();
				
				// send on the datagram socket
				DatagramPacket packet = new DatagramPacket(b.getBuffer().array(),
						b.limit(), m_serverAddress.getAddress(), m_serverAddress.getPort());
				m_outOfBandSocket.send(packet);
				
				// place these requests back on the heap
				for (Request r : cancelRequests)
				{
					// A request that is still live stays on the heap one second out, so its cancel
					// is resent about once a second until it is no longer live.
					r.updateCancelDeadline(System.currentTimeMillis() + 1000);
					m_cancelHeap.add(r);
				}
				cancelRequests.clear();
			}
		}
	}
	
	private interface DispatcherMessage
	{
		public void executeMessage();
		
		public void close();
	}
	
	/**
	 * Message we send from doQueueRequest to the dispatch thread to queue a
	 * request for a user.
	 */
	private class QueueRequestMessage implements DispatcherMessage
	{
		private final Request m_request;

		/**
		 * Creates a new QueueRequestMessage.
		 *
		 * @param request - the request that we put on the queue
		 */
		public QueueRequestMessage(Request request)
		{
			m_request = request;
		}
		
		@Override
		public void executeMessage()
		{
			// onto the heap
			m_cancelHeap.add(m_request);
			m_cancelMap.put(m_request.getId(), m_request);
			
			Object requester = m_request.getRequester();
			// A requester that already holds a channel gets the request on that channel right away
			// instead of waiting in the queue.
			if (m_usedChannelMap.containsKey(requester))
			{
				// requester with a current connection wants more work
				RazorChannel channel = m_usedChannelMap.get(requester);
				channel.queueRequest(m_request);
				SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
				key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
			} else
			{
				if (!m_queuedRequesterMap.containsKey(requester))
				{
					// The requester is put into m_requesterQueue only on its first queued request.
					// Later requests are appended to its list.
					m_requesterQueue.add(requester);
					m_queuedRequesterMap.put(requester, new ArrayList<Request>());
				}
				m_queuedRequesterMap.get(requester).add(m_request);
			}
		}

		@Override
		public void close()
		{
			m_request.close();
		}
	}
	
	/**
	 * Message we send to cancel a single request.
	 */
	private class CancelOneMessage implements DispatcherMessage
	{
		private final Object m_requester;
		private final long m_requestId;

		/**
		 * Creates a new CancelOneMessage.
		 *
		 * @param requester - the requester for the cancellation
		 * @param requestId - the request ID for the cancellation
		 */
		public CancelOneMessage(Object requester, long requestId)
		{
			m_requester = requester;
			m_requestId = requestId;
		}
		
		@Override
		public void executeMessage()
		{
			RazorChannel channel = m_usedChannelMap.get(m_requester);
			if (null != channel)
			{
				if (channel.cancel(m_requestId))
				{
					Request request = m_cancelMap.get(m_requestId);
					
					// PriorityQueue does not reorder an element whose key changes, so the request
					// is removed before its deadline is updated and then added back.
					boolean removed = m_cancelHeap.remove(request);
					assert removed;
					// we want it to be on the heap, just somewhere it'll immediately cancel
					// we'll see it again in the run loop w/o caring what we do with it
					request.updateCancelDeadline(System.currentTimeMillis());
					m_cancelHeap.add(request);
				}
			} else
			{
				// mark any requests that are queued as cancelled
				List<Request> queued = m_queuedRequesterMap.get(m_requester);
				if (null != queued)
				{
					for (Request r : queued)
					{
						if (r.getId() == m_requestId)
						{
							// just check if the ID matches
							r.markCancelled();
						}
					}
				}
			}
		}
		
		@Override
		public void close()
		{
			// n/a
		}
	}
	
	/**
	 * Message we send to cancel all outstanding requests asociated with the
	 * requester.
	 */
	private class CancelAllMessage implements DispatcherMessage
	{
		private final Object m_requester;

		/**
		 * Creates a new CancelAllMessage.
		 *
		 * @param requester - the requester to cancel all associated requests for
		 */
		public CancelAllMessage(Object requester)
		{
			m_requester = requester;
		}
		
		@Override
		public void executeMessage()
		{
			// requests of the current connection
			RazorChannel channel = m_usedChannelMap.get(m_requester);
			if (null != channel)
			{
				for (Long requestId : channel.cancelAll())
				{
					Request r = m_cancelMap.get(requestId);
					
					boolean removed = m_cancelHeap.remove(r);
					assert removed;
					// we want it to be on the heap, just somewhere it'll immediately cancel
					// we'll see it again in the run loop w/o caring what we do with it
					r.updateCancelDeadline(System.currentTimeMillis());
					m_cancelHeap.add(r);
				}
			} else
			{
				// queued requests
				List<Request> queued = m_queuedRequesterMap.get(m_requester);
				if (null != queued)
				{
					for (Request r : queued)
					{
						r.markCancelled();
					}
				}
			}
		}
		
		@Override
		public void close()
		{
			// n/a
		}
	}
	
	/**
	 * Message we send to toggle requester associated with this read / write queue.
	 */
	private class RequestStateMessage implements DispatcherMessage
	{
		private final Object m_requester;
		private final boolean m_isQueueSatisfied;

		/**
		 * Creates a new RequestStateMessage.
		 *
		 * @param requester - the requester associated with this queue
		 * @param isQueueSatisfied - whether the request is satsified
		 */
		public RequestStateMessage(Object requester, boolean isQueueSatisfied)
		{
			m_requester = requester;
			m_isQueueSatisfied = isQueueSatisfied;
		}
		
		@Override
		public void executeMessage()
		{
			RazorChannel channel = m_usedChannelMap.get(m_requester);
			if (null == channel)
			{
				// The connection is gone and this message is obsolete
				return;
			}
			// A satisfied queue blocks reads. An unsatisfied one turns OP_READ back on so reading
			// resumes.
			channel.setReadBlock(m_isQueueSatisfied);
			if (!m_isQueueSatisfied)
			{
				SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
				key.interestOps(key.interestOps() | SelectionKey.OP_READ);
			}
		}
		
		@Override
		public void close()
		{
			// n/a
		}
	}
	
	/**
	 * Message we send to stop a request.
	 */
	private class StopMessage implements DispatcherMessage
	{
		private final Request m_request;

		/**
		 * Creates a new StopMessage.
		 *
		 * @param request - the request to ask the server to stop working on
		 */
		public StopMessage(Request request)
		{
			m_request = request;
		}
		
		@Override
		public void executeMessage()
		{
			byte[] clientToken = null;
			byte[] workerToken = null;
			byte[] encryptKey = null;
			byte[] signKey = null;
			boolean canSendStop = false;
			synchronized (m_lock)
			{
				// Without complete login info, the stop is dropped and nothing is sent.
				if (null != m_encryptKey && null != m_signKey && null != m_clientToken)
				{
					canSendStop = true;
					clientToken = m_clientToken;
					workerToken = m_workerToken;
					encryptKey = m_encryptKey;
					signKey = m_signKey;
				}
			}
			if (!canSendStop)
			{
				return;
			}
			
			ResizableByteBuffer b = new ResizableByteBuffer();
			try
			{
				m_tools.get().getProtocol()
						.writeStopMessage(b, workerToken, clientToken, Arrays.asList(m_request.getId()),
								encryptKey, signKey);
				b.flip();
				
				DatagramPacket packet = new DatagramPacket(b.getBuffer().array(),
						b.limit(), m_serverAddress.getAddress(), m_serverAddress.getPort());
				m_outOfBandSocket.send(packet);
			} catch (Exception e)
			{
				// swallow it, it's best effort
			}
		}
		
		@Override
		public void close()
		{
			// n/a
		}
	}

	/**
	 * Does nothing but remove the cancel entry then notify the user (called to strip
	 * out noise for the driver user when a close message arrives).
	 */
	class DoneObserver implements IResponseListener
	{
		private IResponseListener m_wrapped;

		/**
		 * Creates a new DoneObserver.
		 *
		 * @param wrapped - the wrapped response listener
		 */
		public DoneObserver(IResponseListener wrapped)
		{
			m_wrapped = wrapped;
		}

		@Override
		public void handleDone(Message message) throws ErrorException
		{
			// The entry is dropped from the map and the heap when the request is done. If the id
			// is absent, removing null from a PriorityQueue does nothing.
			m_cancelHeap.remove(m_cancelMap.remove(message.m_requestId));
			m_wrapped.handleDone(message);
		}

		@Override
		public void handleResponse(Message message) throws ErrorException
		{
			//pass response along to our wrapped listener
			m_wrapped.handleResponse(message);
		}
	}
	
	/**
	 * This class is so we can wait for the worker token after we have created it.
	 * We pass this when creating the Razor to avoid NPE.
	 */
	class WorkerToken
	{

		/**
		 * Gets the worker token that will eventually be set by login.
		 *
		 * @return the worker token
		 */
		public byte[] get()
		{
			synchronized (m_lock)
			{
				// The token is read under the lock at each call, so channels see the value login
				// stores later.
				return m_workerToken;
			}
		}

		/**
		 * Gets the worker token size.
		 *
		 * @return the worker token size
		 */
		public int size()
		{
			return TOKEN_SIZE;
		}
	}
	
	/**
	 * Enumeration of the possible dispatcher thread states. Each state is greater
	 * than all the states before it in the cycle.
	 */
	private enum DispatcherState
	{
		STARTING,
		RUNNING,
		STOPPING,
		STOPPED
	}
}
