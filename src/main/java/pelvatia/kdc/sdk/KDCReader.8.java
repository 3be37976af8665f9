/*
 * Wraps the reader's UHF module in getters and setters. Each one checks UHF support or module
 * attachment, sends one or two text commands through execCommand, and turns the returned
 * KDCCommandResult into a typed value, a boolean, or -1/null on failure. Numeric setters clamp
 * their argument into a fixed range before sending and add a "#" terminator. Two-step operations
 * such as the read tag mode and the channel list send their commands in a set order, and setting a
 * channel list first turns smart hopping off. Tag reading and tag selection report through a
 * UHFStatus whose error code parseUHFResponseHeader fills in, while SendUHFUniqueTag and
 * ClearUHFUniqueTag reset the shared unique-tag fields.
 */
package pelvatia.kdc.sdk;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// This file is an excerpt of the KDCReader class. It holds the UHF settings, tag reading and
// channel list methods. Members used here and declared in other parts of the class:
//   private KDCCommandResult execCommand(KDCCommand command)
//   private void execCommandNoWait(KDCCommand command)
//   public boolean IsConnected()
//   public boolean IsUHFSupported()
//   private boolean isUHFAttached()
//   private boolean parseUHFResponseHeader(KDCCommandResult result, UHFStatus status)
public class KDCReader
implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{
	/**
	 * The methods here only clear this map, in SendUHFUniqueTag before a data type is chosen and
	 * in ClearUHFUniqueTag. It must already be non-null when either runs, because clear() is
	 * called on it directly.
	 */
	private Map<String, String> uniqueUhfData;
	/**
	 * Becomes true only after SetUHFDataType succeeds inside SendUHFUniqueTag, and false when the
	 * unique type has no matching data type. ClearUHFUniqueTag leaves it unchanged.
	 */
	private boolean isUniqueUhfEnabled;
	
	/**
	 * Gets the UHF Read Mode. {@link KDCConstants.UHFReadMode}.
	 * @return Returns the UHF Read Mode, or null if it could not be read.
	 */
	public KDCConstants.UHFReadMode GetUHFReadMode()
	{
		// Stays null when UHF is unsupported or the command reports failure. Otherwise the raw
		// result is converted with ToInt32 and mapped through getReadMode.
		KDCConstants.UHFReadMode ret = null;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// send command to get UHF Read Mode.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRRG"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Set UHF Read Mode. {@link KDCConstants.UHFReadMode}.
	 * @param readMode The read mode to set.
	 * @return If operation was sent correctly then true, otherwise false.
	 */
	public boolean SetUHFReadMode(KDCConstants.UHFReadMode readMode)
	{
		// The mode is sent as its enum ordinal, so reordering the UHFReadMode constants changes
		// the number the reader receives. A round trip with GetUHFReadMode depends on getReadMode
		// using the same numbering.
		boolean ret = false;
		
		// check that UHF is supported and read mode is not null.
		if(this.IsUHFSupported() && readMode != null)
		{
			// send command to set UHF Read Mode.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRRS", readMode.ordinal()));
			
			// set return value.
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Gets the UHF Data Type. {@link KDCConstants.UHFDataType}.
	 * @return Returns the UHF Data Type, or null if it could not be read.
	 */
	public KDCConstants.UHFDataType GetUHFDataType()
	{
		// Same pattern as GetUHFReadMode: null unless UHF is supported and the command succeeds,
		// in which case the integer result is mapped through getDataType.
		KDCConstants.UHFDataType ret = null;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// send command to get UHF Data Type.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUMG"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Set UHF Data Type. {@link KDCConstants.UHFDataType}.
	 * @param dataType Choose between EPC or TID or EPC and TID.
	 * @return If operation was sent correctly then true, otherwise false.
	 */
	public boolean SetUHFDataType(KDCConstants.UHFDataType dataType)
	{
		// Sent as the enum ordinal with a "#" terminator. SendUHFUniqueTag relies on this return
		// value to decide whether unique tags become enabled.
		boolean ret = false;
		
		// check that UHF is supported and dataType is not null.
		if(this.IsUHFSupported() && dataType != null)
		{
			// send command to set UHF Data Type.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUMS", dataType.ordinal()).setTerminator("#"));
			
			// set return value.
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Wether UHF Duplicate is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFDuplicateCheckEnabled()
	{
		// The answer comes from converting the raw result directly. getStatus is not consulted
		// here, unlike the integer getters, which return -1 on failure.
		boolean ret = false;
		
		if(!this.IsUHFSupported())
		{
			return ret;
		}
		
		// send command to check if UHF Duplicate is enabled/disabled.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUdG"));
		
		// get result value.
		ret = KDCConverter.ToBoolean(result.getRawResult());
		
		return ret;
	}
	
	/**
	 * Enables/Disables UHF Duplicate.
	 * @param enable If true, sets UHF Duplicate to enabled, if false, sets UHF Duplicate to disabled.
	 * @return If enabling or disabling UHF Duplicate succeeded then true, otherwise false.
	 */
	public boolean EnableUHFDuplicateCheck(boolean enable)
	{
		// Returns only the command status. The new setting is not read back;
		// IsUHFDuplicateCheckEnabled can confirm it.
		boolean ret = false;
		
		if(!this.IsUHFSupported())
		{
			return ret;
		}
		
		// send command to enable/disable UHF Duplicate.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUdS", enable));
		
		// get result.
		ret = result.getStatus();
		
		return ret;
	}
	
	/**
	 * Gets the UHF Id.
	 * @return Returns the UHF Id.
	 */
	public String GetUHFId()
	{
		// Gated on isUHFAttached rather than IsUHFSupported. The text result is returned only when
		// the command status is true, otherwise null.
		String ret = null;
		
		if(this.isUHFAttached())
		{
			// send command to get UHF Id.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUq"));
			
			// check result status.
			if(result.getStatus())
			{
				// store result value.
				ret = result.getResult();
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the UHF Reading Timeout.
	 * @return Returns the UHF Reading Timeout.
	 */
	public int GetUHFReadingTimeout()
	{
		// -1 is returned both when UHF is unsupported and when the command fails, so a caller
		// cannot tell those two cases apart from the return value.
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUtG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}
	
	/**
	 * Sets the UHF Reading Timeout.
	 * @param timeout 0 to 65535.
	 * @return If sending UHF timeout reading succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadingTimeout(int timeout)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Out-of-range input is coerced rather than rejected, so the method can still return true
		// for it: 70000 is sent as 65535 and -5 is sent as 0.
		if(timeout < 0)
		{
			timeout = 0;
		}
		else if(timeout > 65535)
		{
			timeout = 65535;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUtS", timeout).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Gets UHF Read Tag mode. Note for Read Tag mode, ACTIVE is only return value if activated.
	 * @return If the mode could not be read then null, otherwise the mode {SINGLE, MULTIPLE or ACTIVE}.
	 */
	public KDCConstants.UHFReadTagMode GetUHFReadTagMode()
	{
		// The mode comes from two reader settings queried in order. A nonzero GRUsG result means
		// ACTIVE and stops there; otherwise a GROG query gives MULTIPLE when nonzero and SINGLE
		// when zero. A failure in either query falls through to null.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUsG"));
			
			// check status
			if(result.getStatus())
			{
				// store result value.
				boolean activeSet = (KDCConverter.ToInt32(result.getRawResult()) != 0 ? true : false);
				
				// If active is set then return ACTIVE.
				if(activeSet)
				{
					return KDCConstants.UHFReadTagMode.ACTIVE;
				}
				// Else get the RSSI setting.
				else
				{
					// send command.
					KDCCommandResult rssiResult = this.execCommand(new KDCCommand("GROG"));
					
					// check status.
					if(rssiResult.getStatus())
					{
						// store result value.
						boolean rssiSet = (KDCConverter.ToInt32(rssiResult.getRawResult()) != 0 ? true : false);
						
						// RSSI set means MULTIPLE, otherwise SINGLE.
						return (rssiSet ? KDCConstants.UHFReadTagMode.MULTIPLE : KDCConstants.UHFReadTagMode.SINGLE);
					}
				}
			}
		}
		
		// if the function makes it here, one of the checks didnt return properly and the reason is
		// that Active bool could not be ascertained or RSSI bool could not be ascertained.
		return null;
	}
	
	/**
	 * Sets UHF ReadTagMode.
	 * @param mode Mode to {SINGLE, MULTIPLE or ACTIVE}.
	 * @return If sending UHF Read Tag Mode succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode mode)
	{
		// Mirrors GetUHFReadTagMode. GRUsS goes first, carrying true only for ACTIVE; for SINGLE
		// and MULTIPLE a second GROS command follows, carrying true only for MULTIPLE. For ACTIVE
		// the GROS setting is left as it was, and if GRUsS fails GROS is never sent.
		if(this.IsUHFSupported() && mode != null)
		{
			// check if Active mode is enabled or not.
			boolean isActive = (mode == KDCConstants.UHFReadTagMode.ACTIVE);
			
			// send command to set Active mode properly.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUsS", isActive));
			
			// if previous command has not failed and Active mode is not enabled then set RSSI accordingly.
			if(result.getStatus() && !isActive)
			{
				// check of RSSI mode is enabled or not.
				boolean isRssi = (mode == KDCConstants.UHFReadTagMode.MULTIPLE);
				
				// send command to set RSSI according to mode setting.
				KDCCommandResult rssiResult = this.execCommand(new KDCCommand("GROS", isRssi));
				
				// return rssi status, whether it passed or not will indicate the correct setting of mode.
				return rssiResult.getStatus();
			}
			
			// if previous command has failed or the mode is set to ACTIVE then return result.
			return result.getStatus();
		}
		
		// Reached when UHF is unsupported or mode is null; nothing is sent.
		return false;
	}
	
	/**
	 * Wether UHF Stop Active Read is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFStopActiveReadEnabled()
	{
		// Returns false when unsupported; otherwise the converted raw result, with no status
		// check.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUoG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Stop Active Mode.
	 * @param enable If true, sets the UHF Stop Active Mode to enabled, if false, sets the UHF Stop Active Mode to disabled.
	 * @return If sending UHF Stop Active Mode succeeded then true, otherwise false.
	 */
	public boolean EnableUHFStopActiveRead(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUoS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Gets the UHF Beep Count.
	 * @return Returns the UHF Beep Count.
	 */
	public int GetUHFBeepCount()
	{
		// -1 means unsupported or a failed command; any other value is the integer the reader
		// returned.
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUcG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}
	
	/**
	 * Sets UHF Beep Count.
	 * @param count 0 to 50.
	 * @return If sending UHF Beep Count succeeded then true, otherwise false.
	 */
	public boolean SetUHFBeepCount(int count)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Clamped to 0..50 before sending: a request of 60 is sent as 50, and -1 as 0.
		if(count < 0)
		{
			count = 0;
		}
		else if(count > 50)
		{
			count = 50;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUcS", count).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Dictates whether or not data is stored in memory while tags are read.
	 * @return If store data is enabled then true, otherwise false.
	 */
	public boolean IsUHFStoreDataEnabled()
	{
		// False covers both a disabled setting and an unsupported reader, because this getter has
		// no separate failure value.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUrG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Dictates whether or not data is stored in memory while tags are read.
	 * @param enable If true, sets store data to enabled, if false, sets store data to disabled.
	 * @return If setting store data succeeded then true, otherwise false.
	 */
	public boolean EnableUHFStoreData(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUrS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Wether UHF Charging is enabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFChargingEnabled()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUpG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Charging.
	 * @param enable If true, enables UHF Charging, if false, disables UHF Charging.
	 * @return If enabling or disabling UHF Charging succeeded then true, otherwise false.
	 */
	public boolean EnableUHFCharging(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUpS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Sends the UHF Burst Mode command.
	 * @return If sending UHF Burst Mode succeeded then true, otherwise false.
	 */
	public boolean EnableUHFBurstMode()
	{
		// This overload takes no argument and sends GRUf, which is a different command from the
		// GRUBS sent by EnableUHFBurstMode(boolean). Both are gated on isUHFAttached.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUf"));
		
		return result.getStatus();
	}
	
	/**
	 * @return If Burst Mode is enabled then true, otherwise false.
	 */
	public boolean IsUHFBurstModeEnabled()
	{
		// The burst and key event methods check isUHFAttached, so without an attached module they
		// return false and send nothing.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUBG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enable Burst Mode.
	 * @param enable Enable or disable Burst Mode.
	 * @return Returns true if send was successful, otherwise false.
	 */
	public boolean EnableUHFBurstMode(boolean enable)
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUBS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * @return If Key Event Mode is enabled then true, otherwise false.
	 */
	public boolean IsUHFKeyEventEnabled()
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUGG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * Enables/Disables UHF Key Stop Event.
	 * @param enable If true, sets Key Stop Event to enabled, if false, sets Key Stop Event to disabled.
	 * @return If enabling/disabling Key Stop Event succeeded then true, otherwise false.
	 */
	public boolean EnableUHFKeyEvent(boolean enable)
	{
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUGS", enable));
		
		return result.getStatus();
	}
	
	/**
	 * Wether UHF Module is attached or not.
	 * @return If UHF module is not attached or query operation failed then false, otherwise true.
	 */
	public boolean IsUHFModuleAttached()
	{
		// Attachment is judged only by whether GRUQ succeeds; no value inside its result is
		// inspected.
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUQ"));
		
		return result.getStatus();
	}
	
	/**
	 * Gets UHF Region.
	 * @return Returns UHF Region of the KDC or null if UHF Module is not attached.
	 */
	public KDCConstants.UHFRegion GetUHFRegion()
	{
		KDCConstants.UHFRegion ret = null;
		
		// Uses a 5000 wait time. ret stays null only when no module is attached; otherwise it is
		// whatever getRegion maps the converted raw result to, because the status is not checked
		// first.
		if(this.isUHFAttached())
		{
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUCG").setWaitTime(5000));
			
			ret = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
		}
		
		return ret;
	}
	
	/**
	 * Sets UHF Region.
	 * @param region The region you want to set the UHF Module to if attached.
	 * @return Returns true if operation succeeded, otherwise false.
	 */
	public boolean SetUHFRegion(KDCConstants.UHFRegion region)
	{
		boolean ret = false;
		
		// The region is sent as GetValue() rather than as an ordinal, with a "#" terminator and a
		// 5000 wait time.
		if(this.isUHFAttached() && region != null)
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000));
			
			ret = result.getStatus();
		}
		
		return ret;
	}
	
	/**
	 * Executes UHF Smart Hopping.
	 * @return Returns true if executing UHF Smart Hopping succeeded, otherwise false.
	 */
	public boolean ExecuteUHFSmartHopping()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// The 10000 wait time gives this command longer to answer than the settings commands that
		// use 5000.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUH").setWaitTime(10000));
		
		return result.getStatus();
	}

	/**
	 * Wether UHF Smart Hopping is enabled or disabled.
	 * @return If enabled then true, if disabled then false.
	 */
	public boolean IsUHFSmartHoppingEnabled()
	{
		// SetUHFChannelList calls this to decide whether smart hopping must be switched off before
		// a new list is sent.
		boolean ret = false;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// get result.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUhG"));
			
			// store response.
			ret = KDCConverter.ToBoolean(result.getRawResult());
		}
		
		return ret;
	}
	
	/**
	 * Enables/Disables UHF Smart Hopping.
	 * @return Returns true if sending command was successful, otherwise false.
	 */
	public boolean EnableUHFSmartHopping(boolean enable)
	{
		// SetUHFChannelList calls this with false and abandons the list if it returns false.
		boolean ret = false;
		
		// check that UHF is supported.
		if(this.IsUHFSupported())
		{
			// get result.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUhS", enable));
			
			// store response.
			ret = result.getStatus();
		}
		
		return ret;
	}

	/**
	 * Sends cancel command to UHF to stop any current reading.
	 */
	public void CancelUHFReading()
	{
		// Sent through execCommandNoWait with wakeup not requested, so the method returns without
		// waiting for a reply and cannot report whether reading stopped.
		if(!this.IsUHFSupported())
		{
			return;
		}
		
		this.execCommandNoWait(new KDCCommand("a").setWakeupNeeded(false));
	}
	
	/**
	 * Gets UHF Module Type currently.
	 * @return Returns currently inserted UHF Module Type.
	 */
	public KDCConstants.UHFModuleType GetUHFModuleType()
	{
		KDCConstants.UHFModuleType ret = null;
		
		if(this.IsUHFSupported())
		{
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUm"));
			
			if(result.getStatus())
			{
				// Converted with ToInt32Ex rather than ToInt32 before getModuleType. The result is
				// null when UHF is unsupported or the command fails.
				ret = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets Current Power Level Ex.
	 * @return Returns Power Level, or -1 if it could not be read.
	 */
	public int GetUHFPowerLevelEx()
	{
		// Like the module type, the level is converted with ToInt32Ex. -1 means unsupported or
		// failed.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUIG"));
			
			// check status.
			if(result.getStatus())
			{
				// return power level gotten by command.
				return KDCConverter.ToInt32Ex(result.getRawResult());
			}
		}
		
		// return error code.
		return -1;
	}
	
	/**
	 * Sets UHF Power Level Ex.
	 * @param powerLevel PowerLevel to set module to.
	 * @return If setting power level succeeded then true, otherwise false.
	 */
	public boolean SetUHFPowerLevelEx(int powerLevel)
	{
		// The getter is gated on IsUHFSupported but this setter on isUHFAttached. The level is
		// sent unclamped, with a "#" terminator and a 5000 wait time.
		if(this.isUHFAttached())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUIS", powerLevel).setTerminator("#").setWaitTime(5000));
			
			// return status.
			return result.getStatus();
		}
		
		return false;
	}
	
	/**
	 * Gets UHF power timeout.
	 * @return Returns timeout set before UHF goes into standby, or -1 if it could not be read.
	 */
	public int GetUHFPowerTimeout()
	{
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUzG"));
			
			// return status.
			if(result.getStatus())
			{
				return KDCConverter.ToInt32(result.getRawResult());
			}
		}
		
		return -1;
	}
	
	/**
	 * Sets UHF power timeout, time to enter standby for UHF.
	 * @param timeout Time until UHF goes into standby.
	 * @return If set successfully then true, otherwise false.
	 */
	public boolean SetUHFPowerTimeout(int timeout)
	{
		// The timeout is sent unclamped, unlike the reading-timeout and beep-count setters.
		if(this.IsUHFSupported())
		{
			// send command.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUzS", timeout).setTerminator("#").setWaitTime(5000));
			
			// return status.
			return result.getStatus();
		}
		
		return false;
	}
	
	/**
	 * Gets the amount of Tag Identification (TID) bytes read.
	 * @return Returns the amount of Tag Identification (TID) bytes read.
	 */
	public int GetUHFReadTIDLength()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUXG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets the amount of Tag Identification (TID) bytes to be read.
	 * @param length 0 to 31.
	 * @return If sending Tag Identification (TID) bytes to read succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTIDLength(int length)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Clamped to 0..31: a length of 40 is sent as 31.
		if(length < 0)
		{
			length = 0;
		}
		else if(length > 31)
		{
			length = 31;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUXS", length).setTerminator("#"));
		
		return result.getStatus();
	}

	/**
	 * Gets the Tag Identification (TID) start address.
	 * @return Returns the Tag Identification (TID) start address.
	 */
	public int GetUHFReadTIDAddress()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUJG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets the TID Start Address.
	 * @param address 0 to 31.
	 * @return If sending UHF TID Start Address succeeded then true, otherwise false.
	 */
	public boolean SetUHFReadTIDAddress(int address)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Same 0..31 clamp as the TID length: -2 is sent as 0 and 35 as 31.
		if(address < 0)
		{
			address = 0;
		}
		else if(address > 31)
		{
			address = 31;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUJS", address).setTerminator("#"));
		
		return result.getStatus();
	}

	/**
	 * Gets the status of Auto Session Mode.
	 * @return Returns true or false whether UHF Auto Session Mode is enabled.
	 */
	public boolean IsUHFAutoSessionControlEnabled()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUkG"));
		
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enabled/Disable Auto Session Mode.
	 * @param enable If true, sets UHF Auto Session Mode to enabled, if false, sets UHF Auto Session Mode to disabled.
	 * @return Returns if sending Enable Auto Session Control succeeded then true, otherwise false.
	 */
	public boolean EnableUHFAutoSessionControl(boolean enable)
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUkS", enable));
		
		return result.getStatus();
	}

	/**
	 * Gets the value of the UHF Auto Session Control Timeout.
	 * @return Returns the value of the UHF Auto Session Control Timeout.
	 */
	public int GetUHFAutoSessionControlTimeout()
	{
		if(!this.IsUHFSupported())
		{
			return -1;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUjG"));
		
		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Sets UHF Auto Session Control Timeout.
	 * @param timeoutSeconds 1 to 600.
	 * @return If sending Auto Session Control Timeout succeeded then true, otherwise false.
	 */
	public boolean SetUHFAutoSessionControlTimeout(int timeoutSeconds)
	{
		// Gated on isUHFAttached, although the matching getter uses IsUHFSupported.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		// Clamped to 1..600, so 0 becomes 1 and 1000 becomes 600. The lower bound is 1 here, not 0
		// as in the other clamps.
		if(timeoutSeconds < 1)
		{
			timeoutSeconds = 1;
		}
		else if(timeoutSeconds > 600)
		{
			timeoutSeconds = 600;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUjS", timeoutSeconds).setTerminator("#"));
		
		return result.getStatus();
	}
	
	/**
	 * Sends the Unique UHF Tag.
	 * @param uniqueType Whether to send EPC, TID only or EPC and TID appeneded to each other.
	 * @return Returns true if sending Unique UHF Tag succeeded, otherwise false.
	 */
	public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType uniqueType)
	{
		boolean ret = false;
		// When disconnected or unsupported, returns false before the unique data is cleared.
		if(!this.IsConnected() || !this.IsUHFSupported())
		{
			return ret;
		}
		
		// clear unique data.
		this.uniqueUhfData.clear();
		
	    KDCConstants.UHFDataType dataType = null;

	    // Switching on a null enum throws NullPointerException in Java, so callers must pass a
	    // value.
	    switch (uniqueType)
	    {
	    	case EPC:
	    	{
	    		dataType = KDCConstants.UHFDataType.EPC;
	    		break;
	    	}
	    	case TID:
	    	{
	    		dataType = KDCConstants.UHFDataType.TID;
	    	    break;
	    	}
		    case EPC_TID:
		    {
		    	dataType = KDCConstants.UHFDataType.EPC_TID;
		    	break;
		    }
	        // Any other unique type turns unique tags off and counts as success without sending a
	        // command. dataType stays null, so the block below is skipped.
	        default:
	        {
	        	// no unique tag wanted, disable unique uhf tag.
	        	this.isUniqueUhfEnabled = false;
	        	
	        	// set return status.
	        	ret = true;
	        	break;
	        }
	    }

	    // check dataType is not null.
	    if(dataType != null)
	    {
	    	// The flag is raised only if the reader accepts the data type. On failure
	    	// isUniqueUhfEnabled keeps its previous value, while the data map has already been
	    	// cleared.
	    	ret = this.SetUHFDataType(dataType);
	    	
	    	if(ret)
	    	{
	    		this.isUniqueUhfEnabled = true;
	    	}
	    }
	    
	    return ret;
	}
	
	/**
	 * Clears unique UHF tag.
	 */
	public void ClearUHFUniqueTag()
	{
		// clear data.
	    this.uniqueUhfData.clear();
	}
	
	/**
	 * Gets complete version of UHF implementation.
	 * @return Returns detailed version of UHF radio.
	 */
	public String GetUHFVersion()
	{
		// Returns the full GRUv text unchanged; GetUHFModuleVersion sends the same command and
		// reformats the text.
		String ret = null;
		
		if(this.isUHFAttached())
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUv"));
			
			// check result status.
			if(result.getStatus())
			{
				// store return value.
				ret = result.getResult();
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets string formatted UHF Module Version.
	 * @return Returns string formatted UHF Module Version.
	 */
	public String GetUHFModuleVersion()
	{
		// Sends the same GRUv command as GetUHFVersion. Null or empty text, and any text
		// containing RED4S, is returned as is. Anything else is trimmed and prefixed with "1.", so
		// " 2.05 " becomes "1.2.05".
		if(this.isUHFAttached())
		{
			// send command to KDC.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUv"));
			
			// check result status.
			if(result.getStatus())
			{
				// get version of UHF module.
				String fullResult = result.getResult();
				
				// check if version is null, empty or a RED4S version.
				if(fullResult == null || fullResult.isEmpty() || fullResult.contains("RED4S"))
				{
					// return full raw version.
					return fullResult;
				}
				else
				{
					// prepend 1. at start of version, trimmed of whitespaces.
					return "1." + fullResult.trim();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the available channel list.
	 * @return Returns a list of all the channels available for the KDC currently connected to the Android device.
	 */
	public List<String> GetUHFChannelList()
	{
		// Returns null when no module is attached, when the command fails, or when parsing throws.
		// Returns an empty list when the result text is null, the count is zero or less, or the
		// count disagrees with the number of entries.
		if(!this.isUHFAttached())
		{
			return null;
		}
		else
		{
			// send command to get all channels available.
			KDCCommandResult result = this.execCommand(new KDCCommand("GRUeG").setWaitTime(5000));
			
			// check command successfull.
			if(result.getStatus())
			{
				// create new list.
				final List<String> list = new ArrayList<String>();
				
				// check result is not null.
				if(result.getResult() != null)
				{
					String tempResult = result.getResult();
					// The expected text is a hex count followed by one entry per channel, all
					// separated by ";". For example "02;0A0DC65E;0B0DCA46" has a count of 2 and
					// two entries, so it passes the length check.
					String[] unformattedChannelList = tempResult.split(";");

					// Parse failures and entries too short for substring(2) both land in the catch
					// blocks below, which return null rather than a partly filled list. An empty
					// result splits into a single empty string, which fails parseInt.
					try
					{
						// covnert number of channels to int and check that number of channels is
						// valid.
						int numberOfChannels = Integer.parseInt(unformattedChannelList[0], 16);
						
						// if no channels found return list.
						if(numberOfChannels <= 0)
						{
							return list;
						}
						
						// check that the number of channels matches the received raw data length.
						if(numberOfChannels != (unformattedChannelList.length - 1))
						{
							// A count that does not match, such as "03" followed by only two
							// entries, gives an empty list rather than null.
							return list;
						}
						
						// clear first element, it is not a channel, it is the amount of channels.
						unformattedChannelList = Arrays.copyOfRange(unformattedChannelList, 1, unformattedChannelList.length);
						
						// create string where channel will be copied to.
						String channel = null;
						
						// for each entry copy only the channel values to the list.
						for(String str : unformattedChannelList)
						{
							// skip the first two characters of the string that correspond to the
							// channel number. 000E1234 has the first two chars skipped to read
							// "0E1234".
							channel = str.substring(2);
							
							// convert to an int from base 16.
							int i = Integer.valueOf(channel, 16);
							
							// add to list.
							list.add(String.valueOf(i));
						}
						
						// sort the resultant list.
						Collections.sort(list, new Comparator<String>()
						{
						    // This is plain string order, character by character. Entries of equal
						    // digit count sort numerically, but "1000000" would come before
						    // "903750".
						    public int compare(String strA, String strB)
						    {
						        return strA.compareTo(strB);
						    }
						});
						
						// Each list item is the decimal form of an entry's last six hex digits:
						// "0A0DC65E" drops "0A" and yields "902750", and "0B0DCA46" yields
						// "903750".
						return list;
					}
					catch(IndexOutOfBoundsException e)
					{
						// Reached when an entry is shorter than two characters; substring throws
						// StringIndexOutOfBoundsException, which is an IndexOutOfBoundsException.
						e.printStackTrace();
						return null;
					}
					catch(IllegalArgumentException e)
					{
						// Catches NumberFormatException, which extends IllegalArgumentException,
						// so a count or channel that is not valid hexadecimal ends here.
						e.printStackTrace();
						return null;
					}
				}
				
				// return the newly made list.
				return list;
			}
			else
			{
				// return null because result was not successful.
				return null;
			}
		}
	}
	
	/**
	 * Sets the available channel list.
	 * @param channelList The channel frequencies to set on the KDC.
	 * @param uhfModuleType {@link KDCConstants.UHFModuleType}.
	 * @param region {@link KDCConstants.UHFRegion}.
	 * @return True or False if succeeded.
	 */
	public boolean SetUHFChannelList(List<String> channelList, KDCConstants.UHFModuleType uhfModuleType, KDCConstants.UHFRegion region)
	{
		// Ends as the GRUeS status, or false if disabling smart hopping failed.
		boolean ret = false;
		
		// for chacking channel frequency and not channel number.
		Map<String, String> channelNumber = KDCUHFUtils.GetUHFChannelNumberMapByRegion(region);
		// Both lookups run before the checks below. If either returns null, the method returns
		// false without contacting the reader.
		List<String> channelFrequency = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);
		
		// check UHF Module is attached and list is not empty.
		if(!this.isUHFAttached() || channelList == null || uhfModuleType == null || region == null || channelNumber == null || channelFrequency == null)
		{
			return false;
		}
		
		// if smart hopping is enabled disabling it is the first task.
		if(this.IsUHFSmartHoppingEnabled())
		{
			// Smart hopping is switched off before the list is built. It stays off even if a later
			// step fails or the list is rejected.
			ret = this.EnableUHFSmartHopping(false);
			
			if(!ret)
			{
				Log.e("KDCReader", "Disabling smart hopping is failed.");
				// ret is false here, so the channel list is never sent.
				return ret;
			}
		}
		
		StringBuilder data = new StringBuilder();
		HashSet<String> filteredChannelList = null;
		List<String> afterFilteredChannelList = null;
		
		try
		{
			// remove duplicates from list and store int the set HashSet data type.
			filteredChannelList = new HashSet<String>(channelList);
			// The HashSet removes duplicates and the rest are sorted as strings. For the 1.0W
			// modules, the first and last elements are therefore the lexicographically smallest
			// and largest requested entries.
			afterFilteredChannelList = new ArrayList<String>(filteredChannelList);
			
			// sort the resultant list.
			Collections.sort(afterFilteredChannelList, new Comparator<String>()
			{
			    public int compare(String strA, String strB)
			    {
			        return strA.compareTo(strB);
			    }
			});
			
			int startIndex = 0, endIndex = 0, numberOfChannels = 0;
			
			// check the module type and set the start and end channels based on channel list entered.
			switch(uhfModuleType)
			{
				// These module types receive a contiguous range. The two ends are looked up in the
				// region's frequency list, and every region frequency between them is sent, so
				// passing just the two ends of a range selects the whole range.
				case MODULE_1_0W_TYPE1:
				case MODULE_1_0W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					// needs to have at least two entries to determine start and end frequency for range.
					if(channelList.size() >= 2)
					{
						// remove spaces from first and last channels, this prevents errors.
						String firstChannel = afterFilteredChannelList.get(0).trim();
						// Only the two ends are trimmed for lookup. The size test above counts the
						// caller's list before duplicates are removed, so ["902750", "902750"]
						// passes it with one filtered entry, and the resulting range holds that
						// single frequency.
						String endChannel = afterFilteredChannelList.get(afterFilteredChannelList.size() - 1).trim();
						
						// get the frequencies required.
						startIndex = channelFrequency.indexOf(firstChannel);
						// subList below needs startIndex no greater than endIndex. That holds when
						// the region list's order agrees with the string order used to pick the
						// ends.
						endIndex = channelFrequency.indexOf(endChannel);
						
						// check channel list is in the correct region.
						if(startIndex == -1 || endIndex == -1)
						{
							return false;
						}
						
						// create new sublist which is the beginning to end range requested.
						afterFilteredChannelList = channelFrequency.subList(startIndex, endIndex + 1);
					}
					break;
				}
				// other module types use the filtered list as it is.
				default:
				{
					// Other module types send every filtered entry as given; each is still checked
					// against the region map below.
					break;
				}
			}
			
			// set number of channels.
			numberOfChannels = afterFilteredChannelList.size();
			
			// provide header information which indicates channel list size.
			data.append(KDCConverter.ToHexString(numberOfChannels));
			// The header is the channel count in the form KDCConverter.ToHexString produces,
			// followed by a separator.
			data.append(";");
			
			// append every channel, any channel that is not valid for the region fails the command.
			for(int i = 0; i < numberOfChannels; i++)
			{
				// get channel string from list.
				String channel = afterFilteredChannelList.get(i).trim();
				// get equivalent channel number from channel frequency value.
				String number = channelNumber.get(channel);
				
				// A frequency missing from the region map rejects the whole list, and nothing is
				// sent.
				if(number == null)
				{
					// channel was not valid.
					return false;
				}
				
				// converts channel number and frequency into hex, of the format 00ABCDEF,
				// where channel number: 00 (2 hex digits) and frequency: ABCDEF (6 hex digits).
				data.append(String.format("%02X%06X", Integer.parseInt(number), Integer.parseInt(channel)));
				
				// append hex string with semicolon to indicate end of current channel.
				if(i < (numberOfChannels - 1))
				{
					// No separator follows the last entry. Number "3" with frequency "902750"
					// writes "030DC65E", and adding number "4" with "903750" gives
					// header;030DC65E;040DCA46.
					data.append(";");
				}
			}
		}
		catch(NumberFormatException e)
		{
			// Reached when a channel number or a frequency is not a decimal integer; returns false
			// without sending anything.
			e.printStackTrace();
			
			return false;
		}
		
		// Sent with a "#" terminator and a 5000 wait time, and the command status is the method's
		// answer.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUeS", data.toString()).setTerminator("#").setWaitTime(5000));
		
		ret = result.getStatus();
		
		return ret;
	}
	
	
	/**
	 * Start User Read/Write Mode.
	 * @return Returns a value indicating whether start of User Read/Write Mode succeeded.
	 */
	public boolean StartUHFUserReadWriteMode()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		// Start and finish send the same GRUUS command with true and false respectively. Neither
		// checks whether the mode is already on.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUUS", true));
		
		return result.getStatus();
	}
	
	/**
	 * Finishes UHF Read/Write Mode.
	 * @return Returns a value indicating whether finishing UHF Read/Write Mode succeeded.
	 */
	public boolean FinishUHFUserReadWriteMode()
	{
		if(!this.IsUHFSupported())
		{
			return false;
		}
		
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUUS", false));
		
		return result.getStatus();
	}

	/**
	 * Starts inventory mode for UHF.
	 * @param milliSeconds Reading time in milliseconds.
	 * @param uhfStatus Will contain error codes according to reading of tags.
	 * @return Returns list of UHF tags read.
	 */
	public ArrayList<byte[]> GetUHFTagList(int milliSeconds, UHFStatus uhfStatus)
	{
		// A null status is replaced by a local object, so the caller cannot read the resulting
		// error code. That object's default data format then decides asciiEnabled.
		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		// error code kept until a response header is parsed.
		uhfStatus.setErrorCode(256);

		// whether tags are kept as text instead of being converted from hex to raw bytes.
		final boolean asciiEnabled = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
		
		// check that UHF is attached.
		if(!this.isUHFAttached())
		{
			// Returns null with code 256 still set, and nothing is sent.
			return null;
		}

		// received tags.
		ArrayList<byte[]> ret = null;

		// convert milliSeconds to units of 100 milliseconds.
		int remainder = milliSeconds / 100;
		
		// create string which will contain the reading time for the request to KDC.
		String tagCount;
		
		// limit the reading time to 0 .. 255.
		if(remainder > 255)
		{
			// Examples: 2500 ms becomes "25", and 30000 ms gives 300, which is capped to "255".
			// Anything below 100, including -300, becomes "0" through integer division or the
			// lower bound.
			tagCount = Integer.toString(255);
		}
		else if(remainder < 0)
		{
			// The wait time below is computed from the unclamped argument as milliSeconds + 15000,
			// so 30000 waits 45000 even though only "255" is sent.
			tagCount = Integer.toString(0);
		}
		else
		{
			// copy already calculated "milliSeconds / 100" value.
			tagCount = Integer.toString(remainder);
		}
		
		// send command to KDC.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUK", tagCount).setTerminator("#").setWaitTime(milliSeconds + 15000));
		
		// parse response from KDC.
		if(this.parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0)
		{
			// start try-catch statement.
			try
			{
				// skip the first 5 characters to get response data.
				String tempResult = result.getResult().substring(5);
				// The text after the five header characters is a ";"-separated tag list;
				// "A1B2;C3D4;A1B2" yields two tags once duplicates are dropped.
				String[] unformattedTagList = tempResult.split(";");

				// put tags into a set which doesn't allow duplicates.
				HashSet<String> tempList = new HashSet<String>();
				// The HashSet removes repeats but also discards the response order, so the
				// returned list is in no particular order.
				Collections.addAll(tempList, unformattedTagList);

				// create tag list which will be returned.
				ret = new ArrayList<byte[]>();
				
				// put tagList from result into formatted list and convert them to raw bytes.
				for (String tag : tempList)
				{
					// Skip empty strings caused by the response containing nothing.
					if (tag.isEmpty())
					{
						// An empty data section splits into one empty string, which is skipped
						// here. That leaves an empty list, which triggers code 128 below.
						continue;
					}

					if (asciiEnabled)
					{
						// In HEX_DECIMAL format the tag text is kept as its bytes in the platform
						// default charset. Otherwise the hex text is converted with
						// ASCIIHexString2HexArray.
						ret.add(tag.getBytes());
					}
					else
					{
						ret.add(KDCConverter.ASCIIHexString2HexArray(tag));
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				// A response shorter than five characters ends here with ret still null, so code
				// 128 is then set below.
				e.printStackTrace();
			}
		}

		// A code of 256 means no header was parsed, and it is kept. Any other code with no tags
		// becomes 128, including a nonzero code from the header, because ret stays null in that
		// case.
		if (uhfStatus.GetErrorCode() != 256)
		{
			if (ret == null || ret.isEmpty())
			{
				// A response was received but no UHF tags were found, set UHF read fail error.
				uhfStatus.setErrorCode(128);
			}
		}
		
		// returned parsed tag list.
		return ret;
	}
	
	/**
	 * Selects UHF Tag.
	 * @param uhfTag UHF Tag to use.
	 * @param uhfStatus Contains error codes.
	 * @return If successfully selected Tag then true.
	 */
	public boolean SelectUHFTag(byte[] uhfTag, UHFStatus uhfStatus)
	{
		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		// error code kept until a response header is parsed.
		uhfStatus.setErrorCode(256);

		// Code 256 is set before this check, so a null or empty tag returns false with that code
		// and sends nothing.
		if (uhfTag == null || uhfTag.length == 0)
		{
			return false;
		}
		
		// check if output format is enabled.
		boolean asciiEnabled = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
		
		// received tags.
		boolean ret = false;
		
		// check that UHF is attached.
		if(!this.isUHFAttached())
		{
			return false;
		}
		
		// create string for tag to send.
		String tagToSend, finalTag;
		
		// The tag is turned back into text. In HEX_DECIMAL format the bytes are read as text, the
		// way GetUHFTagList stored them; otherwise they are written out with ToHexString.
		if (asciiEnabled)
		{
			tagToSend = new String(uhfTag);
		}
		else
		{
			tagToSend = KDCConverter.ToHexString(uhfTag);
		}
		
		// check whether the tag length is a multiple of 4.
		int tagLength = tagToSend.length();
		// The text is padded on the right with '0' to a multiple of four characters: a
		// ten-character tag has charMod 2, gets two zeros, and is sent as twelve characters.
		int charMod = tagLength % 4;
		
		if(charMod != 0)
		{
			final int charModLimit = 4;
			
			// use string builder to make tag modifications easier to compute.
			StringBuilder adjTag = new StringBuilder(tagToSend);
			// pad the tag with 0 until its length is a multiple of 4.
			while(charMod < charModLimit)
			{
				// make up for field size by appending 0 to string.
				adjTag.append("0");
				charMod++;
			}
			
			finalTag = adjTag.toString();
		}
		else
		{
			// tag length is already valid.
			finalTag = new String(tagToSend);
		}
		
		// send command to KDC.
		KDCCommandResult result = this.execCommand(new KDCCommand("GRUT", finalTag).setTerminator("#").setWaitTime(15000));
		
		// parse response from KDC.
		if(this.parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0)
		{
			// True only when the header parsed and its code is 0. Otherwise the caller reads the
			// reason from uhfStatus.
			ret = true;
		}
		
		// return value.
		return ret;
	}
}
