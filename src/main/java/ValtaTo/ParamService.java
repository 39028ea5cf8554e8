/*
 * Keeps a local copy of the vehicle's onboard parameters over MAVLink and pushes local edits back
 * to it. A single lazily created instance subscribes to PARAM_VALUE packets: each packet adds or
 * updates an entry in the name-keyed map, removes its index from the pending list, and notifies
 * listeners. After initialize supplies a transmitter and start launches a 25 ms timer, each tick
 * either resends the unacknowledged edit that has waited longest (PARAM_SET) or requests the next
 * missing index (PARAM_REQUEST_READ). The timer thread and the packet callback share the map, the
 * pending list and the ack flags under syncObject.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import tech.lanvatec.Utils;

public class ParamService implements PacketsSubscriber
{
	/**
	 * Concurrent map returned as-is by getAllParams, so callers see live entries while the packet
	 * thread inserts.
	 */
	private Map<String, OnboardParameter> paramsMap;
	/**
	 * Indexes announced by param_count but not yet received, kept in ascending order; touched only
	 * under syncObject.
	 */
	private List<Short> unsynchronizedParameterIndexes;
	/**
	 * -1 means nothing has been requested yet, so any index, including 0, counts as the next one.
	 */
	private short lastRequestedParamIndex = -1;	
	/**
	 * Volatile because isAllSynchronized, addListener and the end of onReceiveMavPacket read it
	 * without the lock.
	 */
	private volatile boolean isParamsSynchronized = false;

	private Timer paramUpdaterTimer = null;
	private final Object syncObject = new Object();
	
	private PacketsTransmitter transmitter;
	private boolean isInitialized = false;
	
	private static ParamService instance = null;

	private Logger logger;
	{
		logger = Logger.getLogger("CoreLogger");
	}	

	private boolean isServiceStarted = false;
	
	/**
	 * A null transmitter leaves isInitialized false, and then both the timer task and the packet
	 * handler return at once.
	 */
	public void initialize(PacketsTransmitter transmitter)
	{
		if(transmitter != null)
		{
			logger.info(String.format("ParamService is initialize"));
			this.transmitter = transmitter;
			isInitialized = true;
		}
		isServiceStarted = false;
	}
	
	private ParamService()
	{		
		paramsMap = new ConcurrentHashMap<String, OnboardParameter>();
		unsynchronizedParameterIndexes = new LinkedList<Short>();

		// Sets isAllAcked to true, so no allAcked event fires until a modify or restore clears it.
		eraseAllParameters();

		PacketsCommutator.addSubscriber(this, msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE);
		isServiceStarted = false;
	}
	
	/**
	 * Builds the instance on first use, which also registers it for PARAM_VALUE packets.
	 */
	public static ParamService getInstance()
	{
		if(instance == null)
		{
			instance = new ParamService();
		}
		
		return instance;
	}

	public void eraseAllParameters()
	{
		synchronized (syncObject)
        {

            isAllAcked = true;
            isParamsSynchronized = false;
            // Resetting to -1 and clearing both collections restarts the download: the next
            // PARAM_VALUE rebuilds the pending list from its param_count.
            lastRequestedParamIndex = -1;

            unsynchronizedParameterIndexes.clear();
            paramsMap.clear();
        }
	}

    public Map<String, OnboardParameter> getAllParams()
    {
        return paramsMap;
    }

    public void start()
    {        
        // A second start is a no-op until stop or initialize clears the flag.
        if (isServiceStarted) return;

        TimerTask paramUpdaterTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				if(!isInitialized) return;
				
				OnboardParameter eldestParam = null;
				
				// Picks the unacked parameter with the smallest modification timestamp, e.g.
				// timestamps 100 and 40 select the one at 40.
				synchronized (syncObject)
				{
					long minTimestamp = Long.MAX_VALUE;

					for(OnboardParameter param:paramsMap.values())
					{
						if(!param.isAcked())
						{
							long lastTs = param.getLastModificationTs();
							if(lastTs < minTimestamp)
							{
								minTimestamp = lastTs;
								eldestParam = param;
							}
						}
					}

                    // The download only continues once no write is pending, so writes take
                    // priority.
                    if (eldestParam == null)
                    {
						// allAcked fires once each time the count of pending writes drops to zero.
						if(!isAllAcked)
						{
							isAllAcked = true;
							
							for(ParamServiceListener listener : listeners)
								listener.allAcked();
						}
						
						boolean requested = false;

                        // Finds the first pending index above the last one requested, e.g. pending
                        // [3,7,9] with last 7 requests 9.
                        for (int i = 0; i < unsynchronizedParameterIndexes.size(); i++)
                        {
                            short index = unsynchronizedParameterIndexes.get(i);
                            if (index > lastRequestedParamIndex)
                            {
                                requestParamByIndex(index);
                                lastRequestedParamIndex = index;
                                requested = true;
                                break;
                            }
                        }

                        // Wraps to the head, e.g. pending [3,7] with last 9 requests 3. requested
                        // stays false here, so while unsynchronized the next check also requests
                        // index 0.
                        if (!requested && unsynchronizedParameterIndexes.size() != 0)
                        {
                            lastRequestedParamIndex = unsynchronizedParameterIndexes.get(0);
                            requestParamByIndex(lastRequestedParamIndex);
                        }

                        // With an empty pending list, asking for index 0 brings back the first
                        // PARAM_VALUE, whose param_count fills the list.
                        if (!requested && !isParamsSynchronized) requestParamByIndex((short) 0);
                    }
                    else
                    {
                        sendParamByName(eldestParam.getName(), eldestParam.getNewValue());
                        // Refreshing the timestamp sends this parameter to the back of the queue,
                        // so on later ticks the other unacked edits take turns.
                        eldestParam.setLastModificationTsToNow();
                    }
                }
			}
		};
        
        paramUpdaterTimer = new Timer();    
    	paramUpdaterTimer.schedule(paramUpdaterTask, 0, 25); 
    	isServiceStarted = true;
    }
    
    public boolean isAllSynchronized()
    {
    	return isParamsSynchronized;
    }
	
	public void stop()
	{
		// A cancelled Timer cannot be reused; start creates a new one.
		paramUpdaterTimer.cancel();
		isServiceStarted = false;
	}

    /**
     * Returns false for an unknown name; on success it clears isAllAcked so the timer resends
     * until the value is acknowledged.
     */
    public boolean restoreDefaultValue(final String name)
    {
        OnboardParameter param = paramsMap.get(name);

        if (param != null)
        {
            boolean res;

            synchronized (syncObject)
            {
                res = param.restoreDefaultValue();
                if(res) isAllAcked = false;
            }

            return res;
        }

        return false;
    }

    public boolean modifyParameterValue(final String name, float value)
    {
        OnboardParameter param = paramsMap.get(name);

        if (param != null)
        {
            boolean res;

            synchronized (syncObject)
            {
                res = param.modifyValue(value);
                if(res)	isAllAcked = false;
            }

            return res;
        }

        return false;
    }
	
	/**
	 * Compares each entry's getName instead of looking up the key; an empty map gives false.
	 */
	public boolean containsParameter(String name)
	{
		if(!paramsMap.isEmpty())
		{
			for(OnboardParameter par : paramsMap.values())
			{
				if(par.getName().equals(name))
				{
					return true;
				}
			}
		}
		
		return false;
	}

    /**
     * Only param_index is set on the request; the transmitter must have been given to initialize
     * first.
     */
    public void requestParamByIndex(final short index)
    {    	
    	logger.info("requestParamByIndex " + String.valueOf(index));
        msg_param_request_read msg = new msg_param_request_read();
    	msg.param_index = index;
    	MAVLinkPacket pack = msg.pack();
    	transmitter.sendMavlinkPacket(pack, 0);
    }

	/**
	 * Returns a placeholder with an empty name rather than null when nothing matches; if several
	 * entries match, the last one scanned wins.
	 */
	public OnboardParameter getParameterByName(String name)
	{
		OnboardParameter parameter = new OnboardParameter("", 0, 0 );

		if (!paramsMap.isEmpty()) {
			for (OnboardParameter par : paramsMap.values()) {
				if (par.getName().equals(name)) {
					parameter = par;
				}
			}
		}
		if(parameter.getName().isEmpty()){
			logger.info("No such parameter with name: " + name);
		}
		return parameter;
	}

    private void sendParamByName(final String name, final float newValue)
    {    	
    	msg_param_set message = new msg_param_set();
        message.setParam_Id(name);
        message.param_value = newValue;
        MAVLinkPacket pack = message.pack();        
        transmitter.sendMavlinkPacket(pack, 0);
    }
    
    private List<ParamServiceListener> listeners = new CopyOnWriteArrayList<ParamServiceListener>();
    /**
     * False while a modified or restored value waits for acknowledgement.
     */
    private boolean isAllAcked;
    
    public void addListener(ParamServiceListener listener)
    {    	
    	// Null and duplicate listeners are ignored; a listener added after synchronization gets
    	// the full map at once.
    	if(!listeners.contains(listener) && listener != null)
    	{    		
    		listeners.add(listener); 
    		
    		if(isParamsSynchronized)
    			listener.wholeParamsListReceived(paramsMap);
    	}
    }

    public void removeListener(ParamServiceListener listener)
    {
    	if(listeners.contains(listener))
    		listeners.remove(listener);
    }
    
    public static interface ParamServiceListener 
    {
    	public void wholeParamsListReceived(Map<String, OnboardParameter> params);
    	public void paramAcked(OnboardParameter param, boolean isRestoringDefault);
    	public void paramUpdated(OnboardParameter param);
    	public void allAcked();
	}

	@Override
	public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID)
	{
		// Packets arriving before initialize are dropped entirely, pending list included.
		if(!isInitialized) return;
		
		synchronized (syncObject) 
		{
			msg_param_value msg = new msg_param_value();
			msg.unpack(packet.payload);

			String paramName = Utils.getTextFromBytes(msg.param_id);
			
			logger.info(String.format(
				"New param: %s | value %f | index %d | params count %d | listeners %d",
				paramName, msg.param_value, msg.param_index,
					msg.param_count, listeners.size()));
						
			// Built only from the first packet of a download, e.g. param_count 5 gives
			// [0,1,2,3,4].
			if(!isParamsSynchronized && unsynchronizedParameterIndexes.size() == 0 )
			{
				for(int i = 0; i < msg.param_count; i++)
				{
					unsynchronizedParameterIndexes.add((short) i);
				}
			}

			if(!paramsMap.containsKey(paramName))
			{
				OnboardParameter param = new OnboardParameter(paramName, msg.param_index, msg.param_value );

                // The last four bytes of param_id carry the signed 16-bit min and max bounds
                int len = msg.param_id.length;
                // The cast to short keeps the sign, e.g. bytes 0xFF,0x9C give -100 and 0x00,0x64
                // give 100.
                float minValue = (short) ((msg.param_id[len - 4] & 0xFF) << 8 | (msg.param_id[len - 3] & 0xFF));
                float maxValue = (short) ((msg.param_id[len - 2] & 0xFF) << 8 | (msg.param_id[len - 1] & 0xFF));
                param.setMinMaxBounds(minValue, maxValue);

                paramsMap.put(paramName, param);
			}
			else
			{				
				OnboardParameter param = paramsMap.get(paramName);

                // Both flags are read before tryAckNewValue, which may change them; paramAcked
                // fires only on a move from unacked to acked.
                boolean isRestoringDefault = param.isRestoringDefault();
                boolean paramAcked = param.isAcked();

                if (param.tryAckNewValue(msg.param_value) && !paramAcked)
                {
                    for (ParamServiceListener listener : listeners)
                    {
                        listener.paramAcked(param, isRestoringDefault);
                    }
                }

				// Runs whether or not the ack step matched, so one packet can raise both events.
				if(param.isValueUpdated(msg.param_value))
				{
					for(ParamServiceListener listener : listeners)
						listener.paramUpdated(param);
				}			
			}
			
			// Boxing as Short selects remove(Object) instead of remove(int index); an index not in
			// the list is a no-op.
			unsynchronizedParameterIndexes.remove(new Short((short)(msg.param_index)));
		}
		
		// Runs outside the lock and fires wholeParamsListReceived once, when the last pending
		// index has arrived.
		if(!isParamsSynchronized && unsynchronizedParameterIndexes.size() == 0)
		{
            isParamsSynchronized = true;

            for (ParamServiceListener listener : listeners)
			    listener.wholeParamsListReceived(paramsMap);
		}
	}
}
